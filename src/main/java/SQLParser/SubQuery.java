package SQLParser;

/**
 * A parenthesized select inside another statement: a derived table of a FROM clause (with its
 * alias) or the right side of an IN condition.
 */
public class SubQuery {

    private SelectQuery selectQuery;
    private String alias = "";

    public SubQuery(SelectQuery selectQuery) {
        this.selectQuery = selectQuery;
    }

    public SelectQuery getSelectQuery() {
        return selectQuery;
    }

    public void setSelectQuery(SelectQuery selectQuery) {
        this.selectQuery = selectQuery;
    }

    void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public String toString() {
        return "(" + selectQuery + ")" + (alias.isEmpty() ? "" : " " + alias);
    }
}
