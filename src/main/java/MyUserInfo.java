import com.jcraft.jsch.UserInfo;

/**
 * The user information of the SSH tunnel sessions. The password is given to
 * the session with setPassword, so nothing is asked here; unknown host keys
 * are accepted, since no known_hosts file is configured, and messages are
 * only logged, so that nothing blocks.
 */
public class MyUserInfo implements UserInfo {

    /**
     * No passphrase is used.
     *
     * @return null
     */
    @Override
    public String getPassphrase() {
        return null;
    }

    /**
     * The password comes from the session, not from here.
     *
     * @return null
     */
    @Override
    public String getPassword() {
        return null;
    }

    /**
     * Does not ask for a password.
     *
     * @param message the prompt
     * @return false
     */
    @Override
    public boolean promptPassword(String message) {
        return false;
    }

    /**
     * Does not ask for a passphrase.
     *
     * @param message the prompt
     * @return false
     */
    @Override
    public boolean promptPassphrase(String message) {
        return false;
    }

    /**
     * Answers yes, for example to accept the key of an unknown host.
     *
     * @param message the question
     * @return true
     */
    @Override
    public boolean promptYesNo(String message) {
        System.out.println("SSH: " + message + " -> yes");
        return true;
    }

    /**
     * Logs a message of the SSH session.
     *
     * @param message the message
     */
    @Override
    public void showMessage(String message) {
        System.out.println("SSH: " + message);
    }
}
