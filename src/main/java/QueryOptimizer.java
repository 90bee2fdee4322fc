/*
 * Plans and runs queries over several database nodes, combining partial answers on one local
 * connection. A SELECT is split into subqueries: one per table qualifier in global mode, or the
 * whole query in local mode. Each subquery is localized for every node through the global schema's
 * correspondence table, the nodes run it, and each answer is copied into a temporary table named
 * after its qualifier or subquery hash plus the thread id. The original query is then rewritten to
 * read those tables and run locally, and the tables are dropped afterwards. Per-query state in
 * subQueries, tempTables, tableList and RCS_Rel is cleared only when processSelectQuery finishes,
 * while inserts rotate across nodes through static counters shared by every instance.
 */
import Metadata.DatabaseMetadataObject;
import Metadata.DatabaseMetadataObjects;

import SQLParser.ConditionToken;
import SQLParser.DropQuery;
import SQLParser.FieldToken;
import SQLParser.FromClause;
import SQLParser.InsertIntoQuery;
import SQLParser.JoinClause;
import SQLParser.LimitClause;
import SQLParser.LoadQuery;
import SQLParser.LogicalClause;
import SQLParser.LogicalToken;
import SQLParser.OrderByToken;
import SQLParser.Records;
import SQLParser.SQLQuery;
import SQLParser.SelectClause;
import SQLParser.SelectClauseFormatException;
import SQLParser.SelectQuery;
import SQLParser.SelectToken;
import SQLParser.SubQuery;
import SQLParser.TableToken;
import SQLParser.UnionQuery;
import SQLParser.WhereClause;

import com.mongodb.client.FindIterable;

import exceptions.ForbiddenException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bson.Document;

/**
 * Optimizes the query by minimizing the number of servers accessed and push as
 * much processing to the local servers as possible
 */
public class QueryOptimizer {

    /**
     * Local database on which the temporary tables are created, filled and queried for the final
     * answer.
     */
    private Conn connection;
    /**
     * Target nodes for subqueries, inserts, updates and drops; in the INSERT ... SELECT path the
     * same index is used for this and for nodesMetadata.
     */
    private NodesConnector nodes = null;
    /**
     * Replaced with a fresh instance at the start of every public process...Request method.
     */
    private NodesExecution nodesExecution;
    /**
     * Filled by createSubQueries or decomposeLocalSelectQuery, then read again when the temporary
     * tables are dropped.
     */
    private ArrayList<SelectQuery> subQueries = new ArrayList<>(); //each subquery relates to one table
    /**
     * Keyed by the qualifier (alias, else table name) of the qualified select fields; each value
     * gathers the fields needed from that relation.
     */
    private HashMap<String, SelectClause> tempTables = new HashMap<>(); //hashmap of temporary relations for subqueries
    /**
     * Every TableToken met in the FROM clauses of the query and its nested subqueries;
     * createSubQueries uses it to map an alias back to the real table name.
     */
    private ArrayList<TableToken> tableList = new ArrayList<>();
    /**
     * Match percentages gathered while localizing, with a 0 added for each attribute lacking a
     * usable correspondence; printed as the confidence score after the final query.
     */
    private ArrayList<BigDecimal> RCS_Rel = new ArrayList<>();
    private static int currentNode = 0; // shared by every request, so inserts go node after node
    /**
     * Counts inserts outside multi mode; after each cfs.getRecordsPerBatch() of them, currentNode
     * moves on by one. Like currentNode, it is static and shared by all instances.
     */
    private static short insertCounter = 0;
    /**
     * Supplies the local-or-global query mode, the insert distribution method and the batch size.
     */
    private ConfigFileStructure cfs;
    DatabaseMetadataObjects nodesMetadata;
    /**
     * Appended to every temporary table name so that the tables of different requests keep
     * distinct names.
     */
    private long threadID = 0;
    private Logger logger;
    private FileHandler fh;
    /**
     * Creates, fills, hashes and drops the temporary tables that hold intermediate results.
     */
    private GlobalResults globalResults;
    
    public QueryOptimizer() {
    }

    /**
     * Wraps tempConn in a Conn, through which all temporary-table work and final queries run.
     */
    public QueryOptimizer(NodesConnector nodes, Connection tempConn, ConfigFileStructure cfs, DatabaseMetadataObjects nodesMetadata, ObjectOutputStream out, long tID, GlobalResults globalResults, Logger logger) {
        this.nodes = nodes;
        this.connection = new Conn(tempConn);
        this.cfs = cfs;
        this.nodesMetadata = nodesMetadata;
        this.threadID = tID;
        this.globalResults = globalResults;
        this.logger = logger;
    }

    /**
     * Returns the live map, so a caller sees and can change the state that decomposition builds.
     */
    public HashMap<String, SelectClause> getTempTables() {
        return tempTables;
    }

    public ArrayList<SelectQuery> getSubQueries() {
        return subQueries;
    }
    
    /**
     * Reparses the query text into the matching query object and dispatches on its type code: 6
     * goes to processSelectQuery, 101 to processUnionQuery, and any other code yields null.
     * processUnionQuery calls back in here for each branch.
     */
    public ResultSet processDMLQueryRequest(SQLQuery sqlQuery) throws Exception {
        this.nodesExecution = new NodesExecution();
        ResultSet resultSet;
        switch (sqlQuery.getQueryType()) {
            case 6: {
                SelectQuery sq = new SelectQuery(sqlQuery.toString());
                resultSet = processSelectQuery(sq);
                break;
            }
            case 101:
                resultSet = processUnionQuery(new UnionQuery(sqlQuery.toString()));
                break;

            default:
                resultSet = null;
        }
        return resultSet;
    }

    /**
     * Runs the query text unchanged on the local connection, with no decomposition and no node
     * access.
     */
    public ResultSet processMetadataQueryRequest(SQLQuery sqlQuery) throws Exception {
        this.nodesExecution = new NodesExecution();
        SelectQuery finalQuery = new SelectQuery(sqlQuery.toString());
        return nodesExecution.executeFinalQuery(this.connection, finalQuery, logger);
    }

    /**
     * Dispatches on the type code; any code not listed leaves the result at -1, and codes 1, 2, 4,
     * 5, 8 and 9 share one update path sent to every node connection.
     */
    public int processDDLQueryRequest(SQLQuery sqlQuery) throws ForbiddenException, Exception {
        this.nodesExecution = new NodesExecution();
        int result = -1;
        switch (sqlQuery.getQueryType()) {
            case 7:
                result = processInsertQuery(sqlQuery);
                break;
            case 100:
                result = processLoadQuery(sqlQuery);
                break;
            case 3:
                result = processDropQuery(sqlQuery);
                break;
            case 1:
            case 2:
            case 4:
            case 5:
            case 8:
            case 9:
                result = processUpdateQuery(sqlQuery);
                break;
        }
        return result;
    }

