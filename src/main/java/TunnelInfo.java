import com.jcraft.jsch.Session;

/**
 * Tunnel information class that holds the session and does the pings to remote server
 */
public class TunnelInfo implements Runnable {
    // The host name
    private String host;
    
    // The port
    private String remotePort;
    private String localPort;
    
    // The username
    private String user;
    private String password;
    
    // The tunnel session
    private Session session;
    
    // Whether the thread keeps pinging
    private volatile boolean active = false;
    
    /**
     * Creates a new holder of ssh tunnel informations
     */
    public TunnelInfo(String h,String p,String lp,String u,String pw){
        // Arguments come in this order: host, remote port, local port, user, password. Ports are
        // kept as strings.
        host = h;
        remotePort = p;
        localPort = lp;
        user = u;
        password = pw;
    }

    /**
     * Executes the thread that makes the ping....
     */
    
    @Override
    public void run() {
        // while active
        while(active){
            // active must be true and the session set before the thread starts, or the loop ends
            // at once or on the first ping. Any exception, an interrupt included, clears active
            // and ends the loop.
            try {
                // ping every 20 seconds
                session.sendKeepAliveMsg();
                // The flag is checked only between pings, so setActive(false) takes effect after
                // the current 20 second sleep.
                Thread.sleep(20000);
            } catch (Exception ex){
                active = false;
            }
        }
    }
    
    /**
     * Sets the tunnel session
     */
    public void setSession(Session s){
        session = s;
    }
    
    /**
     * Sets the status of the tunnel
     */
    public void setActive(boolean b){
        active = b;
    }
    
    /**
     * Gets the status of the tunnel
     */
    public boolean getActive(){
        return active;
    }
    
    /**
     * Gets the host
     */
    public String getHost(){
        return host;
    }
    
    /**
     * Gets the remote port
     */
    public String getRemotePort(){
        return remotePort;
    }
    
    /**
     * Gets the local port
     */
    public String getLocalPort(){
        return localPort;
    }
    
    /**
     * Gets the user
     */
    public String getUser(){
        return user;
    }
    
    /**
     * Gets the password
     */
    public String getPassword(){
        return password;
    }
    
    /**
     * Gets the Session
     */
    public Session getSession(){
        return session;
    }
}
