/*
 * The Attribute Not Found exception.
 */
public class AttributeNotFoundException extends Exception {
    /**
     * This is a checked exception, so callers must catch or declare it. The message is passed to
     * Exception unchanged.
     */
    public AttributeNotFoundException(String message) {
        super(message);
    }
}