    /**
     * Runs a SELECT end to end: decompose, localize per node, execute on the nodes, copy each
     * answer into a temporary table, rewrite the query to read those tables, run it locally, and
     * finally drop the tables and reset the per-query state.
     */
    private ResultSet processSelectQuery(SelectQuery sq) throws Exception {

        // Local mode ships the query whole to each node; global mode splits it by table qualifier.
        boolean isGlobal = !this.cfs.isLocalQuery();
        ResultSet resultSet;
        try {
            // DISTINCT is removed before decomposition so the node subqueries built from this
            // clause keep duplicate rows; it is put back on the final query once all rows are
            // merged.
            boolean distinct = sq.getSelectClause().containsDistinct();
            sq.getSelectClause().setDistinct(false);
            ArrayList<ArrayList<LocalResultSet>> results;
            GlobalSchema globalSchema = new GlobalSchema(this.nodesMetadata);
            // The correspondence table, mapping global attributes to node-local ones, is read by
            // localizeOneSubQuery in global mode.
            globalSchema.initCorrespondenceTable(this.connection);
            if (isGlobal) {
                decomposeGlobalSelectQuery(sq, globalSchema);
                // Turns the tempTables map filled during decomposition into one single-relation
                // subquery per qualifier.
                createSubQueries();
            } else {
                decomposeLocalSelectQuery(sq);
            }

            // Yields one list per node in global schema order; each entry pairs the subquery text
            // with the query localized for that node.
            ArrayList<ArrayList<LocalResultSet>> localizedSubQueries = localizeSubQueries(subQueries, isGlobal, globalSchema);
            results = nodesExecution.executeSerialLocalSubQueries(nodes, localizedSubQueries, nodesMetadata, logger);

            // Returns null rather than a result set when execution produced no per-node lists at
            // all.
            if (results.isEmpty()) {
                return null;
            }

            for (ArrayList<LocalResultSet> resultsForOneNode : results) {
                for (LocalResultSet oneResult : resultsForOneNode) {
                    SQLQuery sqlq = oneResult.getSubQuery();
                    SelectQuery subQuery = new SelectQuery(sqlq.toString());
                    SelectClause subQuerySelectClause = subQuery.getSelectClause();
                    TableToken tempTable = (TableToken) subQuery.getFromClause().getTableList().get(0);
                    // Temporary name rule: table emp with alias e and threadID 42 gives e_42, the
                    // same table with no alias gives emp_42. changeTableNames later renames FROM
                    // entries by the same rule.
                    String tempTableName = tempTable.getName() + "_" + threadID;
                    if (!tempTable.getAlias().equals("")) {
                        tempTableName = tempTable.getAlias() + "_" + threadID;
                    }
                    // For a whole-query subquery the hash replaces the name taken from its first
                    // table.
                    if (subQuery.IS_SUBQUERY) {
                        tempTableName = globalResults.hashSubquery(subQuery) + "_" + threadID;
                    }
                    ArrayList<FieldToken> attributeList = new ArrayList<>();
                    int column = 1;
                    // Any result type other than 6 is read as a JDBC ResultSet; type 6 is read as
                    // a MongoDB FindIterable.
                    if (oneResult.getType() != 6) {
                        ResultSet result = oneResult.getJdbcResultSet();

                        // Column types are read by position, so the select clause order must match
                        // the column order of the node's result.
                        for (SelectToken attributeToken : subQuerySelectClause) {
                            FieldToken attribute = attributeToken.getFieldToken();
                            attribute.setFieldType(result.getMetaData().getColumnType(column++));
                            attributeList.add(attribute);
                        }

                        logger.log(Level.INFO, "Processing intermediary result");
                        // The table is created and filled on the local connection, and the JDBC
                        // result is closed once its rows are copied.
                        globalResults.createTemporaryTable(this.connection.getConnection(), tempTableName, attributeList);
                        globalResults.insertDataIntoDesignatedTable(this.connection.getConnection(), result, tempTableName, attributeList);
                        result.close();
                    } else {
                        // MongoDB documents bring no SQL column metadata, so every column is
                        // created as VARCHAR.
                        FindIterable<Document> result = oneResult.getMongoResultSet();

                        for (SelectToken attributeToken : subQuerySelectClause) {
                            FieldToken attribute = attributeToken.getFieldToken();
                            attribute.setFieldType(Types.VARCHAR);
                            attributeList.add(attribute);
                        }

                        globalResults.createTemporaryTable(this.connection.getConnection(), tempTableName, attributeList);
                        globalResults.insertDataIntoDesignatedTable(this.connection.getConnection(), result, tempTableName, attributeList);
                    }
                }
            }

            logger.log(Level.INFO, "Fetching final result");
            // sq already carries any changes from decomposeLocalSelectQuery, where the WHERE
            // clause is emptied and the FROM may be replaced by the subquery; the final query is
            // parsed from that text.
            SelectQuery finalQuery = new SelectQuery(sq.toString());
            // Aliased columns are first referred to by alias, then every table is swapped for its
            // temporary table, so the final query reads only local data.
            finalQuery = updateGlobalQuery(finalQuery);
            finalQuery.getSelectClause().setDistinct(distinct);
            finalQuery = changeTableNames(finalQuery);
            resultSet = nodesExecution.executeFinalQuery(this.connection, finalQuery, logger);
            // An empty list prints as 100, as in local mode, where no correspondence is looked up.
            if (RCS_Rel.isEmpty()) {
                System.out.println("Confidence Score = 100");
            } else {
                System.out.println("Confidence Score = " + RCS_Rel.toString());
            }
        } finally {
            // Drops one temporary table per subquery, with the name built by the same rules as at
            // creation; being in finally, this runs even when an earlier step threw.
            String name;
            for (Iterator<SelectQuery> it = subQueries.iterator(); it.hasNext();) {
                SelectQuery selectQuery = it.next();
                if (selectQuery.IS_SUBQUERY) {
                    name = globalResults.hashSubquery(selectQuery, threadID);
                } else {
                    TableToken tt = (TableToken) selectQuery.getFromClause().getTableToken(0);
                    if (tt.getAlias().equals("")) {
                        name = tt.getName() + "_" + threadID;
                    } else {
                        name = tt.getAlias() + "_" + threadID;
                    }
                }
                globalResults.dropTemporaryTable(this.connection.getConnection(), name);
            }

            // The next query on this optimizer, such as the next branch of a UNION, starts afresh
            this.subQueries = new ArrayList<SelectQuery>();
            this.tempTables = new HashMap<>();
            this.tableList = new ArrayList<>();
            this.RCS_Rel = new ArrayList<>();
        }
        return resultSet;
    }

