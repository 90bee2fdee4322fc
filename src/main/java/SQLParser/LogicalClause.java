package SQLParser;

/**
 * A chain of conditions: each link holds one condition and the operator that joins it to the link
 * before (null on the first link).
 */
public class LogicalClause {

    private ConditionToken left;
    private LogicalToken operator;
    private LogicalClause right;

    LogicalClause(ConditionToken left, LogicalToken operator) {
        this.left = left;
        this.operator = operator;
    }

    public ConditionToken getLeft() {
        return left;
    }

    public LogicalClause getRight() {
        return right;
    }

    public LogicalToken getOperator() {
        return operator;
    }

    void setRight(LogicalClause right) {
        this.right = right;
    }

    void setOperator(LogicalToken operator) {
        this.operator = operator;
    }

    /**
     * Whether this link or a later one compares with a subquery.
     */
    public boolean hasSubquery() {
        for (LogicalClause lc = this; lc != null; lc = lc.right) {
            if (lc.left.hasSubquery()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(left.toString());
        for (LogicalClause lc = right; lc != null; lc = lc.right) {
            sb.append(' ').append(lc.operator).append(' ').append(lc.left);
        }
        return sb.toString();
    }
}
