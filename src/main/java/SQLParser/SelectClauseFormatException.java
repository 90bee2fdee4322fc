package SQLParser;

/**
 * Thrown when a statement, or a part of it, is not valid SQL of the forms the server handles.
 */
public class SelectClauseFormatException extends Exception {

    private static final long serialVersionUID = 1L;

    public SelectClauseFormatException(String message) {
        super(message);
    }
}
