import SQLParser.FieldToken;
import SQLParser.SelectQuery;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCursor;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

import org.bson.Document;

/**
 * The results of one client session.
 * <p>
 * It manages the temporary tables of the server's H2 database into which the nodes' rows are
 * copied (one table per subquery, or per part of a UNION), and it is the cursor through which
 * the client reads the result of its last query. Every value the cursor returns is
 * Serializable, because it is sent to the client inside a Message.
 * <p>
 * One instance is made per client session. It drops only the tables that it created itself;
 * the CORRESPONDENCE table, the dictionary tables and other sessions' tables are left alone.
 */
public class GlobalResults {

    /**
     * Rows sent in one JDBC batch when a table is filled.
     */
    private static final int BATCH_SIZE = 500;

    /**
     * Tables of the shared H2 database that are never dropped by dropAllTables.
     */
    private static final Set<String> PROTECTED_TABLES = new HashSet<>(Arrays.asList(
            "CORRESPONDENCE", "TABLES", "COLUMNS", "CATALOGS", "SCHEMAS", "PRIMARY_KEYS"));

    /**
     * Names (upper case) of the tables this instance created and has not dropped yet.
     */
    private final Set<String> createdTables = new LinkedHashSet<>();

    /**
     * Names (upper case) of tables asked for with a "*" column list: their columns are only
     * known from the first result inserted into them.
     */
    private final Set<String> pendingTables = new HashSet<>();

    /**
     * The result of the session's last query; null when there is none.
     */
    private ResultSet resultSet;

    /**
     * Creates the results of a new session, with no result and no table.
     */
    public GlobalResults() {
    }

    // ------------------------------------------------------------------ temporary tables

    /**
     * Creates a table with one column per field, unless a table of that name already exists
     * (every node's rows for one subquery go into the same table). Each column is named by the
     * field's alias and typed from its java.sql.Types type (VARCHAR when the type has no H2
     * counterpart). A list that holds "*" gives no column names: the table is then created by
     * the first insertDataIntoDesignatedTable call, from its result's columns.
     *
     * @param conn       the connection to the database of the table (the server's H2)
     * @param tableName  the table's name, an unquoted identifier
     * @param attributes the columns, in order
     * @throws Exception when the table cannot be created
     */
    public void createTemporaryTable(Connection conn, String tableName, ArrayList<FieldToken> attributes)
            throws Exception {
        if (attributes == null || attributes.isEmpty() || hasStar(attributes)) {
            if (!tableExists(conn, tableName)) {
                pendingTables.add(key(tableName));
            }
            return;
        }
        ArrayList<String> names = columnNames(attributes);
        ArrayList<Integer> types = new ArrayList<>();
        for (FieldToken attribute : attributes) {
            types.add(attribute.getFieldType());
        }
        createTable(conn, tableName, names, types);
    }

    /**
     * Appends every row of a result to a table, with a prepared INSERT whose values are
     * parameters. Column i of the result goes into the i-th listed column (named by its alias);
     * with an empty list the row is inserted positionally into all the table's columns. It is
     * used for the temporary tables of the server's H2 database and also for a node's real
     * table (INSERT ... SELECT), so the SQL is kept plain.
     *
     * @param conn       the connection to the database of the table
     * @param rs         the rows, read from the current position to the end
     * @param tableName  the table's name
     * @param attributes the target columns, or an empty list for all columns in order
     * @return the number of rows inserted
     * @throws Exception when a row cannot be read or inserted
     */
    public int insertDataIntoDesignatedTable(Connection conn, ResultSet rs, String tableName,
            ArrayList<FieldToken> attributes) throws Exception {
        if (rs == null) {
            return 0;
        }
        ResultSetMetaData md = rs.getMetaData();
        ArrayList<String> names;
        if (attributes == null || attributes.isEmpty()) {
            names = null;
        } else if (hasStar(attributes) || pendingTables.contains(key(tableName))) {
            names = labelsOf(md);
            createTable(conn, tableName, names, typesOf(md));
        } else {
            names = columnNames(attributes);
        }
        return insertRows(conn, rs, tableName, names);
    }

