/*
 * Runs a SQLite node, a database file filled directly through JDBC, beside one H2 node from
 * TestServer. Queries, a join, inserts, updates, deletes and a DROP are then sent through the
 * server as a client. A second direct connection to the same file checks what the SQLite side
 * holds after each request, while the client sees results merged from both nodes. Midway the test
 * changes distribution on the shared config and captures the Listener logger's records to see how
 * a row sent to SQLite alone is rendered.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/**
 * Queries, DDL and updates on a SQLite node (a database file in a temporary folder) next to an
 * H2 node.
 */
class SqliteTest {

    /**
     * Used twice: created here in the SQLite file and given again as part of the H2 node's SQL, so
     * both nodes hold an orders table.
     */
    static final String ORDERS = "CREATE TABLE orders (id INT, customer_id INT, amount DECIMAL(10,2), placed VARCHAR(10))";

    @Test
    void sqliteNodeBesideAnH2Node() throws Exception {
        // A fresh temporary folder means every run starts without a database file, and the SQLite
        // driver creates it on first connection.
        Path file = Files.createTempDirectory("sqlite").resolve("orders.db");
        String url = "jdbc:sqlite:" + file;
        // This connection is closed before the server starts, so the seeded rows are already in
        // the file when the node connects.
        try (Connection direct = DriverManager.getConnection(url)) {
            TestServer.exec(direct, QueryTest.CUSTOMER, "INSERT INTO customer VALUES (3, 'Cid', 'Paris')", ORDERS,
                    "INSERT INTO orders VALUES (10, 1, 5.5, '2026-05-01')");
        }
        // Passed as an extra node, so it is placed after the H2 node in the nodes section; the
        // file path stands where a database name goes.
        DriverInfo node = new DriverInfo((short) 12, "localhost", 0, file.toString(), "", "", (short) 10, (short) 10);
        try (TestServer s = new TestServer(new String[][]{{QueryTest.NODE0[0], QueryTest.NODE0[1], ORDERS}}, "multi", 10, false, node);
                TestServer.Client c = s.client("user");
                Connection direct = DriverManager.getConnection(url)) {
            // The node must have been marked active when the server connected to its nodes.
            assertTrue(node.getActive());
            List<String> paris = new ArrayList<>(c.query("SELECT name FROM customer WHERE city = 'Paris'"));
            // Sorted because rows from two nodes arrive in no fixed order.
            Collections.sort(paris);
            assertEquals(List.of("Ann", "Cid"), paris);
            assertEquals(List.of("Ann|5.5"), c.query("SELECT c.name, o.amount FROM customer c JOIN orders o ON c.id = o.customer_id"));

            // Under "multi" the row is inserted on both nodes, so the count is 2.
            assertEquals(2, c.update("INSERT INTO orders VALUES (17, 3, 2.5, '2026-06-01')"));
            // Ids come back as doubles because TestServer.rows renders every number through
            // doubleValue; 17 appears once per node and 10 only from SQLite.
            assertEquals(List.of("10.0", "17.0", "17.0"), c.query("SELECT id FROM orders ORDER BY id"));
            assertEquals(2, c.update("UPDATE customer SET city = 'Lyon' WHERE name = 'Cid' OR name = 'Ann'"));
            // The SQLite file holds only Cid's customer row, now moved to Lyon.
            assertEquals(List.of("Lyon"), TestServer.rows(direct, "SELECT city FROM customer"));
            // Only order 10 has an amount above 5, and it exists only on SQLite.
            assertEquals(1, c.update("DELETE FROM orders WHERE amount > 5"));
            assertEquals(List.of("17.0|3.0|2.5|2026-06-01"), TestServer.rows(direct, "SELECT * FROM orders"));

            // even, one row a node: the row that goes to the SQLite node alone is rendered for SQLite
            List<String> sent = new ArrayList<>();
            Handler capture = new Handler() {
                @Override
                public void publish(LogRecord r) {
                    sent.add(r.getMessage());
                }

                @Override
                public void flush() {
                }

                @Override
                public void close() {
                }
            };
            // The handler sees what Listener logs while it is attached and is removed right after
            // the two inserts.
            Logger.getLogger(Listener.class.getName()).addHandler(capture);
            // The config object is shared with the running Listener, so the switch takes effect on
            // the next request.
            s.cfs.setDistributionMethod("even");
            s.cfs.setRecordsPerBatch("1");
            // With "even" and one row per batch, consecutive single-row inserts go to different
            // nodes, each counted 1.
            assertEquals(1, c.update("INSERT INTO orders VALUES (18, 3, 1.5, '2026-06-02')"));
            assertEquals(1, c.update("INSERT INTO orders VALUES (19, 3, 1.5, '2026-06-03')"));
            Logger.getLogger(Listener.class.getName()).removeHandler(capture);
            // The captured messages are the failure text, so a miss shows what was actually sent.
            assertTrue(sent.stream().anyMatch(m -> m.startsWith("Sending DDL query to org.sqlite.JDBC node: INSERT")), sent.toString());
            c.update("DROP TABLE orders");
            // sqlite_master lists the tables still in the file, so only customer should remain
            // after the DROP.
            assertEquals(List.of("customer"), TestServer.rows(direct, "SELECT name FROM sqlite_master WHERE type = 'table'"));
        }
    }
}
