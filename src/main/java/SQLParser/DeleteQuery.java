/*
 * Parses a DELETE statement into its one, possibly qualified, table and its optional WHERE
 * conditions, using the shared Lexer and Parser, and rejects any text left after them.
 */
package SQLParser;

/**
 * DELETE FROM t [WHERE ...]. It is sent to the nodes as written.
 */
public class DeleteQuery extends SQLQuery {

    private final FromClause fromClause = new FromClause();
    private final WhereClause whereClause = new WhereClause();

    public DeleteQuery(String sql) throws Exception {
        super(sql);
        Lexer lx = new Lexer(sql);
        lx.expect("DELETE");
        lx.expect("FROM");
        fromClause.addTable(new TableToken(lx.qualifiedName()));
        if (lx.accept("WHERE")) {
            whereClause.add(null, Parser.conditions(lx));
        }
        // Without this check, a trailing clause would be left out of the parsed form without
        // notice.
        if (!lx.atEnd()) {
            throw lx.error("Unexpected text");
        }
    }

    public FromClause getFromClause() {
        return fromClause;
    }

    public WhereClause getWhereClause() {
        return whereClause;
    }
}