    /**
     * Appends MongoDB documents to a table. Each listed column (named by its alias) takes the
     * document's value of the field's name (a dotted name reaches into embedded documents),
     * stored as a string; a missing value is stored as NULL. With "*" in the list, the columns
     * are the fields of the first document, and the table is created from them if absent.
     *
     * @param conn       the connection to the database of the table (the server's H2)
     * @param documents  the documents; null gives no row
     * @param tableName  the table's name
     * @param attributes the target columns
     * @return the number of rows inserted
     * @throws Exception when a row cannot be inserted
     */
    public int insertDataIntoDesignatedTable(Connection conn, FindIterable<Document> documents, String tableName,
            ArrayList<FieldToken> attributes) throws Exception {
        if (documents == null || attributes == null) {
            return 0;
        }
        boolean fromDocuments = attributes.isEmpty() || hasStar(attributes)
                || pendingTables.contains(key(tableName));
        ArrayList<String> fields = new ArrayList<>();
        ArrayList<String> names = null;
        if (!fromDocuments) {
            for (FieldToken attribute : attributes) {
                fields.add(attribute.getFieldName());
            }
            names = columnNames(attributes);
        }

        int rows = 0;
        PreparedStatement ps = null;
        try (MongoCursor<Document> cursor = documents.iterator()) {
            int inBatch = 0;
            while (cursor.hasNext()) {
                Document document = cursor.next();
                if (ps == null) {
                    if (fromDocuments) {
                        fields.addAll(document.keySet());
                        names = uniqueNames(fields);
                        ArrayList<Integer> types = new ArrayList<>();
                        for (int i = 0; i < names.size(); i++) {
                            types.add(Types.VARCHAR);
                        }
                        createTable(conn, tableName, names, types);
                    }
                    ps = conn.prepareStatement(insertSql(conn, tableName, names, names.size()));
                }
                for (int i = 0; i < fields.size(); i++) {
                    Object value = fieldValue(document, fields.get(i));
                    if (value == null) {
                        ps.setNull(i + 1, Types.VARCHAR);
                    } else {
                        ps.setString(i + 1, value instanceof Document ? ((Document) value).toJson()
                                : String.valueOf(value));
                    }
                }
                ps.addBatch();
                rows++;
                if (++inBatch == BATCH_SIZE) {
                    ps.executeBatch();
                    inBatch = 0;
                }
            }
            if (inBatch > 0) {
                ps.executeBatch();
            }
        } finally {
            if (ps != null) {
                ps.close();
            }
        }
        return rows;
    }

    /**
     * Copies a whole result into a new table: one column per result column (named by its
     * label, repeated labels get a suffix), with all its rows. Used for each part of a UNION.
     *
     * @param md        ignored, always null from the callers: the metadata is read from rs
     * @param rs        the result; null does nothing
     * @param conn      the connection to the server's H2 database
     * @param tableName the table's name
     * @throws Exception when the table cannot be created or filled
     */
    public void transferDataToTemporaryTable(ResultSetMetaData md, ResultSet rs, Connection conn, String tableName)
            throws Exception {
        if (rs == null) {
            return;
        }
        ResultSetMetaData meta = rs.getMetaData();
        ArrayList<String> names = labelsOf(meta);
        createTable(conn, tableName, names, typesOf(meta));
        insertRows(conn, rs, tableName, names);
    }