    /**
     * Builds one SELECT per tempTables entry, so each node subquery reads a single relation and
     * only the fields the global query needs from it.
     */
    private void createSubQueries() throws Exception {
        for (Map.Entry<String, SelectClause> e : this.tempTables.entrySet()) {
            String tableName = e.getKey();

            // search for table object representing this relation
            TableToken tt = new TableToken(tableName);
            for (TableToken t : this.tableList) {
                // Example: key e with a tableList entry emp aliased e gives FROM emp e; a key with
                // no matching alias stays a table of that name.
                if (t.getAlias().equalsIgnoreCase(tableName)) {
                    tt.setAlias(tableName);
                    tt.setName(t.getName());
                }
            }

            // Only the select and FROM clauses are set; the global query keeps its WHERE
            // conditions and applies them in the final query over the temporary tables.
            SelectQuery tempsq = new SelectQuery();
            tempsq.setSelectClause(e.getValue());
            tempsq.setFromClause(new FromClause(tt));
            this.subQueries.add(tempsq);
        }
    }

    /**
     * Runs each UNION branch as its own query, stores its rows in a local table UQ_1, UQ_2, ...,
     * then unions those tables locally and drops them.
     */
    private ResultSet processUnionQuery(UnionQuery unionQuery) throws Exception {
        String finalQuery = "";
        ResultSet finalResultSet = null;
        ResultSetMetaData metadata = null;
        String orderBy = "";
        // The ORDER BY of the union as a whole is appended once, after the last branch.
        if (unionQuery.getOrderByClause() != null) {
            orderBy = unionQuery.getOrderByClause().toString();
        }

        int counter = 1;
        try {
            while (unionQuery != null) {
                String unionType = "";
                // The operator linking this branch to the next follows this branch's table; the
                // last branch has none.
                if (unionQuery.hasNext()) {
                    unionType = unionQuery.getOperator().toString();
                }

                String tempTableName = "UQ_" + counter;
                SelectQuery currentSelectQuery = unionQuery.getLeft();
                // Each branch goes through processDMLQueryRequest, so it gets its own
                // decomposition, node execution and temporary-table cleanup.
                ResultSet queryReply = processDMLQueryRequest(currentSelectQuery);
                globalResults.transferDataToTemporaryTable(metadata, queryReply, this.connection.getConnection(), tempTableName);

                unionQuery = unionQuery.getRight();
                // Example with two branches and UNION: the text becomes SELECT * FROM UQ_1 UNION
                // SELECT * FROM UQ_2 followed by the ORDER BY text.
                finalQuery += "SELECT * FROM " + tempTableName + " " + unionType + " ";

                counter++;
            }
            finalQuery += orderBy;
            finalResultSet = nodesExecution.executeFinalQuery(this.connection, new SQLQuery(finalQuery), logger);
        } catch (Exception e) {
            System.err.println("Error processing UnionQuery: " + e.toString());
            throw e;
        } finally {
            // counter ends one past the last branch whose table was filled, so UQ_1 up to
            // UQ_(counter-1) are dropped whether or not the final query succeeded.
            for (int index = 1; index < counter; index++) {
                globalResults.dropTemporaryTable(this.connection.getConnection(), "UQ_" + index);
            }
        }
        return finalResultSet;
    }

    /**
     * Turns each data line of the file into one INSERT and sums the counts that processInsertQuery
     * returns.
     */
    private int processLoadQuery(SQLQuery sqlQuery) throws Exception {
        int value = 0;
        LoadQuery ld = new LoadQuery(sqlQuery.toString());
        String fileName = ld.getFileName();
        String tableName = ld.getTableName();

        File file = new File(fileName);
        try (FileReader fr = new FileReader(file); BufferedReader bfr = new BufferedReader(fr)) {
            SQLQuery q;
            // The first line holds the column list, reused for every following line.
            String fieldlist = bfr.readLine();

            String line = bfr.readLine();
            while (line != null) {
                String query = "INSERT INTO " + tableName + "(" + fieldlist + ") VALUES (" + line + ")";
                if (!ld.getDelimiter().equals("")) {
                    query = query.replaceAll(ld.getDelimiter(), ",");
                }

                // process this query
                q = new SQLQuery(query);
                // Each row passes through the node rotation in processInsertQuery, so a file's
                // rows can spread over several nodes.
                value = value + processInsertQuery(q);
                // read the next line
                line = bfr.readLine();

            }

        } catch (Exception e) {
            System.out.println("Error processing file");
            // The message is printed and the exception rethrown, so rows inserted before the
            // failure stay inserted.
            throw e;
        }

        return value;
    }

    /**
     * Sends one INSERT to a node chosen by round robin, or hands it to execute_Insert with -1 in
     * multi mode; an INSERT ... SELECT is answered first and its rows written to one node.
     */
    private int processInsertQuery(SQLQuery sqlQuery) throws Exception {
        int value = -1;
        // Example: with 3 nodes and currentNode 4 the row goes to node 1.
        int nodeToInsert = currentNode % nodes.getNodeCount();
        if (cfs.getDistributionMethod().equalsIgnoreCase("multi")) {
            nodeToInsert = -1;
        }

        InsertIntoQuery query = new InsertIntoQuery(sqlQuery.toString());

        // The SELECT part is answered by the whole distributed pipeline before any row is written.
        if (query.SELECT_FLAG) {
            ResultSet rs = processSelectQuery(query.getSelectQuery());
            // Writes to the first node whose metadata lists the target table; if none does, value
            // stays -1.
            for (int i = 0; i < nodes.size(); i++) {
                String tableName = query.getInsertIntoClause().getTableName();
                Records r = nodesMetadata.get(i).getTablesRecords(null, null, tableName, null);
                if (!r.isEmpty()) {
                    ArrayList<FieldToken> attributeList = new ArrayList<>();
                    int column = 1;
                    // Each target column takes its type from the result column at the same
                    // position, so the insert column list and the select list must line up.
                    for (String attributeName : query.getInsertIntoClause()) {
                        FieldToken attribute = new FieldToken(attributeName);
                        attribute.setFieldType(rs.getMetaData().getColumnType(column++));
                        attributeList.add(attribute);
                    }

                    value = globalResults.insertDataIntoDesignatedTable(this.nodes.get(i).getConnection(), rs, query.getInsertIntoClause().getTableName(), attributeList);
                    break;
                }
            }
            rs.close();
        } else {
            value = nodesExecution.execute_Insert(nodes.getConnections(), sqlQuery, nodeToInsert, nodesMetadata, logger);
        }

        // Rotation example with 3 nodes and batch size 2: inserts one and two go to node 0, after
        // the second the counter reaches 2 and currentNode becomes 1, so insert three goes to node
        // 1.
        if (!cfs.getDistributionMethod().equalsIgnoreCase("multi")) {
            int recordsForThisNode = cfs.getRecordsPerBatch();
            insertCounter++;
            if (insertCounter % recordsForThisNode == 0) {
                currentNode++;
                currentNode %= nodes.getNodeCount();
            }
        }

        return value;
    }

