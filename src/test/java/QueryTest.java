/*
 * Compares the server's answers with those of an H2 in-memory reference database that holds both
 * nodes' rows. The shared server splits customer over NODE0 and NODE1 and keeps orders only on
 * NODE1. same() runs one query both ways and compares the rows, so each test is a list of SQL
 * forms: filters, aggregates, joins across nodes, subqueries and unions. Other tests build their
 * own servers: one whose second node keeps customer under other table and column names mapped
 * through correspondence rows, an optional MariaDB node mapped the same way, and one with the last
 * constructor flag set.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each SELECT form, split over two nodes and finished in H2, gives the rows that one database
 * holding both nodes' rows gives.
 */
class QueryTest {

    static final String CUSTOMER = "CREATE TABLE customer (id INT PRIMARY KEY, name VARCHAR(20), city VARCHAR(20))";
    static final String ORDERS = "CREATE TABLE orders (id INT PRIMARY KEY, cid INT, amount DECIMAL(10,2))";
    /**
     * Customers 1 and 2 live here and 3 and 4 on NODE1, so a filter like city = 'Paris' needs both
     * nodes to find Ann and Cid.
     */
    static final String[] NODE0 = {CUSTOMER, "INSERT INTO customer VALUES (1, 'Ann', 'Paris'), (2, 'Bob', 'Rome')"};
    /**
     * Orders belong to customers 1 and 3, one on each node, so joins have to combine rows across
     * nodes.
     */
    static final String[] NODE1 = {CUSTOMER, "INSERT INTO customer VALUES (3, 'Cid', 'Paris'), (4, 'Dan', 'Oslo')",
        ORDERS, "INSERT INTO orders VALUES (10, 1, 5.00), (11, 3, 7.50), (12, 3, 1.25)"};

    static TestServer server;
    static TestServer.Client client;
    static Connection reference;

    @BeforeAll
    static void start() throws Exception {
        server = new TestServer(new String[][]{NODE0, NODE1}, "multi", 10, false);
        client = server.client("user");
        // A named in-memory H2 database, which lasts while this connection stays open.
        reference = DriverManager.getConnection("jdbc:h2:mem:reference", "sa", "");
        TestServer.exec(reference, NODE0);
        // NODE1 without its first statement, because NODE0 has already created customer in the
        // reference.
        TestServer.exec(reference, java.util.Arrays.copyOfRange(NODE1, 1, NODE1.length));
    }

    @AfterAll
    static void stop() throws Exception {
        client.close();
        server.close();
        reference.close();
    }

    /** The server's rows equal the reference rows; in order when the query orders them. */
    static void same(String sql) throws Exception {
        List<String> expected = TestServer.rows(reference, sql);
        List<String> actual = client.query(sql);
        // Without ORDER BY the row order isn't fixed, so both lists are sorted; the check looks
        // for the text ORDER BY anywhere in the SQL, subqueries and union branches included.
        if (!sql.contains("ORDER BY")) {
            Collections.sort(expected);
            Collections.sort(actual);
        }
        assertEquals(expected, actual, sql);
        // Two empty results would match, so each query must also return rows.
        assertTrue(!expected.isEmpty(), sql);
    }

    @Test
    void selectsOverTwoNodes() throws Exception {
        same("SELECT name FROM customer WHERE city = 'Paris'");
        same("SELECT c.name AS cname, c.city FROM customer c ORDER BY cname DESC");
        // AND binds tighter than OR: id > 1 AND city <> 'Rome' gives Cid and Dan, and LIKE 'A%'
        // adds Ann.
        same("SELECT * FROM customer WHERE id > 1 AND city <> 'Rome' OR name LIKE 'A%'");
        same("SELECT DISTINCT city FROM customer");
        // Counts must add up across nodes: Paris gives 2, Ann from NODE0 and Cid from NODE1.
        same("SELECT city, COUNT(*) AS n FROM customer GROUP BY city ORDER BY city");
        // Paris totals 13.75: order 10 for customer 1 (5.00) plus orders 11 and 12 for customer 3
        // (7.50 + 1.25), though customer 1 is on NODE0 and all orders are on NODE1.
        same("SELECT city, SUM(o.amount) AS total FROM customer c JOIN orders o ON c.id = o.cid GROUP BY city");
        // The filter leaves ids 1, 3 and 4; LIMIT 2 must keep 1 and 3, so the limit has to apply
        // after the nodes' rows are merged.
        same("SELECT c.id, UPPER(c.name) n FROM customer c WHERE c.id != 2 AND c.id <= 4 ORDER BY c.id ASC LIMIT 2");
        // id >= 2 drops Ann, leaving Cid and Dan.
        same("SELECT name FROM customer WHERE city IN ('Paris', 'Oslo') AND id >= 2");
    }

    @Test
    void joinOfTablesOnDifferentNodes() throws Exception {
        same("SELECT c.name, o.amount FROM customer c JOIN orders o ON c.id = o.cid ORDER BY o.amount");
        // Bob and Dan have no orders and still appear, with a null order id.
        same("SELECT c.name, o.id FROM customer c LEFT JOIN orders o ON c.id = o.cid ORDER BY c.name, o.id");
        same("SELECT c.name, o.id FROM orders o RIGHT JOIN customer c ON c.id = o.cid ORDER BY c.name, o.id");
        // amount < 6 keeps orders 10 (5.00) and 12 (1.25).
        same("SELECT c.name, o.id FROM customer c INNER JOIN orders o ON o.cid = c.id WHERE o.amount < 6 ORDER BY o.id");
    }