    /**
     * Drops a table if it exists. It never throws: it is called from finally blocks, also for
     * tables that were never created.
     *
     * @param conn      the connection to the database of the table
     * @param tableName the table's name
     */
    public void dropTemporaryTable(Connection conn, String tableName) {
        if (conn == null || tableName == null || tableName.trim().isEmpty()) {
            return;
        }
        try (Statement st = conn.createStatement()) {
            st.execute("DROP TABLE IF EXISTS " + tableName);
        } catch (SQLException e) {
            // ignored: the table is gone or cannot be dropped, and the caller goes on either way
        }
        createdTables.remove(key(tableName));
        pendingTables.remove(key(tableName));
    }

    /**
     * Closes the current result and drops every table this instance created and has not
     * dropped yet (never CORRESPONDENCE nor the dictionary tables).
     *
     * @param conn the connection to the server's H2 database
     * @throws Exception never in practice: failures to drop are ignored
     */
    public void dropAllTables(Connection conn) throws Exception {
        closeResult();
        for (String table : new ArrayList<>(createdTables)) {
            if (!PROTECTED_TABLES.contains(table)) {
                dropTemporaryTable(conn, table);
            }
        }
        createdTables.clear();
        pendingTables.clear();
    }

    /**
     * A table name made from a subquery's SQL text alone: "SQ" and the hexadecimal hash of the
     * text, a valid unquoted identifier.
     *
     * @param query the subquery
     * @return the name
     * @throws Exception never in practice
     */
    public String hashSubquery(SelectQuery query) throws Exception {
        return "SQ" + Integer.toHexString(String.valueOf(query).hashCode()).toUpperCase(Locale.ROOT);
    }

    /**
     * The name of a subquery's table for one session: hashSubquery(query) + "_" + id.
     *
     * @param query the subquery
     * @param id    the session's (thread's) id
     * @return the name
     * @throws Exception never in practice
     */
    public String hashSubquery(SelectQuery query, long id) throws Exception {
        return hashSubquery(query) + "_" + id;
    }

    // ------------------------------------------------------------------ the cursor

    /**
     * Makes a result the session's current one. The previous result, if another, is closed.
     *
     * @param rs the result, or null for none
     * @throws Exception never in practice
     */
    public void setResultSet(ResultSet rs) throws Exception {
        if (resultSet != null && resultSet != rs) {
            closeResult();
        }
        resultSet = rs;
    }

    /**
     * Moves to the next row.
     *
     * @return true when there is a row, false at the end or when there is no result
     * @throws Exception when the result cannot be read
     */
    public Boolean next() throws Exception {
        if (resultSet == null || resultSet.isClosed()) {
            return false;
        }
        return resultSet.next();
    }

    /**
     * The whole result as one Serializable object: a CachedRowSet holding every row, values
     * converted as by getObject(int), with a copy of the metadata. The current row of the
     * cursor is kept: a scrollable result (the server's results are) is read from its start
     * and set back to the row it was on; a forward-only one can only give the rows after the
     * current one, and is left at its end.
     *
     * @return the rows, a javax.sql.rowset.CachedRowSet
     * @throws Exception when there is no result or it cannot be read
     */
    public Serializable getObject() throws Exception {
        ResultSet rs = current();
        boolean scrollable = rs.getType() != ResultSet.TYPE_FORWARD_ONLY;
        int row = 0;
        boolean afterLast = false;
        if (scrollable) {
            row = rs.getRow();
            afterLast = row == 0 && rs.isAfterLast();
            rs.beforeFirst();
        }
        CachedRowSet rowSet = RowSetProvider.newFactory().createCachedRowSet();
        try {
            rowSet.populate(serializableView(rs));
        } finally {
            if (scrollable) {
                if (row > 0) {
                    rs.absolute(row);
                } else if (afterLast) {
                    rs.afterLast();
                } else {
                    rs.beforeFirst();
                }
            }
        }
        // The JDK's CachedRowSet implementation is Serializable, although the interface is not.
        return (Serializable) rowSet;
    }

    /**
     * A copy of the current result's metadata.
     *
     * @return the column count and, per column, its names, types, sizes and flags
     * @throws Exception when there is no result
     */
    public RowSetMetaDataImpl getResultSetMetadata() throws Exception {
        return copyMetaData(current().getMetaData());
    }