    /**
     * The statement text is passed to execute_Update together with every node connection and the
     * node metadata.
     */
    private int processUpdateQuery(SQLQuery sqlQuery) throws Exception {
        return nodesExecution.execute_Update(nodes.getConnections(), sqlQuery, nodesMetadata, logger);
    }

    /**
     * Renames the dropped table per node through the global schema, then runs one drop statement
     * per node.
     */
    private int processDropQuery(SQLQuery sqlQuery) throws Exception {
        DropQuery dq = new DropQuery(sqlQuery.toString());
        GlobalSchema globalSchema = new GlobalSchema(this.nodesMetadata);
        globalSchema.initCorrespondenceTable(connection);
        ArrayList<LocalResultSet> lrs = localizeDropQuery(dq, globalSchema);
        return nodesExecution.executeLocalUpdate(nodes.getConnections(), lrs, nodesMetadata, logger);
    }

    /**
     * Rewrites a query so that each plain column carrying a distinct alias is referred to by that
     * alias in the select, ORDER BY and GROUP BY clauses.
     */
    public SelectQuery updateGlobalQuery(SelectQuery query) throws Exception {
        SelectClause sc = new SelectClause();

        for (SelectToken i : query.getSelectClause()) {
            // Only type 1 tokens whose alias differs from the field name are rewritten; all others
            // pass through unchanged.
            if ((i.getType() == 1) && !i.getAlias().equals(i.getFieldName())) {
                // replacing alias if there is an alias
                // check in order by clause
                for (OrderByToken ost : query.getOrderByClause()) {
                    // Example: SELECT e.salary AS pay ... ORDER BY salary becomes SELECT e.pay ...
                    // ORDER BY pay. ORDER BY is matched ignoring case, GROUP BY with exact case.
                    if (ost.getFieldToken().getFieldName().equalsIgnoreCase(i.getFieldName())) {
                        FieldToken ft = ost.getFieldToken();
                        ft.setFieldName(i.getAlias());
                        ost.setFieldToken(ft);
                    }
                }

                // check in group by clause
                for (FieldToken ft : query.getGroupByClause()) {
                    if (ft.getFieldName().equals(i.getFieldName())) {
                        ft.setFieldName(i.getAlias());
                    }
                }

                // replace select column and alias
                FieldToken temp = new FieldToken(i.getAlias());
                // The new token keeps the original table qualifier, so it still names the same
                // relation.
                temp.setTableName(i.getFieldToken().getTableName());
                SelectToken st = new SelectToken(temp);
                sc.add(st);
            } else {
                sc.add(i);
            }
        }

        query.setSelectClause(sc);
        return query;
    }

    /**
     * Qualifies each unqualified select field with a FROM table that node index node knows; if any
     * field cannot be placed, the whole check restarts on the next node, and the method throws
     * once every node is tried.
     */
    private SelectQuery validateSelectFields(SelectQuery query, GlobalSchema globalSchema, int node) throws Exception {
        boolean distinct = query.getSelectClause().containsDistinct();
        SelectClause sc = new SelectClause();
        FromClause fc = query.getFromClause();

        for (SelectToken i : query.getSelectClause()) {
            // Already qualified fields are kept as they are.
            if (i.getFieldToken().getTableName().equals("")) {
                boolean added = false;
                //attribute does not have a table assigned so must search through included tables
                DatabaseMetadataObject j = nodesMetadata.get(node);
                for (Object o : fc.getTableList()) {
                    // With a subquery in FROM the field stays unqualified, since its columns come
                    // from that subquery.
                    if (o instanceof SubQuery) { // if query is from a subquery, select statement cannot be decomposed
                        sc.addUnique(i);
                        added = true;
                        continue;
                    }

                    TableToken k = (TableToken) o;
                    // A table listed for this node's URL in the global schema claims the field
                    // without a column check; any other table must show the column in the node's
                    // metadata.
                    CorrespondenceKeyTable keytable = new CorrespondenceKeyTable(k.getName(), j.getURL());
                    if (globalSchema.getTableList().containsKey(keytable)) {
                        if (!added) {
                            String alias;
                            if (k.getAlias().equals("")) {
                                alias = k.getName();
                            } else {
                                alias = k.getAlias();
                            }
                            // Example: field name over FROM emp e becomes e.name, keeping any
                            // alias the field had. The first matching table wins because added
                            // stops later matches.
                            String fieldName = alias + "." + i.getFieldName();
                            sc.addUnique(new SelectToken(fieldName, i.getAlias()));
                            added = true;
                        }
                    } else {
                        Records columns = j.getColumnsRecords(null, null, k.getName(), i.getFieldName());
                        if (!columns.isEmpty()) {
                            if (!added) {
                                String alias;
                                if (k.getAlias().equals("")) {
                                    alias = k.getName();
                                } else {
                                    alias = k.getAlias();
                                }
                                String fieldName = alias + "." + i.getFieldName();
                                sc.addUnique(new SelectToken(fieldName, i.getAlias()));
                                added = true;
                            }
                        }
                    }
                }
                // The retry restarts from the original select clause, so fields placed on this
                // node are placed again on the next.
                if (!added) {
                    node++;
                    if (node < nodesMetadata.size()) {
                        return validateSelectFields(query, globalSchema, node);
                    }
                    throw (new Exception("Could not find column " + i.getFieldName() + " in any included table "));
                }
            } else {
                sc.addUnique(i);
            }
        }

        // An empty result also moves on to the next node before failing.
        if (sc.isEmpty()) {
            node++;
            if (node < nodesMetadata.size()) {
                return validateSelectFields(query, globalSchema, node);
            }
            throw (new Exception("Could not validate any select fields"));
        }

        sc.setDistinct(distinct);
        query.setSelectClause(sc);
        return query;
    }

