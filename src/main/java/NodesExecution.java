/*
 * Sends queries to data nodes through NodeConnector objects, each of which starts its own thread
 * as soon as it is constructed. The parallel methods create every connector first and then join
 * them, while the serial methods join each connector right after creating it. Once a thread is
 * joined, a non-empty SQLexceptions becomes a thrown Exception. Otherwise numUpdates values are
 * summed, or rs or mrs is handed back. Connection i is always paired with dbmos entry i or
 * subquery list i.
 */
import Metadata.DBDriverTypes;
import Metadata.DatabaseMetadataObjects;

import SQLParser.SQLQuery;
import SQLParser.SelectQuery;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NodesExecution {

    /**
     * Set only by executeFinalQuery, and stays null until that method succeeds.
     */
    private ResultSetMetaData resultsetMetadata = null;
    /**
     * Gets a 1 appended for each serial subquery that completes, and a 0 just before a serial
     * query's failure is rethrown.
     */
    private ArrayList<BigDecimal> RCS_Unr = new ArrayList<>();

    public void load_data() {
    }

    /**
     * All node threads are already running when this returns, because each connector starts its
     * thread in its constructor. dbmos must have at least as many entries as connections.
     */
    private ArrayList<NodeConnector> createAllThreads(ArrayList<Conn> connections, SQLQuery sqlQuery,
            DatabaseMetadataObjects dbmos, Logger logger) throws Exception {
        ArrayList<NodeConnector> threads = new ArrayList<>();
        for (int i = 0; i < connections.size(); i++) {
            String drivername = dbmos.get(i).getDriverName();
            short drivertype = DBDriverTypes.getDriverType(drivername);
            NodeConnector nodeConnector = new NodeConnector(connections.get(i), drivertype, sqlQuery, logger);
            threads.add(nodeConnector);
        }
        return threads;
    }

    /**
     * Joins in list order and stops at the first connector that reports an exception, so later
     * threads are left unjoined. Update counts of 3 and 2 return 5.
     */
    private int waitAllThreads(ArrayList<NodeConnector> allThreads) throws Exception {
        int returnValue = 0;
        for (NodeConnector nodeConnector : allThreads) {
            nodeConnector.t.join();
            if (!nodeConnector.SQLexceptions.equals("")) {
                throw new Exception("SQL Query caused an exception\n" + nodeConnector.SQLexceptions);
            }
            returnValue = returnValue + nodeConnector.numUpdates;
        }
        return returnValue;
    }

    /**
     * Commits happen only after every thread has joined without error. If any node fails, the
     * exception is thrown before any commit in this method.
     */
    public int execute_Update(ArrayList<Conn> connections, SQLQuery sqlQuery,
            DatabaseMetadataObjects dbmos, Logger logger) throws Exception {
        ArrayList<NodeConnector> allThreads = createAllThreads(connections, sqlQuery, dbmos, logger);

        int recordsAffected = waitAllThreads(allThreads);
        for (Conn connection : connections) {
            // MongoDB has no JDBC connection to commit
            if(connection.getDriverType()!=DBDriverTypes.MONGODB){
                Connection c = connection.getConnection();
                // In auto-commit mode each statement is already committed, and JDBC's commit()
                // throws in that mode, so the call is skipped.
                if (!c.getAutoCommit()) {
                    c.commit();
                }
            }
        }
        return recordsAffected;
    }

    /**
     * Runs local query i on connection i, one at a time, and stops at the first error. Changes
     * already made are not undone here.
     */
    public int executeLocalUpdate(ArrayList<Conn> connections, ArrayList<LocalResultSet> lrs, DatabaseMetadataObjects dbmos, Logger logger) throws Exception {
        int numberOfConnections = connections.size();
        int recordsAffected = 0;
        for (int i = 0; i < numberOfConnections; i++) {
            Conn conn = connections.get(i);
            String drivername = dbmos.get(i).getDriverName();
            short drivertype = DBDriverTypes.getDriverType(drivername);
            NodeConnector nc = new NodeConnector(conn, drivertype, lrs.get(i).getLocalQuery(), logger);
            // Joining right away makes nodes run one after another, so a failure stops the loop
            // before later nodes are touched.
            nc.t.join();
            if (!nc.SQLexceptions.equals("")) {
                RCS_Unr.add(new BigDecimal(0));
                throw new Exception(nc.SQLexceptions);
            }
            recordsAffected = recordsAffected + nc.numUpdates;
        }
        return recordsAffected;
    }

    public int execute_Insert(ArrayList<Conn> connections,
            SQLQuery sqlQuery, int currentNode, DatabaseMetadataObjects dbmos, Logger logger) throws Exception {
        ArrayList<NodeConnector> allThreads;
        // A currentNode of -1 sends the insert to every node. Any other value sends it only to
        // that index, for example 2 sends it to connections.get(2) with dbmos.get(2).
        if (currentNode == -1) {
            allThreads = createAllThreads(connections, sqlQuery, dbmos, logger);
        } else {
            Conn connection = connections.get(currentNode);
            ArrayList<Conn> newConnections = new ArrayList<>();
            newConnections.add(connection);
            // The chosen node's own metadata goes with it
            DatabaseMetadataObjects newDbmos = new DatabaseMetadataObjects();
            newDbmos.add(dbmos.get(currentNode));
            allThreads = createAllThreads(newConnections, sqlQuery, newDbmos, logger);
        }
        // Returns the summed update count of the nodes that ran.
        return waitAllThreads(allThreads);
    }

    public ResultSet executeFinalQuery(Conn connection, SQLQuery sqlQuery, Logger logger) throws Exception {
        // The fixed driver type 7 is used whatever the connection is. In NodeConnector it only
        // affects how the query is rendered and logged.
        NodeConnector nodeConnector = new NodeConnector(connection, (short) 7, sqlQuery, logger);
        nodeConnector.t.join();
        if (!nodeConnector.SQLexceptions.equals("")) {
            throw new Exception(nodeConnector.SQLexceptions);
        }
        // The metadata is cached so getResultsetMetadata can give it out after the caller has
        // taken the ResultSet.
        resultsetMetadata = nodeConnector.rs.getMetaData();
        return nodeConnector.rs;
    }

    /**
     * The driver name comes from the live connection's metadata here, unlike the other methods,
     * which read it from dbmos. Every subquery for every node is started before any join. Replies
     * are ordered by node and then by subquery, so an empty list for a node adds nothing.
     */
    public ArrayList<ResultSet> executeSubQueries(ArrayList<Conn> connections, ArrayList<ArrayList> subQueries, Logger logger) throws Exception {
        ArrayList<NodeConnector> allThreads = new ArrayList<>();
        ArrayList<ResultSet> replies = new ArrayList<>();
        int numberOfConnections = connections.size();
        for (int i = 0; i < numberOfConnections; i++) {
            Conn conn = connections.get(i);
            DatabaseMetaData md = conn.getMetaData();
            String drivername = md.getDriverName();
            short drivertype = DBDriverTypes.getDriverType(drivername);
            ArrayList<SelectQuery> localSubQueries = subQueries.get(i);
            if (!localSubQueries.isEmpty()) {
                for (SelectQuery subQuery : localSubQueries) {
                    NodeConnector nodeConnector = new NodeConnector(conn, drivertype, subQuery, logger);
                    allThreads.add(nodeConnector);
                }
            }
        }
        for (NodeConnector nodeConnector : allThreads) {
            nodeConnector.t.join();
            if (!nodeConnector.SQLexceptions.equals("")) {
                throw new Exception(nodeConnector.SQLexceptions);
            }
            replies.add(nodeConnector.rs);
        }
        return replies;
    }

    /**
     * Runs each node's localized subqueries one at a time. Results are stored back into the same
     * LocalResultSet objects, and the same outer list is returned.
     */
    public ArrayList<ArrayList<LocalResultSet>> executeSerialLocalSubQueries(ArrayList<Conn> connections, ArrayList<ArrayList<LocalResultSet>> AllLocalizedSubQueries, DatabaseMetadataObjects dbmos, Logger logger) throws Exception {

        int numberOfConnections = connections.size();
        for (int i = 0; i < numberOfConnections; i++) {
            Conn conn = connections.get(i);
            String drivername = dbmos.get(i).getDriverName();
            short drivertype = DBDriverTypes.getDriverType(drivername);
            ArrayList<LocalResultSet> localSubQueries = AllLocalizedSubQueries.get(i);
            if (!localSubQueries.isEmpty()) {
                for (LocalResultSet localQuery : localSubQueries) {
                    NodeConnector nc = new NodeConnector(conn, drivertype, localQuery.getLocalQuery(), logger);
                    
                    nc.t.join();
                    if (!nc.SQLexceptions.equals("")) {
                        RCS_Unr.add(new BigDecimal(0));
                        logger.log(Level.WARNING, nc.SQLexceptions);
                        throw new Exception(nc.SQLexceptions);
                    }
                    logger.log(Level.INFO, "Subquery executed successfully");
                    // MongoDB yields a FindIterable instead of a ResultSet
                    if(drivertype!=DBDriverTypes.MONGODB){
                        localQuery.setResultSet(nc.rs);
                    }
                    else{
                        localQuery.setResultSet(nc.mrs);
                    }
                    RCS_Unr.add(new BigDecimal(1));
                }
            }
        }
        return AllLocalizedSubQueries;
    }

    public ResultSetMetaData getResultsetMetadata() {
        return resultsetMetadata;
    }

}
