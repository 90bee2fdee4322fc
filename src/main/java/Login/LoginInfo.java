package Login;

/**
 * The login of an administrator or a user: user name, password and whether
 * DDL statements are allowed. The password is kept exactly as given: a BCrypt
 * hash for stored logins, or the typed text for a login attempt. It is never
 * hashed here.
 */
public class LoginInfo {

    // The user name
    private String username;

    // The password, as given
    private String password;

    // Whether this login may run DDL statements
    private boolean ddlEnabled;

    /**
     * Creates a login without DDL rights.
     *
     * @param username the user name
     * @param password the password, kept as given
     */
    public LoginInfo(String username, String password) {
        this(username, password, false);
    }

    /**
     * Creates a login.
     *
     * @param username the user name
     * @param password the password, kept as given
     * @param ddlEnabled whether DDL statements are allowed
     */
    public LoginInfo(String username, String password, boolean ddlEnabled) {
        this.username = username;
        this.password = password;
        this.ddlEnabled = ddlEnabled;
    }

    /**
     * Gets the user name.
     *
     * @return the user name
     */
    public String getUsernameString() {
        return username;
    }

    /**
     * Gets the password as it was given.
     *
     * @return the password
     */
    public String getPasswordString() {
        return password;
    }

    /**
     * Gets the password, for copying it into another login with
     * setPassword.
     *
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * Replaces the password; the value is kept as given.
     *
     * @param password the new password
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Tells whether DDL statements are allowed.
     *
     * @return true when DDL statements are allowed
     */
    public boolean isDDLEnabled() {
        return ddlEnabled;
    }
}
