/*
 * Parses a DROP statement into the object kind, the IF EXISTS flag, a possibly qualified name and
 * any trailing text, so that callers can swap the name with setName and toString rebuilds the
 * statement around it.
 */
package SQLParser;

/**
 * DROP TABLE [IF EXISTS] name (or another kind of object), rendered with its current name.
 */
public class DropQuery extends SQLQuery {

    private final String kind;
    private final boolean ifExists;
    private String name;
    private final String rest;

    public DropQuery(String sql) throws Exception {
        super(sql);
        Lexer lx = new Lexer(sql);
        lx.expect("DROP");
        if (lx.peek().kind != Lexer.WORD) {
            throw lx.error("Expected what to drop");
        }
        // The kind is upper-cased, so "drop table t" renders as "DROP TABLE t".
        kind = lx.next().text.toUpperCase();
        ifExists = lx.accept("IF");
        if (ifExists) {
            lx.expect("EXISTS");
        }
        name = lx.qualifiedName();
        // Trailing text such as CASCADE is kept as written; it is "" when only the END token
        // remains, and a final semicolon is already gone.
        rest = lx.rest(lx.pos);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "DROP " + kind + (ifExists ? " IF EXISTS " : " ") + name + (rest.isEmpty() ? "" : " " + rest);
    }
}
