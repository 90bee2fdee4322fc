package SQLParser;

import java.util.ArrayList;

/**
 * UPDATE t SET column = value, ... [WHERE ...]. It is sent to the nodes as written.
 */
public class UpdateQuery extends SQLQuery {

    private final String tableName;
    private final ArrayList<ConditionToken> set = new ArrayList<>();
    private final WhereClause whereClause = new WhereClause();

    public UpdateQuery(String sql) throws Exception {
        super(sql);
        Lexer lx = new Lexer(sql);
        lx.expect("UPDATE");
        tableName = lx.qualifiedName();
        lx.expect("SET");
        do {
            FieldToken column = new FieldToken(lx.qualifiedName());
            lx.expect("=");
            Object[] v = Parser.value(lx);
            set.add(new ConditionToken(column, "=", v[0], (Boolean) v[1]));
        } while (lx.accept(","));
        if (lx.accept("WHERE")) {
            whereClause.add(null, Parser.conditions(lx));
        }
        if (!lx.atEnd()) {
            throw lx.error("Unexpected text");
        }
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * The SET pairs: the column on the left, the bare value on the right.
     */
    public ArrayList<ConditionToken> getSet() {
        return set;
    }

    public WhereClause getWhereClause() {
        return whereClause;
    }
}
