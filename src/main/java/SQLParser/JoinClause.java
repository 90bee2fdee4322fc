package SQLParser;

import java.util.List;

/**
 * The FROM items as a chain: each link holds one item (a TableToken, a SubQuery, or a SelectQuery
 * put in its place), how it joins the item before ("," or a JOIN keyword; null on the first link)
 * and the conditions of its ON clause (ConditionTokens with LogicalTokens between them; null
 * without ON). An empty chain has no left item.
 */
public class JoinClause {

    private Object left;
    private String joinType;
    private List<Object> onClause;
    private JoinClause right;

    public JoinClause() {
    }

    JoinClause(Object left, String joinType, List<Object> onClause) {
        this.left = left;
        this.joinType = joinType;
        this.onClause = onClause;
    }

    public Object getLeft() {
        return left;
    }

    public JoinClause getRight() {
        return right;
    }

    public Iterable<Object> getOnClause() {
        return onClause;
    }

    /**
     * Puts an item in place of this link's one. A select put in place of a derived table keeps
     * the derived table's alias.
     */
    public void setLeft(Object item) {
        if (item instanceof SelectQuery && left instanceof SubQuery) {
            ((SubQuery) left).setSelectQuery((SelectQuery) item);
        } else {
            left = item;
        }
    }

    /**
     * Appends an item at the end of the chain.
     */
    void append(Object item, String type, List<Object> on) {
        if (left == null) {
            left = item;
            return;
        }
        JoinClause last = this;
        while (last.right != null) {
            last = last.right;
        }
        last.right = new JoinClause(item, type, on);
    }

    static String render(Object item) {
        return item instanceof SelectQuery ? "(" + item + ")" : String.valueOf(item);
    }

    @Override
    public String toString() {
        if (left == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(render(left));
        for (JoinClause jc = right; jc != null; jc = jc.right) {
            sb.append(jc.joinType.equals(",") ? ", " : " " + jc.joinType + " ").append(render(jc.left));
            if (jc.onClause != null) {
                sb.append(" ON");
                for (Object o : jc.onClause) {
                    sb.append(' ').append(o);
                }
            }
        }
        return sb.toString();
    }
}
