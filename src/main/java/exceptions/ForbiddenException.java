package exceptions;

/**
 * Thrown when a request is not allowed, for example a DDL statement from a
 * user whose DDL rights are disabled.
 */
public class ForbiddenException extends Exception {

    private static final long serialVersionUID = 1L;
}
