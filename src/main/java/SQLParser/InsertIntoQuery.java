package SQLParser;

import java.util.ArrayList;

/**
 * INSERT INTO t [(columns)] VALUES (values) or INSERT INTO t [(columns)] SELECT .... It is sent to
 * the nodes as written; the values are kept bare (strings without their quotes).
 */
public class InsertIntoQuery extends SQLQuery {

    /** Set when the rows come from a select. */
    public boolean SELECT_FLAG = false;

    private final InsertIntoClause insertIntoClause;
    private final ArrayList<String> insertValuesClause = new ArrayList<>();
    private SelectQuery selectQuery;

    public InsertIntoQuery(String sql) throws Exception {
        super(sql);
        Lexer lx = new Lexer(sql);
        lx.expect("INSERT");
        lx.expect("INTO");
        insertIntoClause = new InsertIntoClause(lx.qualifiedName());
        if (lx.peek().is("(") && !Parser.atSubquery(lx)) {
            lx.next();
            do {
                insertIntoClause.add(lx.name());
            } while (lx.accept(","));
            lx.expect(")");
        }
        if (lx.accept("VALUES")) {
            boolean first = true;
            do {
                lx.expect("(");
                do {
                    Object[] v = Parser.value(lx);
                    if (first) {
                        insertValuesClause.add(v[0].toString());
                    }
                } while (lx.accept(","));
                lx.expect(")");
                first = false;
            } while (lx.accept(","));
        } else if (lx.peek().is("SELECT") || Parser.atSubquery(lx)) {
            SELECT_FLAG = true;
            selectQuery = lx.peek().is("SELECT") ? new SelectQuery(lx.rest(lx.pos)) : Parser.subquery(lx);
            lx.pos = lx.tokens.size() - 1;
        } else {
            throw lx.error("Expected VALUES or SELECT");
        }
        if (!lx.atEnd()) {
            throw lx.error("Unexpected text");
        }
    }

    public InsertIntoClause getInsertIntoClause() {
        return insertIntoClause;
    }

    /**
     * The values of the first row, bare.
     */
    public ArrayList<String> getInsertValuesClause() {
        return insertValuesClause;
    }

    public SelectQuery getSelectQuery() {
        return selectQuery;
    }
}