    /**
     * Collects every column the nodes must return: plain select columns, column arguments of other
     * select tokens, some WHERE fields and both sides of each join ON condition.
     */
    private SelectClause extractSelectFields(SelectClause sc, FromClause fc, WhereClause wc) throws Exception {
        SelectClause tempsc = new SelectClause();

        for (SelectToken i : sc) {
            // Non-plain tokens contribute their parameters; a * argument turns the whole list into
            // SELECT *, and the literal null is skipped.
            if (i.getType() != 1) {
                ArrayList<String> fields = i.getParameters();
                for (String j : fields) {
                    if (!j.equalsIgnoreCase("null")) {
                        if (j.equalsIgnoreCase("*")) {
                            return new SelectClause("Select *");
                        }
                        try {
                            FieldToken ft = new FieldToken(j);
                            SelectToken st = new SelectToken(ft.toString());
                            tempsc.addUnique(st);
                        } catch (Exception e) {
                            //does not qualify as column name, most likely from subquery
                        }
                    }
                }
            } else {
                tempsc.addUnique(i);
            }
        }

        // Only WHERE fields with a non-empty alias are added here.
        for (FieldToken i : wc.getFields()) {
            if (!i.getAlias().equals("")) {
                tempsc.addUnique(i);
            }
        }

        // Walks the whole join chain, the first ON clause and then each right-hand join, adding
        // both operands of every condition.
        if (fc.containsJoinClause) {
            JoinClause jc = fc.getJoinClause();
            if (jc.getOnClause() != null) {
                for (Object o : jc.getOnClause()) {
                    if (o instanceof ConditionToken) {
                        ConditionToken ct = (ConditionToken) o;
                        FieldToken ft = new FieldToken(ct.getLeft().toString());
                        tempsc.addUnique(ft);
                        ft = new FieldToken(ct.getRight().toString());
                        tempsc.addUnique(ft);
                    }
                }
            }

            while (jc.getRight() != null) {
                jc = jc.getRight();
                if (jc.getOnClause() != null) {
                    for (Object o : jc.getOnClause()) {
                        if (o instanceof ConditionToken) {
                            ConditionToken ct = (ConditionToken) o;
                            FieldToken ft = new FieldToken(ct.getLeft().toString());
                            tempsc.addUnique(ft);
                            ft = new FieldToken(ct.getRight().toString());
                            tempsc.addUnique(ft);
                        }
                    }
                }
            }
        }

        // An empty list means nothing could be sent to the nodes, so this fails at once.
        if (tempsc.isEmpty()) {
            throw (new Exception("Fields could not be extracted"));
        }

        return tempsc;
    }

    /**
     * Replaces each plain * select token with every column of every FROM table, qualified by alias
     * or table name, taken from the metadata of node index node; an empty outcome moves on to the
     * next node.
     */
    private SelectQuery expandSelectStar(SelectQuery query, int node) throws Exception {
        boolean distinct = query.getSelectClause().containsDistinct();
        SelectClause sc = new SelectClause();
        FromClause fc = query.getFromClause();

        for (SelectToken i : query.getSelectClause()) {
            // Any token other than a plain * is copied unchanged.
            if (i.getType() == 1 & i.getFieldName().equals("*")) {
                SelectClause temp = new SelectClause();
                DatabaseMetadataObject j = nodesMetadata.get(node);

                for (Object o : fc.getTableList()) // if query is from a subquery, select * will not be decomposed
                {
                    // A subquery in FROM keeps the * and stops the scan of further tables.
                    if (o instanceof SubQuery) {
                        sc.add(i);
                        break;
                    }

                    TableToken k = (TableToken) o;
                    Records columns = j.getColumnsRecords(null, null, k.getName(), null);
                    for (SQLParser.Record r : columns) {
                        String alias;
                        if (k.getAlias().equals("")) {
                            alias = k.getName();
                        } else {
                            alias = k.getAlias();
                        }
                        // Entry 3 of each column record is taken as the column name; example:
                        // table emp aliased e with columns id and name gives e.id and e.name.
                        String fieldName = alias + "." + r.get(3);
                        SelectToken st = new SelectToken(fieldName);
                        temp.addUnique(st);
                    }
                }
                for (SelectToken st : temp) {
                    sc.addUnique(st);
                }
            } else {
                sc.addUnique(i);
            }
        }

        if (sc.isEmpty()) {
            node++;
            if (node < nodesMetadata.size()) {
                return expandSelectStar(query, node); //if a node could not be expanded, try the next one
            } else {
                throw (new Exception("Select * could not be expanded (no valid fields found)"));
            }
        }

        sc.setDistinct(distinct);
        query.setSelectClause(sc);
        return query;
    }

    /**
     * Builds the subquery sent to the local nodes. A query without a join or
     * subquery is sent as is; otherwise the whole query is sent as a subquery
     * and the global query reads from its temporary relation.
     *
     * @param globalQuery the global query that will be decomposed
     */
    public void decomposeLocalSelectQuery(SelectQuery globalQuery) throws Exception {
        // Decomposition works on a reparsed copy; only the WHERE and FROM of globalQuery are
        // changed below.
        SelectQuery globalTempQuery = new SelectQuery(globalQuery.toString());
        SelectClause globalSelectClause = globalTempQuery.getSelectClause();
        FromClause globalFromClause = globalTempQuery.getFromClause();
        WhereClause globalWhereClause = globalTempQuery.getWhereClause();
        LimitClause globalLimitClause = globalTempQuery.getLimitClause();

        /* case 1: query doesnt have a subquery nor consists of a join operation -- send query to node as is */
        if (!globalQuery.HAS_SUBQUERY && !globalTempQuery.getFromClause().containsJoinClause) {
            SelectQuery subQuery = new SelectQuery();
            subQuery.setSelectClause(globalSelectClause);
            subQuery.setFromClause(globalFromClause);
            subQuery.setWhereClause(globalWhereClause);
            subQuery.setLimitClause(globalLimitClause);
            subQuery.setQueryType(6);
            this.subQueries.add(subQuery);
            // Filtering now happens on the node, so the WHERE clause is removed from the global
            // query.
            globalQuery.setWhereClause(new WhereClause());
        } /* case 2: query has a subquery OR has a join clause */
        else {
            SelectQuery sq = new SelectQuery();
            sq.setFromClause(globalFromClause);
            sq.setWhereClause(globalWhereClause);
            sq.setLimitClause(globalLimitClause);
            sq.setSelectClause(globalSelectClause);
            sq.setQueryType(6);
            // the query is sent to the local node as a whole
            sq.IS_SUBQUERY = true;
            this.subQueries.add(sq);
            globalQuery.setWhereClause(new WhereClause());
            // The global query now reads from the subquery, which changeTableNames later points at
            // its temporary table.
            FromClause tempFC = new FromClause();
            tempFC.addTable(sq);
            globalQuery.setFromClause(tempFC);
        }
    }

