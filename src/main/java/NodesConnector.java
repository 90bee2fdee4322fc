import Metadata.DBDriverTypes;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * This class will be responsible to connect to some data nodes
 */
public class NodesConnector extends ArrayList<Conn> {

    // Holds the result message of the connection process
    public String resultMsg = "";

    /**
     * Connects to each given node and adds its connection to this list.
     */
    public void connect_to_nodes(ArrayList<DriverInfo> nodes) {
        // For each data node, do
        for (DriverInfo ddi : nodes) {
            // Each node is tried on its own, and a failure is recorded while the loop goes on.
            // Only SQLException and ClassNotFoundException are caught. resultMsg is never reset,
            // so text from earlier calls stays in front.
            try {
                
                // Log some connection info and prepare the connection to the DB.
                resultMsg += "\nDriver is : " + ddi.getDriver();
                resultMsg += "\nCurrent Working Directory is : " + System.getProperty("user.dir");
                resultMsg += "\nDatabase URL is : " + ddi.getUrl();
                // MongoDB has no JDBC driver class to load
                if(ddi.getDriverType()!=DBDriverTypes.MONGODB)
                    Class.forName(ddi.getDriver());
                
                // A failed node is neither added nor marked active, so positions in this list can
                // differ from positions in nodes.
                Conn conn = new Conn(ddi);
                this.add(conn);
                ddi.setActive(true);
                resultMsg += "\nConnected successfully to " + ddi.getHost() + "/" + ddi.getDb() + "\n";
            } catch (SQLException e) {
                // Show the exception stack
                System.err.println("\nSQLException connect_to_nodes");
                resultMsg += "\nSQLException connect_to_nodes" + "\n";
                // Walks the chain of linked SQLExceptions so every one is reported.
                while (e != null) {
                    System.err.println("   SQL Message: " + e.getMessage());
                    System.err.println("   SQL State: " + e.getSQLState());
                    System.err.println("   Vendor Code: " + e.getErrorCode());
                    
                    // Keep track of the above in the result msg as well.
                    resultMsg += "   SQL Message: " + e.getMessage();
                    resultMsg += "   SQL State: " + e.getSQLState();
                    resultMsg += "   Vendor Code: " + e.getErrorCode();
                    e.printStackTrace();
                    e = e.getNextException();
                    System.err.println("\n");
                }
            } catch (ClassNotFoundException e) {
                System.err.println("connect_to_nodes ClassNotFoundException: \n"
                        + e.toString());
                // Keep track of the above in the result msg.
                resultMsg+="connect_to_nodes ClassNotFoundException: \n"
                        + e.toString();
            }
        }
    }

    /**
     * Gets the connections list
     */
    public ArrayList getConnections() {
        // Returns this list itself, not a copy, so changes through it change the connections.
        return (this);
    }

    /**
     * Closes all connections
     */
    public void closeConnections() {
        // A failure closing one connection is printed, and the rest are still closed.
        for (int i = 0; i < super.size(); i++) {
            try {
                this.get(i).close();
            } catch (SQLException e) {
                System.err.println(e.getMessage());
            }
        }
    }

    /**
     * Get nodes count connected to
     */
    public int getNodeCount() {
        return this.size();
    }

    /**
     * Gets the user name of the first node that has metadata
     */
    @Deprecated
    public String getUserName() throws Exception {
        // Stays empty when the list is empty or no node returns metadata.
        String userNameStr = "";
        for (int i = 0; i < this.size(); i++) {
            Conn c = this.get(i);
            DatabaseMetaData md = c.getMetaData();
            if (md != null) {
                userNameStr = md.getUserName();
                break;
            }
        }
        return userNameStr;
    }
}