    @Test
    void subqueries() throws Exception {
        // Customers 1 and 3 have orders, so the result is Ann and Cid.
        same("SELECT name FROM customer WHERE id IN (SELECT cid FROM orders)");
        // id < 4 in the derived table gives Paris, Rome, Paris.
        same("SELECT t.city FROM (SELECT city FROM customer WHERE id < 4) t");
    }

    @Test
    void union() throws Exception {
        // Ann and Cid from the first branch and Dan from the second; the trailing ORDER BY sorts
        // the whole union, as UnionQuery keeps it apart from the branches.
        same("SELECT name FROM customer WHERE city = 'Paris' UNION SELECT name FROM customer WHERE city = 'Oslo' ORDER BY name");
        // UNION ALL keeps duplicates, so Paris comes back twice from each branch.
        same("SELECT city FROM customer UNION ALL SELECT city FROM customer");
        // Both branches use the alias t for different tables.
        same("SELECT t.cid FROM orders t UNION SELECT t.id FROM customer t");
        // A branch naming a missing table makes the whole query fail with header -1.
        assertEquals(-1, client.send(11, "SELECT name FROM customer UNION SELECT name FROM nosuch").getHeader());
    }

    @Test
    void renamedTableThroughCorrespondence() throws Exception {
        // NODE1's customers under other table and column names; without correspondence rows the
        // second node has no customer table to read.
        String[] renamed = {"CREATE TABLE client (cid INT, nom VARCHAR(20), ville VARCHAR(20))",
            "INSERT INTO client VALUES (3, 'Cid', 'Paris'), (4, 'Dan', 'Oslo')"};
        try (TestServer s = new TestServer(new String[][]{NODE0, renamed}, "multi", 10, false)) {
            String url = ((DriverInfo) s.cfs.getNodesSection().get(1)).getUrl();
            for (String[] pair : new String[][]{{"id", "cid"}, {"name", "nom"}, {"city", "ville"}}) {
                // One correspondence row per column, tying customer's column to client's column at
                // the second node's URL.
                TestServer.exec(s.globalConn, "INSERT INTO correspondence VALUES ('customer', '" + pair[0] + "', '" + url + "', 'client', '" + pair[1] + "', 0.9)");
            }
            try (TestServer.Client c = s.client("user")) {
                List<String> rows = c.query("SELECT name FROM customer WHERE city = 'Paris'");
                Collections.sort(rows);
                // Cid comes from the renamed table, so the WHERE on city has to reach ville on
                // that node.
                assertEquals(List.of("Ann", "Cid"), rows);
            }
        }
    }

    /** A MariaDB node's URL as DriverInfo gives it matches its correspondence entries. */
    @Test
    void mariadbNodeThroughCorrespondence() throws Exception {
        String port = System.getenv("MARIADBTEST_PORT");
        // Without the variable the test is skipped, not failed.
        assumeTrue(port != null, "MariaDB test server not configured");
        DriverInfo node = new DriverInfo((short) 5, "localhost", Integer.parseInt(port), "bluejay", "bluejay", "bluejay", (short) 10, (short) 10);
        Conn direct = new Conn(node);
        // The renamed table is created straight on the MariaDB server, outside the TestServer.
        TestServer.exec(direct.getConnection(), "DROP TABLE IF EXISTS clients", "CREATE TABLE clients (cid INT, cname VARCHAR(20), ccity VARCHAR(20))",
                "INSERT INTO clients VALUES (3, 'Cid', 'Paris'), (4, 'Dan', 'Oslo')");
        try (TestServer s = new TestServer(new String[][]{NODE0}, "multi", 10, false, node);
                TestServer.Client c = s.client("user")) {
            for (String[] pair : new String[][]{{"id", "cid"}, {"name", "cname"}, {"city", "ccity"}}) {
                // The URL written here has to be the one DriverInfo gives for the node, or the
                // entries match nothing.
                TestServer.exec(s.globalConn, "INSERT INTO correspondence VALUES ('customer', '" + pair[0] + "', '" + node.getUrl() + "', 'clients', '" + pair[1] + "', 1)");
            }
            List<String> rows = new ArrayList<>(c.query("SELECT id, name, city FROM customer"));
            Collections.sort(rows);
            // Rows from the JDBC node and the MariaDB node merge, with ids shown as 1.0 and so on.
            assertEquals(List.of("1.0|Ann|Paris", "2.0|Bob|Rome", "3.0|Cid|Paris", "4.0|Dan|Oslo"), rows);
            c.update("DROP TABLE customer");
            // DROP TABLE customer has to reach the MariaDB table through the correspondence,
            // leaving no tables in the bluejay schema.
            assertEquals(List.of("0.0"), TestServer.rows(direct.getConnection(), "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = 'bluejay'"));
        } finally {
            direct.close();
        }
    }

    @Test
    void localQueriesMode() throws Exception {
        // Same two nodes, with the last constructor flag set to true.
        try (TestServer s = new TestServer(new String[][]{NODE0, NODE1}, "multi", 10, true);
                TestServer.Client c = s.client("user")) {
            List<String> paris = new ArrayList<>(c.query("SELECT name FROM customer WHERE city = 'Paris'"));
            Collections.sort(paris);
            assertEquals(List.of("Ann", "Cid"), paris);
            // A plain column list and SELECT * both return all four customers.
            assertEquals(4, c.query("SELECT name FROM customer").size());
            assertEquals(4, c.query("SELECT * FROM customer").size());
        }
    }
}
