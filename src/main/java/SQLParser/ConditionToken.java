package SQLParser;

/**
 * One condition: left operand, operator and right operand. A column operand is a FieldToken, a
 * compared subquery a SubQuery; a literal is kept bare (a string without its quotes), and the SQL
 * rendering puts the quotes back. Other operands are kept as written.
 */
public class ConditionToken {

    private Object left;
    private String operator = "";
    private Object right;
    private boolean quotedRight = false;

    public ConditionToken() {
    }

    ConditionToken(Object left, String operator, Object right, boolean quotedRight) {
        this.left = left;
        this.operator = operator;
        this.right = right;
        this.quotedRight = quotedRight;
    }

    public Object getLeft() {
        return left;
    }

    public String getOperator() {
        return operator;
    }

    public Object getRight() {
        return right;
    }

    public void setLeft(Object left) {
        this.left = left;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setRight(Object right) {
        this.right = right;
        this.quotedRight = false;
    }

    public boolean hasSubquery() {
        return right instanceof SubQuery;
    }

    public SelectQuery getSubquery() {
        return hasSubquery() ? ((SubQuery) right).getSelectQuery() : null;
    }

    @Override
    public String toString() {
        String r = "";
        if (right != null) {
            r = " " + (quotedRight ? "'" + right.toString().replace("'", "''") + "'" : right.toString());
        }
        return left + (operator.isEmpty() ? "" : " " + operator) + r;
    }
}
