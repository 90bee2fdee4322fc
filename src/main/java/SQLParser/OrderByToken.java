package SQLParser;

/**
 * One ORDER BY item: a column (or an expression) and its direction.
 */
public class OrderByToken {

    private FieldToken fieldToken;
    private final String direction; // "", "ASC" or "DESC"

    OrderByToken(FieldToken fieldToken, String direction) {
        this.fieldToken = fieldToken;
        this.direction = direction;
    }

    public FieldToken getFieldToken() {
        return fieldToken;
    }

    public void setFieldToken(FieldToken fieldToken) {
        this.fieldToken = fieldToken;
    }

    @Override
    public String toString() {
        return fieldToken + (direction.isEmpty() ? "" : " " + direction);
    }
}
