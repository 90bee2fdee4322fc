/*
 * Serves one master-node socket as a Runnable: the constructor opens object streams over the
 * socket, and run reads a login message, checks the password hash from the configuration's user
 * section, records whether that user may run DDL, and then dispatches each further Message by its
 * header until a logoff arrives. Query requests build a QueryOptimizer over the currently selected
 * nodes and keep the result set in a GlobalResults object, which later cursor and getter requests
 * read from. A successful DDL request marks the node metadata stale, so the next metadata request
 * rebuilds it before sending.
 */
import org.mindrot.jbcrypt.BCrypt;
import Login.LoginInfo;

import Messages.Message;

import Metadata.DBDriverTypes;
import Metadata.DatabaseMetadataObject;
import Metadata.DatabaseMetadataObjects;

import SQLParser.Records;
import SQLParser.SQLQuery;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.MongoIterable;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bson.Document;

/**
 * @brief Client-Server connection class.
 *
 * The constructor opens up the connection, and the run method waits for a message from the master node,
 * and processes the request accordingly.
 * It also has convenient methods that constructs and sends messages back to the master node,
 * with either the expected response, or an error message.
 */
public class Listener implements Runnable {

    /**
     * Its id is handed to every QueryOptimizer this listener builds; the thread is created in the
     * constructor but not started there.
     */
    private Thread thread; //@brief The thread of the listener
    private Socket client; //@brief The grid table connection socket
    private Connection connection; //@brief The grid server database connection
    /**
     * All configured node connectors; indexes here line up with nodesMetadata, and header-19
     * selections are made by these indexes.
     */
    private NodesConnector nodes = null; //@brief NodesConnector
    /**
     * Nodes chosen by the last header-19 request; while empty, the first DML or DDL request
     * replaces it with the full nodes list.
     */
    private NodesConnector selectedNodes = null; //@brief NodesConnector
    private ConfigFileStructure cfs; //@brief ConfigFileStructure
    /**
     * Metadata for every node, kept in the same order as nodes so that refreshDBMetadata and
     * header 19 can pair them by index.
     */
    DatabaseMetadataObjects nodesMetadata; //@brief Database Metadata Object
    /**
     * Metadata for the selected nodes, always replaced together with selectedNodes.
     */
    DatabaseMetadataObjects selectedNodesMetadata; //@brief Database Metadata Object
    /**
     * Keeps the request loop in run going; header 2 clears it to end the session.
     */
    private boolean connectionOpen = false; //@brief True if connection is open
    private ObjectOutputStream out = null; //@brief Output stream
    private ObjectInputStream in = null; //@brief Input stream
    /**
     * Set once at login from the matching user entry and checked on each header-13 request.
     */
    private boolean ddlStatementsEnabled = false; //@brief True if DDL statements are enabled
    /**
     * Set after a successful DDL request and cleared after metadata is sent, so metadata is
     * rebuilt only when a DDL statement may have changed it.
     */
    private boolean metadataHasChanged = false; //@brief True if the metadata has Changed
    /**
     * Static, so every Listener instance logs through the same logger and handler.
     */
    private static Logger logger; //@brief Server events logger, kept with its file handler
    /**
     * Created only by the first constructor call that finds it null, so all listeners append to
     * one server.log.
     */
    private static FileHandler fh; //@brief File Handler, one for every listener.
    /**
     * Holds the result set of the latest query so that the cursor and getter headers can read it
     * across separate requests.
     */
    private GlobalResults globalResults; //@brief Global results
    
    /**
     * Leaves the socket, streams and nodes unset; only the other constructor prepares a listener
     * that run can serve.
     */
    public Listener() {
    }

    /**
     * Stores the shared connectors, metadata and configuration, sets up logging, opens the object
     * streams and starts with an empty node selection.
     */
    public Listener(Socket socket, //The connection
                    NodesConnector nodes, //The nodes
                    Connection connection, //The connection to the metadata database
                    ConfigFileStructure cfs, //The configuration file
                    DatabaseMetadataObjects dbmos) { //The metadata connections
        thread = new Thread(this, "Listener Thread started"); // create thread

        client = socket; // save socket given in the master node

        this.nodes = nodes; //save the connectors to the grid nodes

        nodesMetadata = dbmos;

        this.connection = connection; // save database connection

        this.cfs = cfs; //save the configuration file

        //start the logger
        logger = Logger.getLogger(Listener.class.getName());
        // Logger setup failures are only logged, so the listener still works without a log file.
        try {
            if (fh == null) {
                fh = new FileHandler("./server.log");
                logger.addHandler(fh);
                SimpleFormatter formatter = new SimpleFormatter();
                fh.setFormatter(formatter);
            }

        } catch (IOException | SecurityException ex) {
            logger.log(Level.SEVERE, null, ex);
        }

        logger.log(Level.INFO, "Listener initiated");

        // Output must be created first because the ObjectInputStream constructor blocks until it
        // reads the stream header sent by the peer's ObjectOutputStream; if both ends opened input
        // first they would wait on each other.
        try {

            // there should be always an output then an input.
            out = new ObjectOutputStream(client.getOutputStream());
            in = new ObjectInputStream(client.getInputStream());
            // Only the classes of the protocol's messages are read from a client.
            in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("Messages.Message;java.lang.*;java.util.ArrayList;!*"));

        } catch (IOException ex) {
            // On failure in stays null, and run then returns at once.
            System.err.println(Arrays.toString(ex.getStackTrace()));
        }
        
