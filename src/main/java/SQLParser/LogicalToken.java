package SQLParser;

/**
 * AND or OR between two conditions.
 */
public class LogicalToken {

    private final String operator;

    public LogicalToken(String operator) {
        this.operator = operator.toUpperCase();
    }

    @Override
    public String toString() {
        return operator;
    }
}