    /**
     * The value of a column of the current row, made Serializable (a CLOB as a String, a BLOB
     * as bytes, an ARRAY as an Object[], other non-serializable values as their text).
     *
     * @param column the column, from 1
     * @return the value, or null
     * @throws Exception when there is no result or no such column or row
     */
    public Serializable getObject(int column) throws Exception {
        return toSerializable(current().getObject(column));
    }

    /**
     * The value of a column of the current row, made Serializable as by getObject(int).
     *
     * @param label the column's label
     * @return the value, or null
     * @throws Exception when there is no result or no such column or row
     */
    public Serializable getObject(String label) throws Exception {
        return toSerializable(current().getObject(label));
    }

    /**
     * @param column the column, from 1
     * @return the column's value as a String, or null
     * @throws Exception when there is no result or no such column or row
     */
    public String getString(int column) throws Exception {
        return current().getString(column);
    }

    /**
     * @param label the column's label
     * @return the column's value as a String, or null
     * @throws Exception when there is no result or no such column or row
     */
    public String getString(String label) throws Exception {
        return current().getString(label);
    }

    /**
     * @param column the column, from 1
     * @return the column's value as a java.sql.Date, or null
     * @throws Exception when there is no result, no such column or row, or no date
     */
    public Date getDate(int column) throws Exception {
        return current().getDate(column);
    }

    /**
     * @param label the column's label
     * @return the column's value as a java.sql.Date, or null
     * @throws Exception when there is no result, no such column or row, or no date
     */
    public Date getDate(String label) throws Exception {
        return current().getDate(label);
    }

    /**
     * @param column the column, from 1
     * @return the column's value as a java.sql.Timestamp, or null
     * @throws Exception when there is no result, no such column or row, or no timestamp
     */
    public Timestamp getTimestamp(int column) throws Exception {
        return current().getTimestamp(column);
    }

    /**
     * @param label the column's label
     * @return the column's value as a java.sql.Timestamp, or null
     * @throws Exception when there is no result, no such column or row, or no timestamp
     */
    public Timestamp getTimestamp(String label) throws Exception {
        return current().getTimestamp(label);
    }

    /**
     * @param column the column, from 1
     * @return the column's value as a double (0 for NULL, as in JDBC)
     * @throws Exception when there is no result, no such column or row, or no number
     */
    public double getDouble(int column) throws Exception {
        return current().getDouble(column);
    }

    /**
     * @param label the column's label
     * @return the column's value as a double (0 for NULL, as in JDBC)
     * @throws Exception when there is no result, no such column or row, or no number
     */
    public double getDouble(String label) throws Exception {
        return current().getDouble(label);
    }

    /**
     * @param column the column, from 1
     * @return the column's value as a float (0 for NULL, as in JDBC)
     * @throws Exception when there is no result, no such column or row, or no number
     */
    public float getFloat(int column) throws Exception {
        return current().getFloat(column);
    }

    /**
     * @param label the column's label
     * @return the column's value as a float (0 for NULL, as in JDBC)
     * @throws Exception when there is no result, no such column or row, or no number
     */
    public float getFloat(String label) throws Exception {
        return current().getFloat(label);
    }

    /**
     * @param column the column, from 1
     * @return the column's value as an int (0 for NULL, as in JDBC)
     * @throws Exception when there is no result, no such column or row, or no number
     */
    public int getInt(int column) throws Exception {
        return current().getInt(column);
    }

    /**
     * @param label the column's label
     * @return the column's value as an int (0 for NULL, as in JDBC)
     * @throws Exception when there is no result, no such column or row, or no number
     */
    public int getInt(String label) throws Exception {
        return current().getInt(label);
    }

