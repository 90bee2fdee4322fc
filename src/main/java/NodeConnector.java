import Metadata.DBDriverTypes;

import SQLParser.ConditionToken;
import SQLParser.DeleteQuery;
import SQLParser.DropQuery;
import SQLParser.FieldToken;
import SQLParser.InsertIntoQuery;
import SQLParser.LogicalClause;
import SQLParser.SQLQuery;
import SQLParser.SelectQuery;
import SQLParser.TableToken;
import SQLParser.UpdateQuery;
import SQLParser.WhereClause;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bson.Document;

/**
 * A thread that connects to a single node and runs the given SQL Query on it
 */
public class NodeConnector implements Runnable {

    // The thread that runs this connector; it is started by the constructor
    Thread t;

    // The connection to the DB
    Conn conn;

    // The SQL Query that will be executed
    SQLQuery sql;

    // The Warnings that this SQL Query produced
    String SQLwarnings = "";

    // Exceptions occur during SQL Query
    String SQLexceptions = "";

    // The ResultSet that will be obtained from a call to a DB
    ResultSet rs;

    /**
     * The documents found by a MongoDB select. It stays null on every other path, where rs is used
     * instead.
     */
    FindIterable<Document> mrs;

    // The statement that will be executed to the DB
    Statement stmt;

    // The number of updates has been reported
    int numUpdates = -1;

    // The driver type
    private short driverType;

    // The logger to use for this class
    private Logger logger;

    /**
     * Creates a new connector to a node
     *
     * @param conn The connection to the node
     * @param driverType The driver type
     * @param sql This is the sql that we want to execute to the node
     * @param log The logger to use for this class
     */
    public NodeConnector(Conn conn, short driverType, SQLQuery sql, Logger log) {
        // The thread gets this object before the fields below are set. That is harmless only
        // because start is the last statement, so run always sees every field assigned.
        this.t = new Thread(this, "Node Connector");
        this.conn = conn;
        this.driverType = driverType;
        this.sql = sql;
        this.SQLexceptions = "";
        this.numUpdates = -1;
        this.logger = log;
        t.start(); // Start the thread
    }

    /**
     * Maps a SQL comparison to its MongoDB query operator, so "<=" becomes "$lte". Any operator
     * not listed yields an empty string.
     */
    private String convertOperator(ConditionToken ct) {
        if (ct.getOperator().equals("=")) {
            return "$eq";
        }
        if (ct.getOperator().equals("<")) {
            return "$lt";
        }
        if (ct.getOperator().equals("!=")) {
            return "$ne";
        }
        if (ct.getOperator().equals(">")) {
            return "$gt";
        }
        if (ct.getOperator().equals("<=")) {
            return "$lte";
        }
        if (ct.getOperator().equals(">=")) {
            return "$gte";
        }
        if (ct.getOperator().equalsIgnoreCase("LIKE")) {
            return "$regex";
        }
        return "";
    }

    /**
     * Builds a MongoDB filter with one entry per field that has conditions. Each link of the
     * logical clause chain gives only its left condition, and conditions on one field share one
     * document, so WHERE a > 1 AND a < 5 gives {a: {$gt: "1", $lt: "5"}}. A repeated operator on
     * one field keeps the last value. With no matching condition the filter is empty and matches
     * every document.
     */
    private Document processWhereClause(WhereClause wc) {
        Document d = new Document();
        ArrayList<FieldToken> fields = wc.getFields();
        for (FieldToken ft : fields) {
            LogicalClause temp = wc.getLogicalClause();
            Document df = new Document();
            while (temp != null) {
                ConditionToken ct = temp.getLeft();
                if (ct.getLeft().equals(ft)) {
                    String token = convertOperator(ct);
                    // Values are sent as strings, whatever their SQL type.
                    df.append(token, ct.getRight().toString());
                }
                temp = temp.getRight();
            }
            if (!df.isEmpty()) {
                d.append(ft.getFieldName(), df);
            }
        }
        return d;
    }

    /**
     * Turns each SET pair into a field and its string value, for use under $set.
     */
    private Document processUpdateClause(ArrayList<ConditionToken> set) {
        Document d = new Document();
        for (ConditionToken ct : set) {
            d.append(ct.getLeft().toString(), ct.getRight().toString());
        }
        return d;
    }

