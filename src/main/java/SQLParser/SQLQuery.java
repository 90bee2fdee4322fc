package SQLParser;

/**
 * A statement sent by a client. Made from text, it is classified by its first word and keeps the
 * text as written; made from a built SelectQuery, it stands for that query and renders its
 * current clauses.
 *
 * Query types: 1 CREATE, 2 ALTER, 3 DROP, 4 TRUNCATE, 5 any other DDL, 6 SELECT, 7 INSERT,
 * 8 UPDATE, 9 DELETE, 100 LOAD, 101 UNION.
 */
public class SQLQuery {

    private int queryType;
    private String text = "";
    private SQLQuery query; // the built query this one stands for, or null

    protected SQLQuery() {
    }

    /**
     * Classifies the statement.
     *
     * @throws SelectClauseFormatException when the statement is empty or of no known kind
     */
    public SQLQuery(String sql) throws Exception {
        Lexer lx = new Lexer(sql);
        if (lx.atEnd()) {
            throw new SelectClauseFormatException("Empty statement");
        }
        text = lx.rest(0);
        String first = lx.peek().text.toUpperCase();
        switch (first) {
            case "SELECT":
                queryType = Parser.hasTopLevel(lx, "UNION") ? 101 : 6;
                break;
            case "INSERT":
                queryType = 7;
                break;
            case "UPDATE":
                queryType = 8;
                break;
            case "DELETE":
                queryType = 9;
                break;
            case "DROP":
                queryType = 3;
                break;
            case "CREATE":
                queryType = 1;
                break;
            case "ALTER":
                queryType = 2;
                break;
            case "TRUNCATE":
                queryType = 4;
                break;
            case "LOAD":
                queryType = 100;
                break;
            case "RENAME":
            case "COMMENT":
            case "GRANT":
            case "REVOKE":
                queryType = 5;
                break;
            default:
                throw new SelectClauseFormatException("Unknown statement: " + first);
        }
    }

    /**
     * Stands for a built select query (type 6), rendering it as it is when rendered.
     */
    public SQLQuery(SelectQuery query) {
        this.query = query;
    }

    public int getQueryType() {
        return query != null ? query.getQueryType() : queryType;
    }

    public void setQueryType(int queryType) {
        this.queryType = queryType;
    }

    /**
     * The statement as SQL text.
     */
    @Override
    public String toString() {
        return query != null ? query.toString() : text;
    }

    /**
     * The statement in the SQL dialect of the given driver type. A statement made from text is
     * sent as written.
     */
    public String toString(short driverType) {
        return query != null ? query.toString(driverType) : toString();
    }
}