    /**
     * Splits a global SELECT into per-relation field lists in tempTables and records its tables in
     * tableList, recursing into subqueries in FROM and WHERE so all of them feed the same two
     * collections.
     */
    public void decomposeGlobalSelectQuery(SelectQuery globalQuery, GlobalSchema globalSchema) throws Exception {
        SelectQuery globalTempQuery = new SelectQuery(globalQuery.toString());
        SelectClause globalSelectClause = globalTempQuery.getSelectClause();
        FromClause globalFromClause = globalTempQuery.getFromClause();
        WhereClause globalWhereClause = globalTempQuery.getWhereClause();

        //get list of all attributes (from select, where, and on clauses) and then break them up into temp relations based on which table they are from
        boolean distinct = globalSelectClause.containsDistinct();
        // Extraction, * expansion and qualification leave every needed field in table.field form,
        // which the grouping loop below relies on.
        SelectClause tempsc = extractSelectFields(globalSelectClause, globalFromClause, globalWhereClause);
        tempsc.setDistinct(distinct);
        globalTempQuery.setSelectClause(tempsc);
        globalTempQuery = expandSelectStar(globalTempQuery, 0);
        globalTempQuery = validateSelectFields(globalTempQuery, globalSchema, 0);
        globalSelectClause = globalTempQuery.getSelectClause();

        // Example: e.name, e.id and d.title give tempTables e with name and id, and d with title.
        // Unqualified fields are skipped.
        for (SelectToken st : globalSelectClause) {
            String tableName = st.getFieldToken().getTableName();
            if (!tableName.equals("")) {
                SelectClause sc = tempTables.get(tableName);
                if (sc == null) {
                    sc = new SelectClause();
                }
                sc.addUnique(st);
                tempTables.put(tableName, sc);
            }
        }

        // A FROM subquery is decomposed on its own; only plain tables go into tableList.
        for (Object o : globalFromClause.getTableList()) {
            if (o instanceof SubQuery) { // if table is a subquery, must decompose that subquery
                SelectQuery subsq = ((SubQuery) o).getSelectQuery();
                decomposeGlobalSelectQuery(subsq, globalSchema);
                continue;
            }
            this.tableList.add((TableToken) o);
        }

        // Walks the WHERE chain and decomposes each condition whose left side holds a subquery.
        if (globalWhereClause.hasSubquery()) // if where clause contains a subquery, it needs to be decomposed
        {
            LogicalClause temp = globalWhereClause.getLogicalClause();
            do {
                if (temp.getLeft().hasSubquery()) {
                    SelectQuery subsq = temp.getLeft().getSubquery();
                    decomposeGlobalSelectQuery(subsq, globalSchema);
                }
                temp = temp.getRight();
            } while (temp != null);
        }
    }

    /**
     * Builds one list of node queries per node in the global schema. In local mode every subquery
     * is sent unchanged to every node; in global mode a subquery that cannot be localized for a
     * node is left out of that node's list.
     */
    public ArrayList<ArrayList<LocalResultSet>> localizeSubQueries(ArrayList<SelectQuery> unlocalizedSubQueries, boolean isGlobal, GlobalSchema globalSchema) throws SQLException, SelectClauseFormatException, Exception {
        ArrayList<ArrayList<LocalResultSet>> localizedSubQueries = new ArrayList<>();
        for (int i = 0; i < globalSchema.size(); i++) {
            ArrayList<LocalResultSet> localizedSubQueriesForOneNode = new ArrayList<>();
            for (SelectQuery gsq : unlocalizedSubQueries) {
                if (!isGlobal) {
                    LocalResultSet lrs = new LocalResultSet();
                    lrs.setSubQuery(new SQLQuery(gsq));
                    lrs.setLocalQuery(new SQLQuery(gsq));
                    localizedSubQueriesForOneNode.add(lrs);
                    continue;
                }
                LocalResultSet oneLocalizedSubQueryForOneNode = localizeOneSubQuery(gsq, globalSchema.get(i), globalSchema);
                if (oneLocalizedSubQueryForOneNode.getLocalQuery() != null) {
                    localizedSubQueriesForOneNode.add(oneLocalizedSubQueryForOneNode);
                }
            }
            localizedSubQueries.add(localizedSubQueriesForOneNode);
        }
        return localizedSubQueries;
    }

    /**
     * Rewrites one single-relation subquery for one node. If the relation has no correspondence
     * entry for the node and the node has a table of that name, the query goes as is; otherwise
     * each field is mapped to its local table and column. The local query stays null when nothing
     * maps.
     */
    private LocalResultSet localizeOneSubQuery(SelectQuery subQuery, DatabaseMetadataObject targetNodeMetadata, GlobalSchema globalSchema) throws SelectClauseFormatException, Exception {
        SelectClause selectClause = subQuery.getSelectClause();
        SelectClause localizedSelectClause = new SelectClause();
        TableToken relationName = new TableToken();
        LocalResultSet lrs = new LocalResultSet();

        /* List attributes in the subquery are expressed by relation name, not alias */
        TableToken subQueryRelation = (TableToken) subQuery.getFromClause().getTableToken(0);
        // WHERE fields of this relation, matched by table name, are appended to the subquery's own
        // select clause, so the change also shows in subQuery.
        ArrayList<FieldToken> whereAttributes = subQuery.getWhereClause().getFields();
        for (FieldToken attribute : whereAttributes) {
            if (attribute.getTableName().equalsIgnoreCase(subQueryRelation.getName())) {
                selectClause.addUnique(attribute);
            }
        }
        // this section works only for sub-queries that consist of a single relation
        CorrespondenceKeyTable keyTable = new CorrespondenceKeyTable(subQueryRelation.getName(), targetNodeMetadata.getURL());
        // Without a correspondence entry for this node, the node must hold a table of the same
        // name, and the original FROM and WHERE are sent with it.
        if (!globalSchema.getTableList().containsKey(keyTable)) {
            Records tables = targetNodeMetadata.getTablesRecords(null, null, subQueryRelation.getName(), null);
            if (tables.size() > 0) {
                localizedSelectClause = selectClause;
                SelectQuery oneLocalizedSubQuery = new SelectQuery();
                oneLocalizedSubQuery.setSelectClause(localizedSelectClause);
                oneLocalizedSubQuery.setFromClause(subQuery.getFromClause());
                oneLocalizedSubQuery.setWhereClause(subQuery.getWhereClause());
                lrs.setSubQuery(new SQLQuery(subQuery));
                lrs.setLocalQuery(new SQLQuery(oneLocalizedSubQuery));
            }
        } else {
            // Each field is looked up by attribute and node URL; a hit whose local relation exists
            // on the node yields the local table and column, keeps the alias and records the match
            // percentage.
            HashMap<CorrespondenceKey, CorrespondenceValue> correspondenceTable = globalSchema.getCorrespondenceTable();

            /* List attributes in the subquery should be expressed by relation name, not alias */
            for (SelectToken selectToken : selectClause) {
                FieldToken desiredAttribute = selectToken.getFieldToken();
                CorrespondenceKey key = new CorrespondenceKey(desiredAttribute, targetNodeMetadata.getURL());
                FieldToken modifiedAttribute = new FieldToken(desiredAttribute.getTableName(), desiredAttribute.getFieldName(), desiredAttribute.getAlias());
                System.out.println(key);
                if (correspondenceTable.containsKey(key)) {
                    CorrespondenceValue value = correspondenceTable.get(key);
                    String subQueryTable = value.getRelation().getName();
                    Records tables = targetNodeMetadata.getTablesRecords(null, null, subQueryTable, null);
                    if (tables.size() > 0) {
                        modifiedAttribute.setTableName(value.getAttribute().getTableName());
                        modifiedAttribute.setFieldName(value.getAttribute().getFieldName());
                        modifiedAttribute.setAlias(desiredAttribute.getAlias());
                        relationName = new TableToken(value.getAttribute().getTableName());
                        localizedSelectClause.add(new SelectToken(modifiedAttribute));
                        RCS_Rel.add(value.getMatchPct());
                    }
                } else {
                    // An unmapped field adds a 0 to RCS_Rel.
                    RCS_Rel.add(new BigDecimal(0));
                }
            }
            // The localized query reads from the relation of the last mapped field and has no
            // WHERE clause.
            if (localizedSelectClause.size() > 0) {
                SelectQuery oneLocalizedSubQuery = new SelectQuery();
                FromClause localizedFromClause = new FromClause();
                localizedFromClause.addTable(relationName);
                oneLocalizedSubQuery.setSelectClause(localizedSelectClause);
                oneLocalizedSubQuery.setFromClause(localizedFromClause);
                lrs.setSubQuery(new SQLQuery(subQuery));
                lrs.setLocalQuery(new SQLQuery(oneLocalizedSubQuery));
            }
        }
        return lrs;
    }