    /**
     * The connection to the node and the sql execution.
     */
    @Override
    public void run() {
        // MongoDB is served through its own connection
        if(conn.getDriverType()!=DBDriverTypes.MONGODB){
            Connection c = conn.getConnection();
            try {
                // The scroll-insensitive, read-only cursor lets callers move over rows after this
                // thread ends; SQLite (type 12) allows only forward-only cursors, which is enough
                // for a node's rows, read once into H2. A statement that returned rows is not
                // closed here because callers read rs after joining.
                Statement s = conn.getDriverType() == 12 ? c.createStatement()
                        : c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                stmt = s;
                // Query types 6 and 101 return rows, the rest are run as updates
                if (sql.getQueryType() == 6 | sql.getQueryType() == 101) {
                    String query = sql.toString(driverType);
                    String log = "Sending DML query to " + DBDriverTypes.getDriverClass(driverType) + " node: " + query;
                    logger.log(Level.INFO, log);
                    rs = s.executeQuery(query);
                } else {
                    String log = "Sending DDL query to " + DBDriverTypes.getDriverClass(driverType) + " node: " + sql.toString(driverType);
                    logger.log(Level.INFO, log);
                    // numUpdates stays -1 after a row-returning query.
                    numUpdates = s.executeUpdate(sql.toString(driverType));
                }
                SQLWarning w = s.getWarnings();
                while (w != null) {
                    SQLwarnings += w.getMessage();
                    w = w.getNextWarning();
                }
                if (rs == null) {
                    s.close();
                }
            } catch (Exception e) {
                // Errors are only collected here. Callers detect failure by a non-empty
                // SQLexceptions after join.
                SQLexceptions += e.getMessage();
            }
        }
        else{
            try{
                MongoDatabase md = conn.getMongoConnection();
                // Each kind is recognised by its query type. Query types not matched leave
                // numUpdates at -1.
                if(sql.getQueryType()==6){
                    SelectQuery sq = new SelectQuery(sql.toString());
                    TableToken tt = (TableToken) sq.getFromClause().getTableToken(0);
                    MongoCollection mc = md.getCollection(tt.getName());
                    Document filter = new Document();
                    ArrayList<String> fieldNames = sq.getSelectClause().getFieldVector();
                    // MongoDB returns _id unless it is excluded, so it is dropped when not
                    // selected. Each selected field is then included with 1.
                    if(!fieldNames.contains("_id"))
                        filter.append("_id", 0);
                    for(String name:fieldNames)
                        filter.append(name,1);
                    // Only the first table of FROM is read and find has no filter, so every
                    // document of that collection comes back, limited to the projected fields.
                    mrs = mc.find().projection(filter);
                }
                else if(sql.getQueryType()==7){
                    InsertIntoQuery iiq = new InsertIntoQuery(sql.toString());
                    String tableName = iiq.getInsertIntoClause().getTableName();
                    MongoCollection mc = md.getCollection(tableName);
                    Document d = new Document();
                    // Field i is paired with value i. The loop runs over the values, so the field
                    // list needs at least as many entries. All values are stored as strings.
                    for(int i = 0; i < iiq.getInsertValuesClause().size(); i++){
                        String field = iiq.getInsertIntoClause().get(i);
                        String value = iiq.getInsertValuesClause().get(i);
                        d.append(field,value);
                    }
                    mc.insertOne(d);
                    numUpdates = 1;
                }
                else if(sql.getQueryType()==9){
                    DeleteQuery dq = new DeleteQuery(sql.toString());
                    Document filter = processWhereClause(dq.getWhereClause());
                    MongoCollection mc = md.getCollection(dq.getFromClause().getTableToken(0).toString());
                    numUpdates = (int)mc.deleteMany(filter).getDeletedCount();
                }
                else if(sql.getQueryType()==8){
                    UpdateQuery uq = new UpdateQuery(sql.toString());
                    Document filter = processWhereClause(uq.getWhereClause());
                    Document update = processUpdateClause(uq.getSet());
                    MongoCollection mc = md.getCollection(uq.getTableName());
                    // modifiedCount leaves out matched documents whose values were already equal,
                    // so it can be lower than the number matched.
                    numUpdates = (int)mc.updateMany(filter, new Document("$set",update)).getModifiedCount();
                }
                else if(sql.getQueryType()==3){
                    DropQuery dq = new DropQuery(sql.toString());
                    MongoCollection mc = md.getCollection(dq.getName());
                    mc.drop();
                    numUpdates = 0;
                }
                
            } catch(Exception e){
                // Failures on this path are only logged. SQLexceptions stays empty, so callers go
                // on with whatever numUpdates holds, which is -1 if nothing ran.
                logger.log(Level.SEVERE,"Could not localize mongoDB query: {0}",e.getMessage());
            }
        }
    }
}