    /**
     * @param column the column, from 1
     * @return the column's value as a long (0 for NULL, as in JDBC)
     * @throws Exception when there is no result, no such column or row, or no number
     */
    public long getLong(int column) throws Exception {
        return current().getLong(column);
    }

    /**
     * @param label the column's label
     * @return the column's value as a long (0 for NULL, as in JDBC)
     * @throws Exception when there is no result, no such column or row, or no number
     */
    public long getLong(String label) throws Exception {
        return current().getLong(label);
    }

    /**
     * @param column the column, from 1
     * @return the column's value as a short (0 for NULL, as in JDBC)
     * @throws Exception when there is no result, no such column or row, or no number
     */
    public short getShort(int column) throws Exception {
        return current().getShort(column);
    }

    /**
     * @param label the column's label
     * @return the column's value as a short (0 for NULL, as in JDBC)
     * @throws Exception when there is no result, no such column or row, or no number
     */
    public short getShort(String label) throws Exception {
        return current().getShort(label);
    }

    /**
     * The row id of the current row. The global result lives in H2, which has no ROWID for a
     * result row, so it is the row's number in the result, whatever the column.
     *
     * @param column the column, from 1 (checked to exist)
     * @return the row number, from 1, as a String
     * @throws Exception when there is no result, no such column or no current row
     */
    public String getRowId(int column) throws Exception {
        ResultSet rs = current();
        if (column < 1 || column > rs.getMetaData().getColumnCount()) {
            throw new SQLException("Invalid column index: " + column);
        }
        return rowNumber(rs);
    }

    /**
     * The row id of the current row: its number in the result, as for getRowId(int).
     *
     * @param label the column's label (checked to exist)
     * @return the row number, from 1, as a String
     * @throws Exception when there is no result, no such column or no current row
     */
    public String getRowId(String label) throws Exception {
        ResultSet rs = current();
        rs.findColumn(label);
        return rowNumber(rs);
    }

    // ------------------------------------------------------------------ helpers

    /**
     * The current result, or a clear exception when there is none.
     */
    private ResultSet current() throws Exception {
        if (resultSet == null) {
            throw new Exception("No result: run a query first");
        }
        if (resultSet.isClosed()) {
            throw new Exception("The result is closed");
        }
        return resultSet;
    }

    /**
     * Closes the current result and its statement, ignoring failures, and forgets it.
     */
    private void closeResult() {
        ResultSet rs = resultSet;
        resultSet = null;
        if (rs == null) {
            return;
        }
        Statement st = null;
        try {
            st = rs.getStatement();
        } catch (SQLException e) {
            // no statement to close
        }
        try {
            rs.close();
        } catch (SQLException e) {
            // already closed or unusable: nothing to do
        }
        if (st != null) {
            try {
                st.close();
            } catch (SQLException e) {
                // already closed or unusable: nothing to do
            }
        }
    }

    private static String rowNumber(ResultSet rs) throws SQLException {
        int row = rs.getRow();
        if (row < 1) {
            throw new SQLException("No current row");
        }
        return String.valueOf(row);
    }

    /**
     * Creates a table, unless one of that name exists, and remembers it when this call made it.
     */
    private void createTable(Connection conn, String tableName, List<String> names, List<Integer> types)
            throws SQLException {
        pendingTables.remove(key(tableName));
        boolean existed = tableExists(conn, tableName);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (");
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(quote(conn, names.get(i))).append(' ').append(h2Type(types.get(i)));
        }
        sql.append(')');
        try (Statement st = conn.createStatement()) {
            st.execute(sql.toString());
        }
        if (!existed) {
            createdTables.add(key(tableName));
        }
    }

