package SQLParser;

import java.util.ArrayList;
import java.util.List;

/**
 * The FROM clause: its items as a list and as the join chain that renders them.
 */
public class FromClause {

    /** Set by the parser when the clause has a JOIN. */
    public boolean containsJoinClause = false;

    private final ArrayList<Object> tableList = new ArrayList<>();
    private JoinClause joinClause = new JoinClause();

    public FromClause() {
    }

    public FromClause(TableToken table) {
        addTable(table);
    }

    public void addTable(TableToken table) {
        add(table, ",", null);
    }

    /**
     * Adds a select as a derived table.
     */
    public void addTable(SelectQuery query) {
        add(new SubQuery(query), ",", null);
    }

    void add(Object item, String joinType, List<Object> on) {
        tableList.add(item);
        joinClause.append(item, joinType, on);
    }

    /**
     * The items: TableTokens and SubQuerys.
     */
    public List getTableList() {
        return tableList;
    }

    public Object getTableToken(int index) {
        return tableList.get(index);
    }

    public JoinClause getJoinClause() {
        return joinClause;
    }

    public void setJoinClause(JoinClause joinClause) {
        this.joinClause = joinClause;
    }

    public boolean hasSubquery() {
        for (Object o : tableList) {
            if (o instanceof SubQuery) {
                return true;
            }
        }
        for (JoinClause jc = joinClause; jc != null; jc = jc.getRight()) {
            if (jc.getLeft() instanceof SubQuery) {
                return true;
            }
        }
        return false;
    }

    /**
     * The items as SQL, without the FROM keyword.
     */
    @Override
    public String toString() {
        return joinClause.toString();
    }
}
