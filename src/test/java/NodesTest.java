/*
 * Covers connection and metadata at start-up. NodesConnector is given the TestServer's first node
 * plus a copy with a wrong password; it counts both, marks only the first active and reports the
 * login failure. That node's DatabaseMetadataObject is then searched with mixed-case names. A
 * PostgreSQL node, run only when PGTEST_PORT is set, gets a similar check. An embedded SSH server
 * on port 22 lets the controller's private initializeTunnels open a forwarded local port, tested
 * by sending one byte through it.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import Metadata.DBDriverTypes;
import Metadata.DatabaseMetadataObject;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.jupiter.api.Test;

/**
 * Nodes connected as the server start connects them, their metadata, and SSH tunnels opened as
 * the program opens them at start.
 */
class NodesTest {

    @Test
    void nodesConnectAndAFailedNodeSaysWhy() throws Exception {
        // Two nodes: the first gets a Customer table, the second only runs SELECT 1.
        try (TestServer s = new TestServer(new String[][]{{"CREATE TABLE Customer (ID INT PRIMARY KEY, name VARCHAR(9))"}, {"SELECT 1"}}, "multi", 10, false)) {
            ArrayList<DriverInfo> nodes = new ArrayList<>(s.cfs.getNodesSection());
            DriverInfo good = nodes.get(0);
            // Same host, port and database as the good node, with only the password changed, so
            // the failure can only come from the credentials.
            DriverInfo wrong = new DriverInfo((short) 7, "localhost", good.getPort(), good.getDb(), "sa", "bad", (short) 10, (short) 10);
            nodes.add(wrong);
            NodesConnector nc = new NodesConnector();
            nc.connect_to_nodes(nodes);
            // Both nodes are counted, active or not.
            assertEquals(2, nc.getNodeCount());
            assertTrue(good.getActive());
            assertFalse(wrong.getActive());
            // The message is also the assertion text, so a failure shows what was reported.
            assertTrue(nc.resultMsg.contains("Wrong user name or password"), nc.resultMsg);
            nc.closeConnections();

            DatabaseMetadataObject md = s.metadata.get(0);
            assertEquals(good.getUrl(), md.getURL());
            assertEquals(7, DBDriverTypes.getDriverType(md.getDriverName()));
            // Lookups with customer, CUSTOMER and Name all find the table created as Customer, and
            // the column comes back as NAME, so name matching here is case-insensitive.
            assertEquals(1, md.getTablesRecords(null, null, "customer", null).size());
            assertEquals(2, md.getColumnsRecords(null, null, "CUSTOMER", null).size());
            assertEquals("NAME", md.getColumnsRecords(null, null, "customer", "Name").get(0).get(3));
            // One primary key column, ID.
            assertEquals(1, md.getPrimaryKeysRecords(null, null, null).size());
        }
    }

    @Test
    void postgresqlNode() throws Exception {
        String port = System.getenv("PGTEST_PORT");
        // Without the variable the test is skipped, not failed.
        assumeTrue(port != null, "PostgreSQL test server not configured");
        DriverInfo di = new DriverInfo((short) 1, "localhost", Integer.parseInt(port), "bluejay", "bluejay", "bluejay", (short) 10, (short) 10);
        Conn conn = new Conn(di);
        // Dropping first lets the test run again against the same database.
        TestServer.exec(conn.getConnection(), "DROP TABLE IF EXISTS item", "CREATE TABLE item (id INT PRIMARY KEY, label VARCHAR(9))");
        DatabaseMetadataObject md = new DatabaseMetadataObject(conn.getMetaData(), di.getDriverType());
        assertEquals(di.getUrl(), md.getURL());
        // For this server's driver name, getDriverType gives 1, the same type the DriverInfo was
        // built with.
        assertEquals(1, DBDriverTypes.getDriverType(md.getDriverName()));
        assertEquals(2, md.getColumnsRecords(null, null, "ITEM", null).size());
        conn.close();
    }

    @Test
    void tunnelForwardsItsLocalPort() throws Exception {
        SshServer sshd = SshServer.setUpDefaultServer();
        // TunnelInfo carries no SSH port, so the test server has to use the default port 22; if it
        // can't bind, the test is skipped.
        sshd.setPort(22);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Files.createTempFile("host", ".key")));
        // Any user name is accepted as long as the password is secret.
        sshd.setPasswordAuthenticator((user, password, session) -> "secret".equals(password));
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        try {
            sshd.start();
        } catch (Exception e) {
            assumeTrue(false, "port 22 is taken: " + e.getMessage());
        }
        try (ServerSocket remote = new ServerSocket(0); ServerSocket probe = new ServerSocket(0)) {
            // The probe is closed at once so its free port can become the tunnel's local end.
            int localPort = probe.getLocalPort();
            probe.close();
            ConfigFileStructure cfs = new ConfigFileStructure(Files.createTempFile("t", ".conf").toFile());
            TunnelInfo ti = new TunnelInfo("localhost", "" + remote.getLocalPort(), "" + localPort, "tom", "secret");
            cfs.addTunnel(ti);
            FXMLDocumentController controller = new FXMLDocumentController();
            TestServer.set(controller, "cfs", cfs);
            Method open = FXMLDocumentController.class.getDeclaredMethod("initializeTunnels");
            open.setAccessible(true);
            // The tunnel list reaches the controller only through the cfs field set above.
            open.invoke(controller);
            assertTrue(ti.getActive());
            // The served socket is the remote listener accepting the connection the tunnel makes
            // once the client connects to the local port.
            try (Socket client = new Socket("localhost", localPort); Socket served = remote.accept()) {
                client.getOutputStream().write(42);
                InputStream in = served.getInputStream();
                // One byte written at the local port arrives at the remote socket.
                assertEquals(42, in.read());
            }
            // The tunnel is marked inactive and its SSH session ended before the SSH server stops
            // in the finally block.
            ti.setActive(false);
            ti.getSession().disconnect();
        } finally {
            sshd.stop();
        }
    }
}