    /**
     * The java.sql.Types type of each column of a result.
     */
    private static ArrayList<Integer> typesOf(ResultSetMetaData md) throws SQLException {
        ArrayList<Integer> types = new ArrayList<>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            types.add(md.getColumnType(i));
        }
        return types;
    }

    /**
     * Inserts all remaining rows of rs into the named columns, positionally (into all the
     * table's columns when names is null), and gives the row count.
     */
    private int insertRows(Connection conn, ResultSet rs, String tableName, List<String> names) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int columns = names == null ? md.getColumnCount() : names.size();
        int rows = 0;
        try (PreparedStatement ps = conn.prepareStatement(insertSql(conn, tableName, names, columns))) {
            int inBatch = 0;
            while (rs.next()) {
                for (int i = 1; i <= columns; i++) {
                    setParameter(ps, i, rs.getObject(i), md.getColumnType(i));
                }
                ps.addBatch();
                rows++;
                if (++inBatch == BATCH_SIZE) {
                    ps.executeBatch();
                    inBatch = 0;
                }
            }
            if (inBatch > 0) {
                ps.executeBatch();
            }
        }
        return rows;
    }

    /**
     * "INSERT INTO t (a, b) VALUES (?, ?)", or "INSERT INTO t VALUES (?, ?)" without names.
     */
    private static String insertSql(Connection conn, String tableName, List<String> names, int columns)
            throws SQLException {
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(tableName);
        if (names != null) {
            sql.append(" (");
            for (int i = 0; i < names.size(); i++) {
                if (i > 0) {
                    sql.append(", ");
                }
                sql.append(quote(conn, names.get(i)));
            }
            sql.append(')');
        }
        sql.append(" VALUES (");
        for (int i = 0; i < columns; i++) {
            sql.append(i > 0 ? ", ?" : "?");
        }
        return sql.append(')').toString();
    }

    /**
     * Sets a parameter from a value read with getObject: NULL with the source column's type,
     * values of types that have no H2 counterpart as text, the others as they are.
     */
    private static void setParameter(PreparedStatement ps, int index, Object value, int sqlType)
            throws SQLException {
        if (value == null) {
            ps.setNull(index, hasH2Type(sqlType) ? sqlType : Types.VARCHAR);
        } else if (!hasH2Type(sqlType)) {
            ps.setString(index, asText(value));
        } else if (value instanceof Clob) {
            Clob clob = (Clob) value;
            ps.setString(index, clob.getSubString(1, (int) clob.length()));
        } else if (value instanceof Blob) {
            Blob blob = (Blob) value;
            ps.setBytes(index, blob.getBytes(1, (int) blob.length()));
        } else {
            ps.setObject(index, value);
        }
    }

    /**
     * Whether a java.sql.Types type is one that h2Type maps to a type of its own.
     */
    private static boolean hasH2Type(int sqlType) {
        return !h2Type(sqlType).equals("VARCHAR") || isCharacterType(sqlType);
    }

    private static boolean isCharacterType(int sqlType) {
        return sqlType == Types.CHAR || sqlType == Types.VARCHAR || sqlType == Types.LONGVARCHAR
                || sqlType == Types.NCHAR || sqlType == Types.NVARCHAR || sqlType == Types.LONGNVARCHAR;
    }

    /**
     * The H2 column type for a java.sql.Types type; VARCHAR for the others. Exact numbers
     * become DECFLOAT, since H2's NUMERIC without a precision has a scale of 0.
     */
    private static String h2Type(int sqlType) {
        switch (sqlType) {
            case Types.BIT:
            case Types.BOOLEAN:
                return "BOOLEAN";
            case Types.TINYINT:
                return "TINYINT";
            case Types.SMALLINT:
                return "SMALLINT";
            case Types.INTEGER:
                return "INTEGER";
            case Types.BIGINT:
                return "BIGINT";
            case Types.REAL:
                return "REAL";
            case Types.FLOAT:
            case Types.DOUBLE:
                return "DOUBLE PRECISION";
            case Types.NUMERIC:
            case Types.DECIMAL:
                return "DECFLOAT";
            case Types.DATE:
                return "DATE";
            case Types.TIME:
                return "TIME";
            case Types.TIME_WITH_TIMEZONE:
                return "TIME WITH TIME ZONE";
            case Types.TIMESTAMP:
                return "TIMESTAMP";
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return "TIMESTAMP WITH TIME ZONE";
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return "VARBINARY";
            case Types.BLOB:
                return "BLOB";
            case Types.CLOB:
            case Types.NCLOB:
                return "CLOB";
            default:
                return "VARCHAR";
        }
    }

    /**
     * A column name as SQL: a plain identifier stays unquoted, except on H2 where it is quoted
     * in H2's case so that names such as VALUE or YEAR, which H2 reserves, still work; any
     * other name is quoted as it is.
     */
    private static String quote(Connection conn, String name) throws SQLException {
        DatabaseMetaData dmd = conn.getMetaData();
        String q = dmd.getIdentifierQuoteString();
        if (q == null || q.trim().isEmpty()) {
            return name;
        }
        q = q.trim();
        boolean plain = name.matches("[A-Za-z_][A-Za-z0-9_]*");
        if (plain) {
            if (!"H2".equalsIgnoreCase(dmd.getDatabaseProductName())) {
                return name;
            }
            if (dmd.storesUpperCaseIdentifiers()) {
                name = name.toUpperCase(Locale.ROOT);
            } else if (dmd.storesLowerCaseIdentifiers()) {
                name = name.toLowerCase(Locale.ROOT);
            }
        }
        return q + name.replace(q, q + q) + q;
    }

    private static boolean tableExists(Connection conn, String tableName) {
        try (Statement st = conn.createStatement()) {
            st.executeQuery("SELECT * FROM " + tableName + " WHERE 1 = 0").close();
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    private static String key(String tableName) {
        return tableName == null ? "" : tableName.trim().toUpperCase(Locale.ROOT);
    }

    private static boolean hasStar(List<FieldToken> attributes) {
        for (FieldToken attribute : attributes) {
            String field = attribute.getFieldName();
            if (field != null && (field.equals("*") || field.endsWith(".*"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The fields' aliases, made unique.
     */
    private static ArrayList<String> columnNames(List<FieldToken> attributes) {
        ArrayList<String> aliases = new ArrayList<>();
        for (FieldToken attribute : attributes) {
            String alias = attribute.getAlias();
            aliases.add(alias == null || alias.isEmpty() ? attribute.getFieldName() : alias);
        }
        return uniqueNames(aliases);
    }

    /**
     * The result's column labels, made unique.
     */
    private static ArrayList<String> labelsOf(ResultSetMetaData md) throws SQLException {
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            String label = md.getColumnLabel(i);
            labels.add(label == null || label.isEmpty() ? "C" + i : label);
        }
        return uniqueNames(labels);
    }

    /**
     * The names, with "_2", "_3"... added to a name met again (ignoring case).
     */
    private static ArrayList<String> uniqueNames(List<String> names) {
        ArrayList<String> unique = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String name : names) {
            String candidate = name;
            for (int n = 2; !seen.add(candidate.toUpperCase(Locale.ROOT)); n++) {
                candidate = name + "_" + n;
            }
            unique.add(candidate);
        }
        return unique;
    }

    /**
     * A document's value for a field name; a dotted name walks into embedded documents.
     */
    private static Object fieldValue(Document document, String field) {
        if (document.containsKey(field) || !field.contains(".")) {
            return document.get(field);
        }
        Object value = document;
        for (String part : field.split("\\.")) {
            if (!(value instanceof Document)) {
                return null;
            }
            value = ((Document) value).get(part);
        }
        return value;
    }

    /**
     * A value as text, for columns whose type H2 does not have.
     */
    private static String asText(Object value) throws SQLException {
        Object v = toSerializable(value);
        if (v instanceof byte[]) {
            return new String((byte[]) v, StandardCharsets.UTF_8);
        }
        if (v instanceof Object[]) {
            return Arrays.deepToString((Object[]) v);
        }
        return String.valueOf(v);
    }

    /**
     * A value as a Serializable one: JDBC objects that are not (CLOB, BLOB, ARRAY, STRUCT,
     * SQLXML, ROWID) become a String, bytes or an Object[]; any other value that is not
     * Serializable becomes its text.
     */
    private static Serializable toSerializable(Object value) throws SQLException {
        if (value == null) {
            return null;
        }
        if (value instanceof Clob) {
            Clob clob = (Clob) value;
            return clob.getSubString(1, (int) clob.length());
        }
        if (value instanceof Blob) {
            Blob blob = (Blob) value;
            return blob.getBytes(1, (int) blob.length());
        }
        if (value instanceof Array) {
            return toSerializable(((Array) value).getArray());
        }
        if (value instanceof Struct) {
            return toSerializable(((Struct) value).getAttributes());
        }
        if (value instanceof SQLXML) {
            return ((SQLXML) value).getString();
        }
        if (value instanceof RowId) {
            return value.toString();
        }
        if (value instanceof Object[]) {
            Object[] in = (Object[]) value;
            Serializable[] out = new Serializable[in.length];
            for (int i = 0; i < in.length; i++) {
                out[i] = toSerializable(in[i]);
            }
            return out;
        }
        if (value instanceof Serializable) {
            return (Serializable) value;
        }
        return value.toString();
    }

    /**
     * The result seen through getObject(int)'s conversions, and with a copied metadata, so that
     * a CachedRowSet filled from it holds only Serializable values.
     */
    private static ResultSet serializableView(ResultSet rs) throws SQLException {
        RowSetMetaDataImpl md = copyMetaData(rs.getMetaData());
        return (ResultSet) Proxy.newProxyInstance(GlobalResults.class.getClassLoader(),
                new Class<?>[]{ResultSet.class}, (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.equals("getMetaData") && (args == null || args.length == 0)) {
                        return md;
                    }
                    if (name.equals("close")) {
                        return null;
                    }
                    try {
                        Object result = method.invoke(rs, args);
                        if (name.equals("getObject") && args != null && args.length == 1) {
                            return toSerializable(result);
                        }
                        return result;
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    /**
     * A RowSetMetaDataImpl copy of a result's metadata.
     */
    private static RowSetMetaDataImpl copyMetaData(ResultSetMetaData md) throws SQLException {
        RowSetMetaDataImpl copy = new RowSetMetaDataImpl();
        int count = md.getColumnCount();
        copy.setColumnCount(count);
        for (int i = 1; i <= count; i++) {
            copy.setAutoIncrement(i, md.isAutoIncrement(i));
            copy.setCaseSensitive(i, md.isCaseSensitive(i));
            copy.setSearchable(i, md.isSearchable(i));
            copy.setCurrency(i, md.isCurrency(i));
            int nullable = md.isNullable(i);
            copy.setNullable(i, nullable == ResultSetMetaData.columnNoNulls
                    || nullable == ResultSetMetaData.columnNullable ? nullable
                    : ResultSetMetaData.columnNullableUnknown);
            copy.setSigned(i, md.isSigned(i));
            copy.setColumnDisplaySize(i, Math.max(0, md.getColumnDisplaySize(i)));
            copy.setColumnLabel(i, md.getColumnLabel(i));
            copy.setColumnName(i, md.getColumnName(i));
            copy.setSchemaName(i, md.getSchemaName(i));
            copy.setPrecision(i, Math.max(0, md.getPrecision(i)));
            copy.setScale(i, Math.max(0, md.getScale(i)));
            copy.setTableName(i, md.getTableName(i));
            copy.setCatalogName(i, md.getCatalogName(i));
            copy.setColumnType(i, md.getColumnType(i));
            copy.setColumnTypeName(i, md.getColumnTypeName(i));
        }
        return copy;
    }
}
