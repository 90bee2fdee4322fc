package Metadata;

import SQLParser.Record;
import SQLParser.Records;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * A snapshot of the metadata of one node: its tables, columns, catalogs,
 * schemas and primary keys, its driver name and its URL. Everything is read
 * once, in the constructor, so the getters need no connection and the object
 * can be sent to clients.
 *
 * Rows hold the standard JDBC columns only, in the JDBC order: at most 10
 * values for a table, 24 for a column, 1 for a catalog, 2 for a schema
 * (TABLE_CAT, TABLE_SCHEM) and 6 for a primary key column. The numeric
 * columns of column and primary key rows hold numbers or null; the other
 * values are Strings or null.
 */
public class DatabaseMetadataObject implements Serializable {

    private static final long serialVersionUID = 1L;

    // The most values kept per row of each kind, the widths of the dictionary tables
    private static final int TABLE_WIDTH = 10;
    private static final int COLUMN_WIDTH = 24;
    private static final int CATALOG_WIDTH = 1;
    private static final int PRIMARY_KEY_WIDTH = 6;

    // Positions (0-based) of the numeric values of column and primary key rows
    private static final int[] COLUMN_NUMBERS = {4, 6, 7, 8, 9, 10, 13, 14, 15, 16, 21};
    private static final int[] PRIMARY_KEY_NUMBERS = {4};
    private static final int[] NO_NUMBERS = {};

    // Schemas whose tables belong to the database system itself
    private static final String[] SYSTEM_SCHEMAS = {"INFORMATION_SCHEMA", "PG_CATALOG", "PG_TOAST", "SYS"};

    // The driver name, as DatabaseMetaData reports it
    private final String driverName;

    // The URL of the node, never null
    private final String url;

    private final Records tables;
    private final Records columns;
    private final Records catalogs;
    private final Records schemas;
    private final Records primaryKeys;

    /**
     * Reads the metadata of a JDBC node. Only the node's own tables and views
     * are kept: those of its current catalog whose type names a table or a
     * view, without system and temporary tables, rows of no type (such as
     * PostgreSQL's TOAST tables) and the INFORMATION_SCHEMA, PG_CATALOG,
     * PG_TOAST and SYS schemas. When the driver name is not one DBDriverTypes
     * knows, the description of the given type is kept as the driver name
     * instead. Catalogs, schemas and primary keys that the driver does not
     * support are left empty.
     *
     * @param md the metadata of an open connection; it is not kept
     * @param type the node's type code
     * @throws SQLException if the metadata cannot be read
     */
    public DatabaseMetadataObject(DatabaseMetaData md, short type) throws SQLException {
        String name = md.getDriverName();
        if (DBDriverTypes.getDriverType(name) < 0 && !DBDriverTypes.getDriverDescription(type).isEmpty()) {
            name = DBDriverTypes.getDriverDescription(type);
        }
        driverName = name;
        String mdUrl = md.getURL();
        url = (mdUrl == null) ? "" : mdUrl;

        Connection connection = md.getConnection();
        String catalog = (connection == null) ? null : connection.getCatalog();

        // Tables and views of the node itself
        tables = new Records();
        Set<String> tableKeys = new HashSet<>();
        try (ResultSet rs = md.getTables(catalog, null, "%", null)) {
            while (rs.next()) {
                Record r = readRow(rs, TABLE_WIDTH, NO_NUMBERS);
                if (isUserTable(r)) {
                    tables.add(r);
                    tableKeys.add(tableKey(r));
                }
            }
        }

        // Columns of those tables
        columns = new Records();
        try (ResultSet rs = md.getColumns(catalog, null, "%", "%")) {
            while (rs.next()) {
                Record r = readRow(rs, COLUMN_WIDTH, COLUMN_NUMBERS);
                if (tableKeys.contains(tableKey(r))) {
                    columns.add(r);
                }
            }
        }

        catalogs = new Records();
        try (ResultSet rs = md.getCatalogs()) {
            while (rs.next()) {
                catalogs.add(readRow(rs, CATALOG_WIDTH, NO_NUMBERS));
            }
        } catch (SQLFeatureNotSupportedException e) {
            System.err.println("Catalogs not read: " + e.getMessage());
        }

        // JDBC gives (TABLE_SCHEM, TABLE_CATALOG); rows are kept as (TABLE_CAT, TABLE_SCHEM)
        schemas = new Records();
        try (ResultSet rs = md.getSchemas()) {
            int count = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Record r = new Record();
                r.add(count >= 2 ? rs.getString(2) : null);
                r.add(rs.getString(1));
                schemas.add(r);
            }
        } catch (SQLFeatureNotSupportedException e) {
            System.err.println("Schemas not read: " + e.getMessage());
        }