    /**
     * Builds one drop statement per node in the global schema, in the same order.
     */
    public ArrayList<LocalResultSet> localizeDropQuery(DropQuery dq, GlobalSchema globalSchema) throws SelectClauseFormatException, SQLException, Exception {
        ArrayList<LocalResultSet> lrs = new ArrayList<>();
        for (int i = 0; i < globalSchema.size(); i++) {
            LocalResultSet lr = localizeOneDropQuery(dq, globalSchema.get(i), globalSchema);
            lrs.add(lr);
        }
        return lrs;
    }

    public LocalResultSet localizeOneDropQuery(DropQuery dq, DatabaseMetadataObject targetNodeMetadata, GlobalSchema globalSchema) throws SelectClauseFormatException, SQLException, Exception {
        String tablename = dq.getName();
        LocalResultSet lrs = new LocalResultSet();
        //if the drop query contains a global table name and there is a corresponding table at a node, replace with the local, otherwise, send as is

        HashMap<CorrespondenceKeyTable, String> tables = globalSchema.getTableList();
        CorrespondenceKeyTable ckt = new CorrespondenceKeyTable(tablename, targetNodeMetadata.getURL());
        // A table known to the global schema at this node is dropped by its local name; otherwise
        // the name is sent as given.
        if (tables.containsKey(ckt)) {
            String newName = tables.get(ckt);
            dq.setName(newName);
            SQLQuery newq = new SQLQuery(dq.toString());
            dq.setName(tablename); // the next node starts from the global name again
            lrs.setLocalQuery(newq);
        } else {
            SQLQuery newq = new SQLQuery(dq.toString());
            lrs.setLocalQuery(newq);
        }
        return lrs;
    }

    /**
     * Gives each node either every unlocalized subquery or none, as selectedNodes says;
     * selectedNodes needs an entry for each node index.
     */
    public ArrayList<ArrayList> bypassLocalizeSubQueries(ArrayList<SelectQuery> unlocalizedSubQueries, ArrayList<Boolean> selectedNodes, boolean isGlobal) {

        ArrayList<ArrayList> sqs = new ArrayList<>();
        for (int i = 0; i < nodes.size(); i++) {
            ArrayList<SelectQuery> subQuery;
            if (selectedNodes.get(i)) {
                subQuery = new ArrayList<>();
                subQuery.addAll(unlocalizedSubQueries);
            } else {
                subQuery = new ArrayList<>();
            }
            sqs.add(subQuery);
        }

        return sqs;
    }

    /**
     * Walks the chain of WHERE conditions and rewrites their field operands to this node's names,
     * keeping only conditions whose localized fields stay on the subquery's relation.
     */
    private WhereClause localizeWhereClause(SelectQuery subQuery, DatabaseMetadataObject targetNodeMetadata, HashMap<CorrespondenceKey, CorrespondenceValue> correspondenceTable) {

        WhereClause globalWhereClause = subQuery.getWhereClause();
        WhereClause localizedWhereClause = new WhereClause();

        FromClause globalFromClause = subQuery.getFromClause();
        TableToken relation = (TableToken) globalFromClause.getTableToken(0);
        String relationName = relation.getName();

        LogicalClause globalPredicates = globalWhereClause.getLogicalClause();
        boolean firstPredicate = true;
        boolean validPredicate = true;
        while (globalPredicates != null) {
            LogicalToken logicalOperator = globalPredicates.getOperator();
            ConditionToken globalPredicate = globalPredicates.getLeft();
            // The chain is advanced before localizing, so every condition is visited exactly once.
            globalPredicates = globalPredicates.getRight();

            /* localize left term */
            Object localizedLeft;
            // When the attribute lookup throws AttributeNotFoundException, the original operand is
            // kept.
            try {
                FieldToken left = (FieldToken) globalPredicate.getLeft();
                FieldToken ll = localizeAttribute(left, targetNodeMetadata, correspondenceTable);
                ll.setAlias("");
                localizedLeft = ll;
                if (!(ll.getTableName().equalsIgnoreCase(relationName))) {
                    validPredicate = false;
                }
            } catch (AttributeNotFoundException e) {
                localizedLeft = globalPredicate.getLeft();
            }

            /* localize right term */
            String op = globalPredicate.getOperator();
            Object localizedRight;
            try {
                FieldToken right = (FieldToken) globalPredicate.getRight();
                FieldToken lr = localizeAttribute(right, targetNodeMetadata, correspondenceTable);
                lr.setAlias("");
                localizedRight = lr;
                if (!(lr.getTableName().equalsIgnoreCase(relationName))) {
                    validPredicate = false;
                }
            } catch (AttributeNotFoundException e) {
                localizedRight = globalPredicate.getRight();
            }

            /* create new localized condition */
            ConditionToken localizedPredicate = new ConditionToken();
            // If the localized operands cannot form a condition, the original condition is used.
            try {
                localizedPredicate.setLeft(localizedLeft);
                localizedPredicate.setOperator(op);
                localizedPredicate.setRight(localizedRight);
            } catch (Exception e) {
                localizedPredicate = globalPredicate;
            }

            if (validPredicate) {
                if (firstPredicate) {
                    try {
                        localizedWhereClause.addFirst(localizedPredicate);
                        System.out.println("localizedWhereClause=" + localizedWhereClause.toString());
                    } catch (Exception e) {
                        localizedWhereClause.add(logicalOperator, localizedWhereClause.getLogicalClause());
                    }
                    firstPredicate = false;
                } else {
                    localizedWhereClause.add(logicalOperator, localizedWhereClause.getLogicalClause());
                }
            }

        }

        return localizedWhereClause;
    }

