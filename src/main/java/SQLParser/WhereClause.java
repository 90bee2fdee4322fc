package SQLParser;

import java.util.ArrayList;

/**
 * The WHERE clause: a chain of conditions, empty when the query has none.
 */
public class WhereClause {

    private LogicalClause logicalClause;

    public WhereClause() {
    }

    /**
     * The columns compared in the conditions, each once, in the order they appear.
     */
    public ArrayList<FieldToken> getFields() {
        ArrayList<FieldToken> fields = new ArrayList<>();
        for (LogicalClause lc = logicalClause; lc != null; lc = lc.getRight()) {
            for (Object o : new Object[]{lc.getLeft().getLeft(), lc.getLeft().getRight()}) {
                if (o instanceof FieldToken && !fields.contains(o)) {
                    fields.add((FieldToken) o);
                }
            }
        }
        return fields;
    }

    /**
     * The first link of the condition chain, or null when the clause is empty.
     */
    public LogicalClause getLogicalClause() {
        return logicalClause;
    }

    public boolean hasSubquery() {
        return logicalClause != null && logicalClause.hasSubquery();
    }

    /**
     * Starts the chain anew with the given condition.
     */
    public void addFirst(ConditionToken condition) throws Exception {
        logicalClause = new LogicalClause(condition, null);
    }

    /**
     * Appends the given links to the chain, joined by the operator.
     */
    public void add(LogicalToken operator, LogicalClause clause) {
        if (clause == null) {
            return;
        }
        clause.setOperator(operator);
        if (logicalClause == null) {
            logicalClause = clause;
            return;
        }
        LogicalClause last = logicalClause;
        while (last.getRight() != null) {
            last = last.getRight();
        }
        last.setRight(clause);
    }

    /**
     * The conditions as SQL, without the WHERE keyword; "" when empty.
     */
    @Override
    public String toString() {
        return logicalClause == null ? "" : logicalClause.toString();
    }
}