        // Primary keys are asked for table by table, since some drivers (H2) reject a null table
        primaryKeys = new Records();
        try {
            for (Record t : tables) {
                try (ResultSet rs = md.getPrimaryKeys(valueAt(t, 0), valueAt(t, 1), valueAt(t, 2))) {
                    while (rs.next()) {
                        primaryKeys.add(readRow(rs, PRIMARY_KEY_WIDTH, PRIMARY_KEY_NUMBERS));
                    }
                }
            }
        } catch (SQLFeatureNotSupportedException e) {
            System.err.println("Primary keys not read: " + e.getMessage());
        }
    }

    /**
     * Makes the metadata of a MongoDB node from rows built by the caller. It
     * has no catalogs, schemas or primary keys, its URL is "" and its driver
     * name is "MongoDB".
     *
     * @param tables the table rows (TABLE_CAT, TABLE_SCHEM, TABLE_NAME, TABLE_TYPE)
     * @param columns the column rows (TABLE_CAT, TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, ...)
     * @param type the node's type code
     * @throws SQLException never; declared like the JDBC form
     */
    public DatabaseMetadataObject(Records tables, Records columns, short type) throws SQLException {
        this.driverName = "MongoDB";
        this.url = "";
        this.tables = (tables == null) ? new Records() : tables;
        this.columns = (columns == null) ? new Records() : columns;
        this.catalogs = new Records();
        this.schemas = new Records();
        this.primaryKeys = new Records();
    }

    /**
     * Gets the driver name of the node.
     *
     * @return the driver name, such as "H2 JDBC Driver" or "MongoDB"
     */
    public String getDriverName() {
        return driverName;
    }

    /**
     * Gets the URL of the node, as its DatabaseMetaData reported it.
     *
     * @return the URL, or "" for a MongoDB node
     */
    public String getURL() {
        return url;
    }

    /**
     * Gets the table rows that match the filters. A null filter matches
     * everything; names are compared without regard to case.
     *
     * @param catalog the catalog name, or null
     * @param schema the schema name, or null
     * @param table the table name, or null
     * @param types the table types to keep, or null for all
     * @return the matching rows, never null
     */
    public Records getTablesRecords(String catalog, String schema, String table, String[] types) {
        Records result = new Records();
        for (Record r : tables) {
            if (matches(r, 0, catalog) && matches(r, 1, schema) && matches(r, 2, table)
                    && matchesType(r, types)) {
                result.add(copy(r));
            }
        }
        return result;
    }

    /**
     * Gets the column rows that match the filters. A null filter matches
     * everything; names are compared without regard to case.
     *
     * @param catalog the catalog name, or null
     * @param schema the schema name, or null
     * @param table the table name, or null
     * @param column the column name, or null
     * @return the matching rows, never null
     */
    public Records getColumnsRecords(String catalog, String schema, String table, String column) {
        Records result = new Records();
        for (Record r : columns) {
            if (matches(r, 0, catalog) && matches(r, 1, schema) && matches(r, 2, table)
                    && matches(r, 3, column)) {
                result.add(copy(r));
            }
        }
        return result;
    }

    /**
     * Gets the catalog rows.
     *
     * @return the rows, never null
     */
    public Records getCatalogsRecords() {
        Records result = new Records();
        for (Record r : catalogs) {
            result.add(copy(r));
        }
        return result;
    }

    /**
     * Gets the schema rows (TABLE_CAT, TABLE_SCHEM) that match the filters. A
     * null filter matches everything; names are compared without regard to
     * case.
     *
     * @param catalog the catalog name, or null
     * @param schema the schema name, or null
     * @return the matching rows, never null
     */
    public Records getSchemasRecords(String catalog, String schema) {
        Records result = new Records();
        for (Record r : schemas) {
            if (matches(r, 0, catalog) && matches(r, 1, schema)) {
                result.add(copy(r));
            }
        }
        return result;
    }

    /**
     * Gets the primary key rows that match the filters. A null filter matches
     * everything; names are compared without regard to case.
     *
     * @param catalog the catalog name, or null
     * @param schema the schema name, or null
     * @param table the table name, or null
     * @return the matching rows, never null
     */
    public Records getPrimaryKeysRecords(String catalog, String schema, String table) {
        Records result = new Records();
        for (Record r : primaryKeys) {
            if (matches(r, 0, catalog) && matches(r, 1, schema) && matches(r, 2, table)) {
                result.add(copy(r));
            }
        }
        return result;
    }

    /**
     * Reads the first values of the current row. Values at the given
     * positions are made numbers (or null); the others are read as Strings.
     */
    private static Record readRow(ResultSet rs, int width, int[] numberPositions) throws SQLException {
        int count = Math.min(width, rs.getMetaData().getColumnCount());
        Record r = new Record();
        for (int i = 0; i < count; i++) {
            if (contains(numberPositions, i)) {
                r.add(toNumber(rs.getObject(i + 1)));
            } else {
                r.add(rs.getString(i + 1));
            }
        }
        return r;
    }

    /**
     * Turns a value into an Integer (or a Long when it does not fit), or null
     * when it is null or not a number.
     */
    private static Number toNumber(Object value) {
        long n;
        if (value instanceof Number) {
            n = ((Number) value).longValue();
        } else if (value != null) {
            try {
                n = Long.parseLong(value.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        } else {
            return null;
        }
        if (n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE) {
            return Integer.valueOf((int) n);
        }
        return Long.valueOf(n);
    }

    /**
     * Tells whether a table row is a table or view of the node itself, not of
     * the database system: its type names a table or a view (not a system or
     * temporary one) and its schema is not a system schema.
     */
    private static boolean isUserTable(Record r) {
        String type = valueAt(r, 3);
        if (type == null) {
            return false;
        }
        String t = type.toUpperCase(Locale.ROOT);
        if (!(t.contains("TABLE") || t.contains("VIEW")) || t.contains("SYSTEM") || t.contains("TEMPORARY")) {
            return false;
        }
        String schema = valueAt(r, 1);
        if (schema != null) {
            for (String s : SYSTEM_SCHEMAS) {
                if (s.equalsIgnoreCase(schema)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Makes the key that identifies the table of a table or column row.
     */
    private static String tableKey(Record r) {
        return valueAt(r, 0) + "\u0000" + valueAt(r, 1) + "\u0000" + valueAt(r, 2);
    }

    /**
     * Gets a value of a row as a String, or null when it is null or missing.
     */
    private static String valueAt(Record r, int index) {
        if (index >= r.size() || r.get(index) == null) {
            return null;
        }
        return r.get(index).toString();
    }

    /**
     * Tells whether a value of a row passes a name filter: null matches
     * everything, "" matches a missing or empty value, and other names are
     * compared without regard to case.
     */
    private static boolean matches(Record r, int index, String filter) {
        if (filter == null) {
            return true;
        }
        String value = valueAt(r, index);
        if (value == null) {
            return filter.isEmpty();
        }
        return value.equalsIgnoreCase(filter);
    }

    /**
     * Tells whether the type of a table row is one of the given types; null
     * matches every type.
     */
    private static boolean matchesType(Record r, String[] types) {
        if (types == null) {
            return true;
        }
        String value = valueAt(r, 3);
        for (String type : types) {
            if (type != null && type.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(int[] positions, int index) {
        for (int p : positions) {
            if (p == index) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies a row, so that callers cannot change the snapshot.
     */
    private static Record copy(Record r) {
        Record c = new Record();
        c.addAll(r);
        return c;
    }
}
