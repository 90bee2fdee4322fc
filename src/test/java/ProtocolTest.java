/*
 * Shares one TestServer with nodes NODE0 and NODE1 across all tests and talks to it through
 * TestServer.Client, each request being a header number plus data. A wrong password and a query
 * before login are refused. A query's result can be walked row by row and fetched whole, without
 * leaving new tables in globalConn. Metadata from both nodes, and dictionary queries over it, come
 * back. One client's node selection changes what its own queries reach, but not what another
 * client's reach.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Messages.Message;

import Metadata.DatabaseMetadataObjects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import javax.sql.rowset.RowSetMetaDataImpl;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Login, the result cursor, metadata, node selection and unknown messages over a client socket.
 */
class ProtocolTest {

    /**
     * Table names in globalConn's PUBLIC schema, compared before and after a query to catch tables
     * left behind.
     */
    static final String TABLES = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC' ORDER BY TABLE_NAME";
    static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        // Built once in @BeforeAll and shared, so no test may change node data; node selection in
        // one test applies only to that test's client.
        server = new TestServer(new String[][]{QueryTest.NODE0, QueryTest.NODE1}, "multi", 10, false);
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    static ArrayList<String> login(String user, String pw) {
        return new ArrayList<>(Arrays.asList(user, pw));
    }

    @Test
    void loginAndLogoff() throws Exception {
        // A bare Client, not server.client, so no login has happened yet.
        try (TestServer.Client c = new TestServer.Client(server.serverSocket.getLocalPort())) {
            Message m = c.send(0, login("user", "wrong"));
            // A wrong password still gets a reply with header 1, with false as its data.
            assertEquals(1, m.getHeader());
            assertEquals(false, m.getData());
        }
        try (TestServer.Client c = new TestServer.Client(server.serverSocket.getLocalPort())) {
            // A query sent without logging in is answered with header -1.
            assertEquals(-1, c.send(11, "SELECT name FROM customer").getHeader());
        }
        try (TestServer.Client c = server.client("user")) {
            // An unknown header gets -1, and the same connection still answers the next request.
            assertEquals(-1, c.send(99, null).getHeader());
            assertEquals(3, c.send(2, null).getHeader());
        }
        // Exactly one handler on the Listener logger, even after three connections in this test.
        assertEquals(1, Logger.getLogger(Listener.class.getName()).getHandlers().length);
    }

    @Test
    void cursorOverTheLastResult() throws Exception {
        // Snapshot of the global tables, compared again right after the query and once the client
        // is gone.
        List<String> before = TestServer.rows(server.globalConn, TABLES);
        try (TestServer.Client c = server.client("user")) {
            // The query matches Ann and Bob, ids 1 and 2, in id order.
            assertEquals(12, c.send(11, "SELECT id, name, city FROM customer WHERE id < 3 ORDER BY id").getHeader());
            assertEquals(before, TestServer.rows(server.globalConn, TABLES));
            assertEquals(true, c.send(26, null).getData());
            // Column indexes start at 1: index 1 is id, and the requests below read it by index or
            // by the label ID, getting it back as several number types and as the string "1".
            assertEquals(1, ((Number) c.send(100, 1).getData()).intValue());
            assertEquals("Ann", c.send(103, "NAME").getData());
            assertEquals("Paris", c.send(102, 3).getData());
            assertEquals(1, c.send(112, 1).getData());
            assertEquals(1L, c.send(115, "ID").getData());
            // The id column reads as 1.0 here and as "1.0" in the full rows fetched below.
            assertEquals(1.0, c.send(108, 1).getData());
            assertEquals("1", c.send(122, 1).getData());
            assertEquals(true, c.send(26, null).getData());
            assertEquals("Bob", c.send(101, "NAME").getData());
            // The third move returns false because only two rows matched.
            assertEquals(false, c.send(26, null).getData());
            RowSetMetaDataImpl md = (RowSetMetaDataImpl) c.send(46, null).getData();
            assertEquals(3, md.getColumnCount());
            // Labels come back upper case: NAME for the name column.
            assertEquals("NAME", md.getColumnLabel(2));
            assertEquals(List.of("1.0|Ann|Paris", "2.0|Bob|Rome"), TestServer.rows((javax.sql.rowset.CachedRowSet) c.send(18, null).getData()));
            assertEquals(23, c.send(23, null).getHeader());
        }
        assertEquals(before, TestServer.rows(server.globalConn, TABLES));
    }

    @Test
    void metadataAndDictionary() throws Exception {
        try (TestServer.Client c = server.client("user")) {
            Message m = c.send(15, null);
            assertEquals(16, m.getHeader());
            // One metadata object per node.
            assertEquals(2, ((DatabaseMetadataObjects) m.getData()).size());
            assertEquals(12, c.send(17, "SELECT TABLE_NAME FROM TABLES ORDER BY TABLE_NAME").getHeader());
            // Only CUSTOMER is listed, though the table also exists on both nodes and NODE1 holds
            // orders too.
            assertEquals(List.of("CUSTOMER"), TestServer.rows((javax.sql.rowset.CachedRowSet) c.send(18, null).getData()));
            assertEquals(12, c.send(17, "SELECT COLUMN_NAME FROM COLUMNS WHERE TABLE_NAME = 'CUSTOMER' ORDER BY ORDINAL_POSITION").getHeader());
            // Columns come back in their declared order, through ORDINAL_POSITION.
            assertEquals(List.of("ID", "NAME", "CITY"), TestServer.rows((javax.sql.rowset.CachedRowSet) c.send(18, null).getData()));
        }
    }

    @Test
    void selectNodesBeforeAndAfterAQuery() throws Exception {
        // Two clients, so the second can show that selection belongs to one connection.
        try (TestServer.Client c = server.client("user"); TestServer.Client other = server.client("user")) {
            // Before any selection, all four customers from both nodes.
            assertEquals(4, c.query("SELECT name FROM customer").size());
            // The booleans pick nodes by position: false, true leaves only NODE1, whose customers
            // are Cid and Dan.
            Message m = c.send(19, new ArrayList<>(Arrays.asList(false, true)));
            assertEquals(19, m.getHeader());
            List<String> rows = c.query("SELECT name FROM customer");
            Collections.sort(rows);
            assertEquals(List.of("Cid", "Dan"), rows);
            // true, false leaves only NODE0, with Ann and Bob.
            assertEquals(19, c.send(19, new ArrayList<>(Arrays.asList(true, false))).getHeader());
            assertEquals(List.of("Ann", "Bob"), c.query("SELECT name FROM customer ORDER BY name"));
            assertEquals(4, other.query("SELECT name FROM customer").size());
            // Selection leaves the server's own node and metadata lists at two entries each.
            assertTrue(server.nodes.size() == 2 && server.metadata.size() == 2);
        }
    }
}
