import Metadata.DBDriverTypes;

/**
 * The connection settings of one database node, as entered in the node dialog
 * and stored in the configuration file, and whether the node is connected. The
 * nodes table reads host, port, driver, db, user and active through the
 * getters.
 */
public class DriverInfo {

    // The node's type code (see DBDriverTypes)
    private short driverType;

    // The host name
    private String host;

    // The port
    private int port;

    // The database name (for SQLite, the database file)
    private String db;

    // The user name
    private String user;

    // The password
    private String pwd;

    // The relative power of the node
    private short powerFactor;

    // The relative disk capacity of the node
    private short diskCapacity;

    // Whether the node is connected
    private boolean active = false;

    /**
     * Creates the settings of a node, not yet active.
     *
     * @param type the type code (see DBDriverTypes)
     * @param host the host name
     * @param port the port
     * @param db the database name
     * @param user the user name
     * @param pwd the password
     * @param powerFactor the relative power of the node
     * @param diskCapacity the relative disk capacity of the node
     */
    public DriverInfo(short type, String host, int port, String db, String user, String pwd,
            short powerFactor, short diskCapacity) {
        this.driverType = type;
        this.host = host;
        this.port = port;
        this.db = db;
        this.user = user;
        this.pwd = pwd;
        this.powerFactor = powerFactor;
        this.diskCapacity = diskCapacity;
    }

    /**
     * Gets the type code.
     *
     * @return the type code
     */
    public short getDriverType() {
        return driverType;
    }

    /**
     * Gets the host name.
     *
     * @return the host name
     */
    public String getHost() {
        return host;
    }

    /**
     * Gets the port.
     *
     * @return the port
     */
    public int getPort() {
        return port;
    }

    /**
     * Gets the database name.
     *
     * @return the database name
     */
    public String getDb() {
        return db;
    }

    /**
     * Gets the user name.
     *
     * @return the user name
     */
    public String getUser() {
        return user;
    }

    /**
     * Gets the password.
     *
     * @return the password
     */
    public String getPwd() {
        return pwd;
    }

    /**
     * Gets the relative power of the node.
     *
     * @return the power factor
     */
    public short getPowerFactor() {
        return powerFactor;
    }

    /**
     * Gets the relative disk capacity of the node.
     *
     * @return the disk capacity
     */
    public short getDiskCapacity() {
        return diskCapacity;
    }

    /**
     * Gets the driver class name of the node's type (for MongoDB, the client
     * class, since it has no JDBC driver).
     *
     * @return the class name, or "" for an unknown type
     */
    public String getDriver() {
        return DBDriverTypes.getDriverClass(driverType);
    }

    /**
     * Gets the URL of the node, built from its type, host, port and database.
     * It is the same text as the DatabaseMetaData URL of the opened
     * connection. For type 2 the credentials are appended by the caller; for
     * type 12 (SQLite) the URL names only the database file.
     *
     * @return the URL, or "" for an unknown type
     */
    public String getUrl() {
        String hostPort = host + ":" + port;
        switch (driverType) {
            case 0:
                return "jdbc:mysql://" + hostPort + "/" + db;
            case 1:
                return "jdbc:postgresql://" + hostPort + "/" + db;
            case 2:
                return "jdbc:sqlserver://" + hostPort + ";databaseName=" + db;
            case 3:
                return "jdbc:oracle:thin:@//" + hostPort + "/" + db;
            case 4:
                return "jdbc:db2://" + hostPort + "/" + db;
            case 5:
                return "jdbc:mariadb://" + hostPort + "/" + db;
            case 6:
                return "mongodb://" + hostPort + "/" + db;
            case 7:
                return "jdbc:h2:tcp://" + hostPort + "/" + db;
            case 8:
                return "jdbc:hsqldb:hsql://" + hostPort + "/" + db;
            case 9:
                return "jdbc:derby://" + hostPort + "/" + db;
            case 10:
                return "jdbc:jtds:sybase://" + hostPort + "/" + db;
            case 11:
                return "jdbc:firebirdsql://" + hostPort + "/" + db;
            case 12:
                return "jdbc:sqlite:" + db;
            default:
                return "";
        }
    }

    /**
     * Tells whether the node is connected.
     *
     * @return true when connected
     */
    public boolean getActive() {
        return active;
    }

    /**
     * Sets whether the node is connected.
     *
     * @param active true when connected
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Describes the node without its password, for example
     * "H2 Database: jdbc:h2:tcp://localhost:9092/test (user sa)".
     */
    @Override
    public String toString() {
        return DBDriverTypes.getDriverDescription(driverType) + ": " + getUrl() + " (user " + user + ")";
    }
}
