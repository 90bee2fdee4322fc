/*
 * Drives DDL, inserts, LOAD, INSERT ... SELECT, updates, deletes and drops through a TestServer
 * with two H2 nodes and checks each node's row counts directly. Under "even" distribution, rows
 * fill one node a batch at a time, and that position carries over between requests. Under "multi"
 * every node gets the row. A row in the correspondence table makes a DROP use another table name
 * on one node, and a user without the right flag is refused with header -1.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import Messages.Message;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * DDL and updates (message 13) spread over two nodes, answered with a count.
 */
class UpdateTest {

    static int count(TestServer s, int node, String table) throws Exception {
        // The count arrives as "2.0" from TestServer.rows, so ".0" is removed before parsing.
        return Integer.parseInt(TestServer.rows(s.direct.get(node), "SELECT COUNT(*) FROM " + table).get(0).replace(".0", ""));
    }

    @Test
    void ddlAndUpdatesOverTwoNodes() throws Exception {
        // "SELECT 1" only gives each node something to run; both nodes start with no tables.
        try (TestServer s = new TestServer(new String[][]{{"SELECT 1"}, {"SELECT 1"}}, "even", 2, false);
                TestServer.Client c = s.client("user")) {
            // DDL is answered with a count of 0.
            assertEquals(0, c.update("CREATE TABLE t (id INT, v VARCHAR(10))"));
            assertEquals(0, c.update("CREATE TABLE t2 (id INT)"));
            assertEquals(0, c.update("ALTER TABLE t2 ADD COLUMN v VARCHAR(10)"));
            // Header 15 asks for the metadata, and after the CREATE its entry 1 lists exactly one
            // table named t.
            Metadata.DatabaseMetadataObjects md = (Metadata.DatabaseMetadataObjects) c.send(15, null).getData();
            assertEquals(1, md.get(1).getTablesRecords(null, null, "t", null).size());

            // even: node after node, records-per-batch rows each, across requests
            for (int i = 1; i <= 4; i++) {
                assertEquals(1, c.update("INSERT INTO t (id, v) VALUES (" + i + ", 'v" + i + "')"));
            }
            // With a batch size of 2, rows 1 and 2 land on node 0 and rows 3 and 4 on node 1, so
            // each node holds 2.
            assertEquals(2, count(s, 0, "t"));
            assertEquals(2, count(s, 1, "t"));

            // a LOAD spreads its rows the same way
            File f = Files.createTempFile("load", ".txt").toFile();
            f.deleteOnExit();
            // The first line names the columns; the four data lines below it add two rows to each
            // node, taking both counts from 2 to 4.
            Files.write(f.toPath(), List.of("id|v", "5|'e'", "6|'f'", "7|'g'", "8|'h'"));
            assertEquals(4, c.update("LOAD DATA INFILE '" + f.getAbsolutePath() + "' INTO TABLE t FIELDS TERMINATED BY '|'"));
            assertEquals(4, count(s, 0, "t"));
            assertEquals(4, count(s, 1, "t"));
            // A missing file is answered with header -1 rather than a count.
            assertEquals(-1, c.send(13, "LOAD DATA INFILE '" + f.getAbsolutePath() + ".missing' INTO TABLE t").getHeader());

            // multi: every node
            s.cfs.setDistributionMethod("multi");
            // Under "multi" the row goes to both nodes, so the count is 2 and t holds 10 rows in
            // all.
            assertEquals(2, c.update("INSERT INTO t (id, v) VALUES (9, 'x')"));

            // Ten rows come from t, and t2 holds ten rows in total across both nodes afterwards.
            assertEquals(10, c.update("INSERT INTO t2 (id, v) SELECT id, v FROM t"));
            assertEquals(10, count(s, 0, "t2") + count(s, 1, "t2"));

            // Row 9 is on both nodes, so both the update and the delete count 2, leaving 8 rows in
            // t.
            assertEquals(2, c.update("UPDATE t SET v = 'z' WHERE id = 9"));
            assertEquals(List.of("z"), TestServer.rows(s.direct.get(1), "SELECT v FROM t WHERE id = 9"));
            assertEquals(2, c.update("DELETE FROM t WHERE id = 9"));
            assertEquals(8, count(s, 0, "t") + count(s, 1, "t"));

            c.update("DROP TABLE t");
            c.update("DROP TABLE IF EXISTS t2");
            // After both drops, neither node's PUBLIC schema has any table left.
            for (int node = 0; node < 2; node++) {
                assertEquals(List.of("0.0"), TestServer.rows(s.direct.get(node), "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'"));
            }
        }
    }

    @Test
    void dropIsRenamedPerNodeThroughCorrespondence() throws Exception {
        // Node 0 calls the table "client" and node 1 calls it "customer".
        try (TestServer s = new TestServer(new String[][]{{"CREATE TABLE client (id INT)"}, {"CREATE TABLE customer (id INT)"}}, "multi", 10, false);
                TestServer.Client c = s.client("user")) {
            String url = ((DriverInfo) s.cfs.getNodesSection().get(0)).getUrl();
            // The row ties customer on every node to client on node 0, found by that node's URL.
            TestServer.exec(s.globalConn, "INSERT INTO correspondence VALUES ('customer', 'id', '" + url + "', 'client', 'id', 1)");
            // Each node's table must be dropped under its own name for both nodes to end with no
            // tables.
            c.update("DROP TABLE customer");
            for (int node = 0; node < 2; node++) {
                assertEquals(List.of("0.0"), TestServer.rows(s.direct.get(node), "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'"));
            }
        }
    }

    @Test
    void userWithoutDdlIsRefused() throws Exception {
        try (TestServer s = new TestServer(new String[][]{{"CREATE TABLE t (id INT)"}}, "multi", 10, false);
                TestServer.Client c = s.client("reader")) {
            // "reader" was added with the flag set to false, so the insert is refused with -1 and
            // t stays empty.
            Message m = c.send(13, "INSERT INTO t (id) VALUES (1)");
            assertEquals(-1, m.getHeader());
            assertEquals(0, count(s, 0, "t"));
        }
    }
}
