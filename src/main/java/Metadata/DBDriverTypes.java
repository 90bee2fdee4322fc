package Metadata;

import java.util.Locale;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * The database types a node can have. A type is a short code, which is also
 * the position of its description in getDriverList(), so the order below must
 * not change: 2 takes its credentials in the URL, 6 is MongoDB, 7 is H2 (the
 * server's own store) and 12 needs only the URL.
 */
public class DBDriverTypes {

    /** The type code of MongoDB, which has no JDBC driver. */
    public static final short MONGODB = 6;

    // The descriptions, indexed by type code
    private static final String[] DESCRIPTIONS = {
        "MySQL Server",
        "PostgreSQL Server",
        "Microsoft SQL Server",
        "Oracle Server",
        "IBM DB2",
        "MariaDB Server",
        "MongoDB",
        "H2 Database",
        "HSQLDB Server",
        "Apache Derby",
        "Sybase ASE",
        "Firebird",
        "SQLite"
    };

    // The driver classes, indexed by type code. MongoDB has no JDBC driver;
    // its entry names the client class that Conn uses instead.
    private static final String[] DRIVER_CLASSES = {
        "com.mysql.cj.jdbc.Driver",
        "org.postgresql.Driver",
        "com.microsoft.sqlserver.jdbc.SQLServerDriver",
        "oracle.jdbc.OracleDriver",
        "com.ibm.db2.jcc.DB2Driver",
        "org.mariadb.jdbc.Driver",
        "com.mongodb.MongoClient",
        "org.h2.Driver",
        "org.hsqldb.jdbc.JDBCDriver",
        "org.apache.derby.client.ClientAutoloadedDriver",
        "net.sourceforge.jtds.jdbc.Driver",
        "org.firebirdsql.jdbc.FBDriver",
        "org.sqlite.JDBC"
    };

    private DBDriverTypes() {
    }

    /**
     * Gets the descriptions of all types; the index of a description is its
     * type code.
     *
     * @return a new list of the descriptions
     */
    public static ObservableList<String> getDriverList() {
        return FXCollections.observableArrayList(DESCRIPTIONS);
    }

    /**
     * Gets the description of a type, as shown in getDriverList().
     *
     * @param type the type code
     * @return the description, or "" for an unknown code
     */
    public static String getDriverDescription(int type) {
        if (type < 0 || type >= DESCRIPTIONS.length) {
            return "";
        }
        return DESCRIPTIONS[type];
    }

    /**
     * Gets the driver class name of a type.
     *
     * @param type the type code
     * @return the class name, or "" for an unknown code
     */
    public static String getDriverClass(int type) {
        if (type < 0 || type >= DRIVER_CLASSES.length) {
            return "";
        }
        return DRIVER_CLASSES[type];
    }

    /**
     * Finds the type of a driver from its name, as DatabaseMetaData
     * getDriverName() reports it (for example "H2 JDBC Driver" or
     * "PostgreSQL JDBC Driver"), or from a description of getDriverList().
     * Parts of the name are compared without regard to case; the more
     * specific names are tested first (jTDS before Microsoft, MariaDB before
     * MySQL, HSQLDB before H2).
     *
     * @param driverName the driver name
     * @return the type code, or -1 when the name is null or not recognized
     */
    public static short getDriverType(String driverName) {
        if (driverName == null) {
            return -1;
        }
        String name = driverName.toLowerCase(Locale.ROOT);
        if (name.contains("mongo")) {
            return MONGODB;
        }
        if (name.contains("jtds") || name.contains("sybase")) {
            return 10;
        }
        if (name.contains("mariadb")) {
            return 5;
        }
        if (name.contains("mysql")) {
            return 0;
        }
        if (name.contains("postgres")) {
            return 1;
        }
        if (name.contains("sql server") || name.contains("sqlserver")) {
            return 2;
        }
        if (name.contains("oracle")) {
            return 3;
        }
        if (name.contains("db2") || name.contains("ibm data server")) {
            return 4;
        }
        if (name.contains("hsql")) {
            return 8;
        }
        if (name.contains("h2")) {
            return 7;
        }
        if (name.contains("derby")) {
            return 9;
        }
        if (name.contains("firebird") || name.contains("jaybird")) {
            return 11;
        }
        if (name.contains("sqlite")) {
            return 12;
        }
        return -1;
    }
}