        globalResults = new GlobalResults();

        // An empty selection means none has been chosen yet; see the fallback in processRequest.
        selectedNodesMetadata = new DatabaseMetadataObjects();
        selectedNodes = new NodesConnector();
    }
    
    @Override
    public void run() {
        // Any exception in the session, including end of stream or a class rejected by the input
        // filter, ends up in the catch below, and the socket is closed in finally.
        try {
            // Without its streams the connection can not be served.
            if (in == null) {
                return;
            }
            
            // Authenticate user from the config file
            
            // 1) Read the login request from MN
            Message message = (Message) in.readObject();
            // The first message must carry header 0; its data is a list with the username at index
            // 0 and the password at index 1.
            short msgType = message.getHeader();
            if (msgType == 0) {
                
                logger.log(Level.INFO, "Received login request");
                
                // 2) Authenticate the user.
                if (authenticateUser(message)) {
                    logger.log(Level.INFO, "Login succeeded");
                    //if user is authenticated, check whether DDL statements are allowed
                    boolean ddl = false;
                    ArrayList<String> credentials = ((ArrayList<String>)message.getData());
                    // There is no break here, so if the user section lists a username twice, the
                    // last matching entry sets the DDL flag, while authenticateUser stops at the
                    // first match.
                    for(LoginInfo l: cfs.getUsersSection()){
                        if(l.getUsernameString().equals(credentials.get(0))){
                            ddl = l.isDDLEnabled();
                        }
                    }
                    ddlStatementsEnabled = ddl;
                    // 3) Send a message response to the MN.
                    out.reset();
                    // Header 1 with true acknowledges the login; the same header with false
                    // reports failure.
                    out.writeObject(new Message((short) 1, true));
                    out.flush();

                    connectionOpen = true; //allow connection open
                    // Each request is answered inside processRequest; a header-2 logoff clears
                    // connectionOpen after its reply, ending the loop.
                    while (connectionOpen) {
                                                
                        // 4) Read the master node request message.
                        message = (Message) in.readObject();
                        processRequest(message);
                        
                    }
                    //close connection
                    client.close();
                } else {
                    
                    logger.log(Level.WARNING, "Login failed");
                    out.reset();
                    out.writeObject(new Message((short) 1, false));
                    out.flush();
                    // After a failed login nothing else is read; control falls through to finally,
                    // which closes the socket.
                    connectionOpen = true;
                }
            } else {
                // A session that does not start with a login gets a header -1 error and is then
                // closed.
                sendErrorResponse("You must first login before sending any request.");
                System.err.println("User not authenticated. Can not execute this command.");
            }
            System.out.println("Closing the connection with the client.");
        } catch (Exception e) {
            // The exception message is sent as an error reply while the stream is still writable;
            // write failures are swallowed by sendMessageResponse.
            sendErrorResponse(e.getMessage());
            System.err.println("User not authenticated. Can not execute this command.");
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                System.err.println(e.getMessage());
            }
        }
    }
    
    /**
     * @brief Processes a request from the master node and sends the response.
     *
     * @param message The inputed message, which should not be null.
     */
    private void processRequest(Message message) throws IOException, Exception {
        // Replies usually echo the request header; the exceptions are 2 answered with 3, 11 and 17
        // with 12, 13 with 14 and 15 with 16, and errors use -1. Exceptions not caught inside a
        // case, such as a ClassCastException from wrongly typed data, leave processRequest and end
        // the session in run.
        switch (message.getHeader()) {
            case 0:
                sendErrorResponse("User is already logged in.");
                break;
            case 2:
                // Cleared before replying, so the loop in run stops right after this reply.
                connectionOpen = false;
                sendLogoffResponse();
                break;
            case 11:
                try {
                    // Message data is the SQL text; parse errors are caught below and returned as
                    // an error without ending the session.
                    SQLQuery sqlQuery = new SQLQuery((String) message.getData());
                    
                    // With no selection made yet, all nodes and their metadata are used; this
                    // assigns the same list objects, and a later header 19 replaces them with new
                    // ones instead of changing them.
                    if(this.selectedNodes.isEmpty()){
                        this.selectedNodes = nodes;
                        this.selectedNodesMetadata = nodesMetadata;
                    }
                    // A fresh optimizer is built per request and given this listener's output
                    // stream, the shared GlobalResults and logger along with the current node
                    // selection.
                    QueryOptimizer queryOptimizer = new QueryOptimizer(
                            this.selectedNodes,
                            this.connection,
                            this.cfs,
                            this.selectedNodesMetadata,
                            this.out,
                            this.thread.getId(),
                            this.globalResults,
                            this.logger);
                    
                    ResultSet resultSet = queryOptimizer.processDMLQueryRequest(sqlQuery);
                    // Only a header-12 acknowledgement is sent; rows reach the master node through
                    // later 26, 18, 46 and 100 to 123 requests on this stored result.
                    globalResults.setResultSet(resultSet);
                    sendExecuteQueryResponse();
                }catch(Exception e){
                    sendErrorResponse(e.getMessage());
                }
                       
                break;
                
            case 13:
                // The flag comes from the logged-in user's configuration entry.
                if(!ddlStatementsEnabled){
                    sendErrorResponse("DDL statements are disabled");
                }else{
                    try {
                        SQLQuery sqlQuery = new SQLQuery((String)message.getData());
                        if(this.selectedNodes.isEmpty()){
                            this.selectedNodes = nodes;
                            this.selectedNodesMetadata = nodesMetadata;
                        }
                        QueryOptimizer queryOptimizer = new QueryOptimizer(
                            this.selectedNodes,
                            this.connection,
                            this.cfs,
                            this.selectedNodesMetadata,
                            this.out,
                            this.thread.getId(),
                            this.globalResults,
                            this.logger);
                        
                        // The integer returned by the optimizer is sent back unchanged under
                        // header 14.
                        int resultValue = queryOptimizer.processDDLQueryRequest(sqlQuery);
                        Message returnMessage = new Message((short) 14, resultValue);
                        sendMessageResponse(returnMessage);
                        // Set only when processDDLQueryRequest returned without throwing.
                        metadataHasChanged = true;
                    }catch(Exception e){
                        sendErrorResponse(e.getMessage());
                    } 
                }
                break;
                
            case 15:
                
                // Metadata is rebuilt only after a successful DDL request; otherwise the stored
                // copy is resent.
                if(metadataHasChanged){
                    refreshDBMetadata();
                }
                sendDatabaseMetadata();
                // Cleared even if refreshDBMetadata failed.
                metadataHasChanged = false;
                break;
                
            case 17:
                try{
                    
                    SQLQuery sqlQuery = new SQLQuery((String)message.getData());

                    // Same flow as header 11 but through processMetadataQueryRequest, with the
                    // node selection passed as it stands.
                    QueryOptimizer queryOptimizer = new QueryOptimizer(
                            this.selectedNodes,
                            this.connection,
                            this.cfs,
                            this.selectedNodesMetadata,
                            this.out,
                            this.thread.getId(),
                            this.globalResults,
                            this.logger);
                    
                    ResultSet resultSet = queryOptimizer.processMetadataQueryRequest(sqlQuery);
                    globalResults.setResultSet(resultSet);
                    sendExecuteQueryResponse();
                    
                }catch(Exception e){
                    sendErrorResponse(e.getMessage());
                }
                break;
            
            case 18:
                // Header 18 carries no column argument and calls the no-argument getObject on the
                // stored results.
                sendMessageResponse(new Message((short) 18, globalResults.getObject()));
                break;

            case 46:
                // Sends the stored result's metadata under header 46.
                sendMessageResponse(new Message((short) 46, globalResults.getResultSetMetadata()));
                break;
                
            case 19:
                // Fresh containers, so the full nodes list is never altered by a selection.
                this.selectedNodes = new NodesConnector();
                this.selectedNodesMetadata = new DatabaseMetadataObjects();
                // Each flag selects the node and metadata at the same index; for example [true,
                // false, true] selects nodes 0 and 2, and [false, false] leaves the selection
                // empty so the next DML or DDL request falls back to all nodes. The local name
                // shadows the field, hence this.selectedNodes below.
                ArrayList<Boolean> selectedNodes = (ArrayList<Boolean>) message.getData();
                int counter = 0;
                for(Boolean b:selectedNodes){
                    if(b){
                        this.selectedNodes.add(nodes.get(counter));
                        this.selectedNodesMetadata.add(this.nodesMetadata.get(counter));
                    }
                    counter++;
                }
                sendMessageResponse(new Message((short) 19, true));
                break;
                
            case 23:
                // Hands the metadata database connection to globalResults.dropAllTables, then
                // confirms with the text Closed.
                globalResults.dropAllTables(connection);
                sendMessageResponse(new Message((short) 23, "Closed."));
                break;
                
            case 26:
                // Advances the stored cursor and returns the boolean from next.
                sendMessageResponse(new Message((short) 26, globalResults.next()));
                break;
                
            case 100:
                // From 100 to 123, even headers pass an int column index and odd headers a String
                // column label to the matching GlobalResults getter; 118 to 121 have no case and
                // reach default.
                sendMessageResponse(new Message((short) 100 ,globalResults.getObject((int) message.getData())));
                break;

            case 101:
                sendMessageResponse(new Message((short) 101 ,globalResults.getObject((String) message.getData())));
                break;
            case 102:
                sendMessageResponse(new Message((short) 102, globalResults.getString((int) message.getData())));
                break;
                
            case 103:
                sendMessageResponse(new Message((short) 103, globalResults.getString((String) message.getData())));
                break;
                
            case 104:
                sendMessageResponse(new Message((short) 104, globalResults.getDate((int) message.getData())));
                break;
                
            case 105:
                sendMessageResponse(new Message((short) 105, globalResults.getDate((String) message.getData())));
                break;
                
            case 106:
                sendMessageResponse(new Message((short) 106, globalResults.getTimestamp((int) message.getData())));
                break;
                
            case 107:
                sendMessageResponse(new Message((short) 107, globalResults.getTimestamp((String) message.getData())));
                break;
                
            case 108:
                sendMessageResponse(new Message((short) 108, globalResults.getDouble((int) message.getData())));
                break;

            case 109:
                sendMessageResponse(new Message((short) 109, globalResults.getDouble((String) message.getData())));
                break;
                
            case 110:
                sendMessageResponse(new Message((short) 110, globalResults.getFloat((int) message.getData())));
                break;
                
            case 111:
                sendMessageResponse(new Message((short) 111, globalResults.getFloat((String) message.getData())));
                break;

            case 112:
                sendMessageResponse(new Message((short) 112, globalResults.getInt((int) message.getData())));
                break;
                
            case 113:
                sendMessageResponse(new Message((short) 113, globalResults.getInt((String) message.getData())));
                break;
                
            case 114:
                sendMessageResponse(new Message((short) 114, globalResults.getLong((int) message.getData())));
                break;
                
            case 115:
                sendMessageResponse(new Message((short) 115, globalResults.getLong((String) message.getData())));
                break;
                
            case 116:
                sendMessageResponse(new Message((short) 116, globalResults.getShort((int) message.getData())));
                break;
                
            case 117:
                sendMessageResponse(new Message((short) 117, globalResults.getShort((String) message.getData())));
                break;
                
            case 122:
                sendMessageResponse(new Message((short) 122, globalResults.getRowId((int) message.getData())));
                break;
                
            case 123:
                sendMessageResponse(new Message((short) 123, globalResults.getRowId((String) message.getData())));
                break;
                
            
            // Unknown headers get an error reply but leave the session open.
            default:
                sendErrorResponse("Not implemented yet in Listener. ID:" + message.getHeader());
                break;
        }
    }
    
    /**
     * @brief Authenticate the user.
     *
     * @param inputMessage the message containing the username and password.
     * @return True if the authentication succeeded, false if not.
     */
    public boolean authenticateUser(Message inputMessage) {
        // Expects the login data list as username then password; an unknown username leaves the
        // result false.
        ArrayList<String> credentials = (ArrayList<String>)inputMessage.getData();
        boolean authenticated=false;
        
        for(LoginInfo i: cfs.getUsersSection()){
            if(i.getUsernameString().equals(credentials.get(0))){
                // BCrypt.checkpw hashes the given plain password with the salt stored in the
                // configured hash and compares the two; the first matching username decides.
                authenticated = BCrypt.checkpw(credentials.get(1), i.getPasswordString());
                break;
            }
        }
        return authenticated;
    }
    
    /**
     * @brief Create a logoff response message and send it back to the master node.
     */
    private void sendLogoffResponse() {
        Message message = new Message((short) 3, "Client logged off successfully.");
        sendMessageResponse(message);
    }
    
    /**
     * Logs at SEVERE and sends the text under header -1, the header every failure reply uses.
     */
    private void sendErrorResponse(String errorMessage) {
        logger.log(Level.SEVERE, errorMessage);
        Message message = new Message((short) -1, errorMessage);
        sendMessageResponse(message);
    }
    
    /**
     * @brief Create an execute query response message and send it back to the master node.
     */
    private void sendExecuteQueryResponse() {
        // Carries no data; the result is kept in globalResults for later requests.
        Message message = new Message((short) 12, null);
        sendMessageResponse(message);
    }
    
    /**
     * Refreshes the metadata of the databases.
     */
    private synchronized void refreshDBMetadata(){
        // The flag is checked again inside the synchronized method; the list is cleared first and
        // refilled node by node in node order.
        if(metadataHasChanged){
            try{ 
                nodesMetadata.clear(); //reset and recreate the metadata
                for(int i=0; i<nodes.getNodeCount(); i++){
                    Conn conn = nodes.get(i);
                    
                    DatabaseMetadataObject dbmd;
                    if(conn.getDriverType()!=DBDriverTypes.MONGODB){
                        // JDBC nodes use the connection's own metadata, with the driver type taken
                        // from the config node at the same index, so nodes and the config node
                        // list must share their order.
                        dbmd = new DatabaseMetadataObject(conn.getMetaData(), cfs.getNodesSection().get(i).getDriverType());
                    }else{
                        MongoDatabase mdb = conn.getMongoConnection();
                        MongoIterable<String> mi = mdb.listCollectionNames();
                        MongoCursor<String> cursor = mi.iterator();
                        // MongoDB offers no JDBC metadata, so table records are built by hand in
                        // the JDBC getTables column order, one per collection.
                        Records tables = new Records();
                        while(cursor.hasNext()){
                            String tableName = cursor.next();
                            SQLParser.Record r = new SQLParser.Record();
                            //TABLE_CAT
                            r.add(null);
                            //TABLE_SCHEM
                            r.add(null);
                            //TABLE_NAME
                            r.add(tableName);
                            //TABLE_TYPE
                            r.add("TABLE");
                            tables.add(r);
                        }
                        Records columns = new Records();
                        for(SQLParser.Record r:tables){
                            // Index 2 is TABLE_NAME in the records built above.
                            String tableName = r.get(2).toString();
                            MongoCollection<Document> mc = mdb.getCollection(tableName);
                            FindIterable<Document> fi = mc.find();
                            // Column names come only from the first document's keys; an empty
                            // collection yields a table with no columns, and fields present only
                            // in later documents are not listed.
                            Document d = fi.first();
                            if(d != null){
                                for(String s: d.keySet()){
                                    SQLParser.Record column = new SQLParser.Record();
                                    //TABLE_CAT
                                    column.add(null);
                                    //TABLE_SCHEM
                                    column.add(null);
                                    //TABLE_NAME
                                    column.add(tableName);
                                    //COLUMN_NAME
                                    column.add(s);
                                    //DATA_TYPE
                                    column.add("bson");
                                    //TYPE_NAME
                                    column.add("bson");
                                    // The column name sits at index 3, the position
                                    // GlobalSchema.getAllFields reads field names from.
                                    columns.add(column);
                                }
                            }
                        }
                        dbmd = new DatabaseMetadataObject(tables,columns,conn.getDriverType());
                    }
                    nodesMetadata.add(dbmd);
                }
                // Cleared only when all nodes were rebuilt; on SQLException the list keeps only
                // the nodes added before the failure.
                metadataHasChanged = false;
            }catch(SQLException e){
                System.out.println(e.getMessage());
            }
        }
    }
    
    /**
     * @brief Send the database metadata information back to the client.
     */
    private void sendDatabaseMetadata() {
        //Send the database metadata information back to the client.
        Message message;
        try{
            // If building the message throws, an empty metadata list is sent instead, so the
            // master node still gets a header-16 reply.
            message = new Message((short) 16, nodesMetadata);
        }catch(Exception e){
            message = new Message((short) 16, new DatabaseMetadataObjects());
        }
        sendMessageResponse(message);
    }
    
    /**
     *
     * @brief Send a message to master node.
     * <p>Message can be of any type. This message should never be null.</p>
     */
    private void sendMessageResponse(Message message) {
        try {
            // reset clears the stream's table of already written objects, so an object sent again,
            // such as nodesMetadata after a refresh, is serialized with its current state rather
            // than as a back-reference to the first copy.
            out.reset();
            out.writeObject(message);
            out.flush();

        } catch (IOException e) {
            // Write failures are only printed; callers are not told the reply was lost.
            System.err.println(e.getMessage());
        }
    }
}