    /**
     * Maps one global attribute to this node's table and column through the correspondence table
     * and records the match percentage; a mapping whose relation is not on the node adds 0 and
     * throws AttributeNotFoundException, and an unmapped attribute returns a FieldToken with
     * nothing set.
     */
    private FieldToken localizeAttribute(FieldToken globalAttribute, DatabaseMetadataObject targetNodeMetadata, HashMap<CorrespondenceKey, CorrespondenceValue> correspondenceTable) throws AttributeNotFoundException {
        CorrespondenceKey key = new CorrespondenceKey(globalAttribute, targetNodeMetadata.getURL());
        FieldToken localizedAttribute = new FieldToken();
        if (correspondenceTable.containsKey(key)) {
            CorrespondenceValue value = correspondenceTable.get(key);
            String corrTable = value.getRelation().getName();
            Records tables = targetNodeMetadata.getTablesRecords(null, null, corrTable, null);
            try {
                if (tables.size() > 0) {
                    localizedAttribute.setTableName(value.getAttribute().getTableName());
                    localizedAttribute.setFieldName(value.getAttribute().getFieldName());
                    localizedAttribute.setAlias(globalAttribute.getAlias());
                    RCS_Rel.add(value.getMatchPct());
                } else {
                    RCS_Rel.add(new BigDecimal(0));
                    throw new AttributeNotFoundException("Attribute not found: " + globalAttribute.toString());
                }
            } catch (SelectClauseFormatException e) {
                RCS_Rel.add(new BigDecimal(0));
                throw new AttributeNotFoundException("Attribute not found: " + globalAttribute.toString());
            }
        }
        return localizedAttribute;
    }

    /**
     * Points the FROM clauses of a query, and of subqueries in its FROM and WHERE, at the
     * temporary tables holding the node answers.
     */
    private SelectQuery changeTableNames(SelectQuery sq) throws Exception {
        FromClause oldFC = sq.getFromClause();
        FromClause newFC = new FromClause();
        // A FROM with a subquery keeps its own clause, and each subquery on the left of a join
        // link is renamed recursively.
        if (oldFC.hasSubquery()) {
            JoinClause temp = oldFC.getJoinClause();
            do {
                if (temp.getLeft() instanceof SubQuery) {
                    SubQuery oldsq = (SubQuery) temp.getLeft();
                    SelectQuery newsq = changeTableNames(oldsq.getSelectQuery());
                    temp.setLeft(newsq);
                }
                temp = temp.getRight();
            } while (temp != null);
            for (Object o : oldFC.getTableList()) {
                if (o instanceof SubQuery) {
                    SubQuery oldSQ = (SubQuery) o;
                    SelectQuery newSQ = changeTableNames(oldSQ.getSelectQuery());
                    o = newSQ;
                }
            }
        } else {
            newFC = changeTableNames(oldFC);
            sq.setFromClause(newFC);
        }

        // Subqueries sit on the right of WHERE conditions; the first condition and each following
        // one in the chain are checked.
        LogicalClause oldLC = sq.getWhereClause().getLogicalClause();
        if (oldLC != null) {
            if (oldLC.hasSubquery()) {
                LogicalClause temp = oldLC;
                if (temp.getLeft().hasSubquery()) {

                    SubQuery s = (SubQuery) temp.getLeft().getRight();
                    s.setSelectQuery(changeTableNames(s.getSelectQuery()));
                }
                while (temp.getRight() != null) {
                    temp = temp.getRight();
                    if (temp.getLeft().hasSubquery()) {
                        SubQuery s = (SubQuery) temp.getLeft().getRight();
                        s.setSelectQuery(changeTableNames(s.getSelectQuery()));
                    }
                }
            }
        }
        return sq;
    }

    /**
     * Renames each FROM table to qualifier_threadID and uses the old qualifier as its alias, so
     * column references like e.salary still resolve. Example: emp e with threadID 42 becomes e_42
     * e.
     */
    private FromClause changeTableNames(FromClause fromClause) {
        FromClause newFromClause = new FromClause();

        for (Object o : fromClause.getTableList()) {

            TableToken oldTableToken = (TableToken) o;
            // The old token's name is overwritten with its alias, so the original FROM clause
            // changes too.
            if (!oldTableToken.getAlias().equals("")) {
                oldTableToken.setName(oldTableToken.getAlias());
            }
            String oldTableName = oldTableToken.getName();
            String newTableName = oldTableName + "_" + threadID;
            TableToken newTableToken = new TableToken();
            newTableToken.setName(newTableName);
            newTableToken.setAlias(oldTableName);
            newFromClause.addTable(newTableToken);

        }

        // Join tables are renamed the same way, put back into the join chain and also added to the
        // new table list.
        JoinClause temp = fromClause.getJoinClause();
        if (temp.getLeft() != null) {

            TableToken oldTableToken = (TableToken) temp.getLeft();
            if (!oldTableToken.getAlias().equals("")) {
                oldTableToken.setName(oldTableToken.getAlias());
            }
            String oldTableName = oldTableToken.getName();
            String newTableName = oldTableName + "_" + threadID;
            TableToken newTableToken = new TableToken();
            newTableToken.setName(newTableName);
            newTableToken.setAlias(oldTableName);
            newFromClause.addTable(newTableToken);

            temp.setLeft(newTableToken);
        }

        while (temp.getRight() != null) {

            temp = temp.getRight();

            TableToken oldTableToken = (TableToken) temp.getLeft();
            if (!oldTableToken.getAlias().equals("")) {
                oldTableToken.setName(oldTableToken.getAlias());
            }
            String oldTableName = oldTableToken.getName();
            String newTableName = oldTableName + "_" + threadID;
            TableToken newTableToken = new TableToken();
            newTableToken.setName(newTableName);
            newTableToken.setAlias(oldTableName);
            newFromClause.addTable(newTableToken);

            temp.setLeft(newTableToken);

        }
        // The original join chain, now holding renamed tables, is reused rather than copied.
        newFromClause.setJoinClause(fromClause.getJoinClause());
        return newFromClause;
    }
}
