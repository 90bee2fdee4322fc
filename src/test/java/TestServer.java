/*
 * Assembles a whole server inside the test JVM, in a fixed order. The config file with its
 * settings, users and nodes comes first; the node connections, and then the metadata built from
 * them, follow; only after that does a socket accept clients. Every accepted client gets its own
 * Listener thread sharing the same config, node connections, global connection and metadata, so a
 * test that changes the config mid-run changes what later requests do. Client speaks the
 * object-stream protocol as one request and one reply at a time, and the static rows helpers turn
 * results into comparable strings.
 */
import Login.LoginInfo;

import Messages.Message;

import Metadata.DatabaseMetadataObjects;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.rowset.CachedRowSet;

import org.h2.tools.Server;
import org.mindrot.jbcrypt.BCrypt;

/**
 * Test harness: H2 databases on a local TCP server as the nodes, and the server's client side
 * started the way the server start joins it (nodes connected, metadata and dictionary built by
 * the main window's controller, one Listener per accepted client).
 */
class TestServer implements AutoCloseable {

    /**
     * One H2 TCP server serves every TestServer in the JVM; it is started on first use and never
     * stopped here.
     */
    static Server h2;
    /**
     * Each instance takes the next number, which keeps its node and global database names apart
     * from earlier instances.
     */
    static int counter = 0;

    final ConfigFileStructure cfs;
    final Connection globalConn;
    final NodesConnector nodes;
    final DatabaseMetadataObjects metadata;
    /**
     * These connections stay open for the whole test: they let a test read a node directly, and an
     * H2 in-memory database lasts only while a connection to it is open.
     */
    final List<Connection> direct = new ArrayList<>();
    final ServerSocket serverSocket;

    /** One H2 node per SQL list, each made by that SQL, then the other given nodes. */
    TestServer(String[][] nodeSql, String distribution, int recordsPerBatch, boolean local, DriverInfo... more) throws Exception {
        if (h2 == null) {
            // Port 0 lets the system choose a free port; "-ifNotExists" lets a remote connection
            // create the in-memory database on first use.
            h2 = Server.createTcpServer("-tcp", "-tcpPort", "0", "-ifNotExists").start();
        }
        int id = ++counter;
        // The config lives in a temporary file removed when the JVM exits.
        File conf = Files.createTempFile("bluejay", ".conf").toFile();
        conf.deleteOnExit();
        cfs = new ConfigFileStructure(conf);
        cfs.setDistributionMethod(distribution);
        cfs.setRecordsPerBatch("" + recordsPerBatch);
        cfs.setLocalQueries("" + local);
        // Every user's password is "pw", hashed with BCrypt; the third argument is what separates
        // "user" from "reader", whom UpdateTest shows being refused updates.
        cfs.addUser(new LoginInfo("user", BCrypt.hashpw("pw", BCrypt.gensalt()), true));
        cfs.addUser(new LoginInfo("reader", BCrypt.hashpw("pw", BCrypt.gensalt()), false));
        for (int i = 0; i < nodeSql.length; i++) {
            // Every H2 node is given type 7 and a database name made from the instance number and
            // the node index, such as mem:n3_1.
            DriverInfo di = new DriverInfo((short) 7, "localhost", h2.getPort(), "mem:n" + id + "_" + i, "sa", "", (short) 10, (short) 10);
            Connection c = DriverManager.getConnection(di.getUrl(), "sa", "");
            // The node's SQL runs before the server connects, so its tables exist when metadata is
            // built.
            exec(c, nodeSql[i]);
            direct.add(c);
            cfs.addNode(di);
        }
        for (DriverInfo di : more) {
            cfs.addNode(di);
        }
        // The global database is an embedded in-memory one, reached directly rather than through
        // the TCP server.
        globalConn = DriverManager.getConnection("jdbc:h2:mem:global" + id, "sa", "");
        // The correspondence table starts empty; tests add rows to map a table name on one node to
        // another name.
        exec(globalConn, "CREATE TABLE correspondence (TABLE1 VARCHAR(30), ATTRIBUTE1 VARCHAR(30), NODE2 varchar(100), TABLE2 VARCHAR(30), ATTRIBUTE2 VARCHAR(30), MATCH_PCT NUMERIC(3,2))");
        nodes = new NodesConnector();
        nodes.connect_to_nodes(cfs.getNodesSection());
        // Built after the nodes are connected, because the metadata is read through those
        // connections.
        metadata = buildMetadata(cfs, globalConn, nodes);
        serverSocket = new ServerSocket(0);
        Thread accept = new Thread(() -> {
            try {
                // The loop ends only when close shuts the socket and accept throws.
                while (true) {
                    Socket s = serverSocket.accept();
                    new Thread(new Listener(s, nodes, globalConn, cfs, metadata)).start();
                }
            } catch (Exception e) {
                // closed
            }
        });
        // A daemon thread so that a blocked accept does not keep the JVM alive after the tests.
        accept.setDaemon(true);
        accept.start();
    }

    /** The metadata and dictionary that the main window's controller builds at server start. */
    static DatabaseMetadataObjects buildMetadata(ConfigFileStructure cfs, Connection globalConn, NodesConnector nodes) throws Exception {
        // Only the two fields the metadata step reads are set; no view is loaded.
        FXMLDocumentController controller = new FXMLDocumentController();
        set(controller, "cfs", cfs);
        set(controller, "globalConn", globalConn);
        Method m = FXMLDocumentController.class.getDeclaredMethod("initializeDBMetadata", NodesConnector.class);
        m.setAccessible(true);
        // The private method is called through reflection with the connected nodes, and its result
        // is the shared metadata.
        return (DatabaseMetadataObjects) m.invoke(controller, nodes);
    }

    static void set(Object o, String field, Object value) throws Exception {
        // getDeclaredField looks only at the object's own class, so the field must be declared
        // there, not inherited.
        Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(o, value);
    }

    static void exec(Connection c, String... sql) throws Exception {
        try (Statement s = c.createStatement()) {
            for (String q : sql) {
                s.execute(q);
            }
        }
    }

    /** The rows of a query on one node, each row as "v1|v2|...", in result order. */
    static List<String> rows(Connection c, String sql) throws Exception {
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            return rows(rs);
        }
    }

    static List<String> rows(ResultSet rs) throws Exception {
        List<String> rows = new ArrayList<>();
        int n = rs.getMetaData().getColumnCount();
        while (rs.next()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i <= n; i++) {
                Object o = rs.getObject(i);
                // Every number is rendered through its double value, so 3 becomes "3.0" and a
                // count of 0 becomes "0.0"; a null column appends "null".
                sb.append(i > 1 ? "|" : "").append(o instanceof Number ? Double.toString(((Number) o).doubleValue()) : o);
            }
            rows.add(sb.toString());
        }
        return rows;
    }

    Client client(String user) throws Exception {
        Client c = new Client(serverSocket.getLocalPort());
        // Header 0 carries the user name and password, and the login counts only when the reply's
        // data is Boolean true.
        Message m = c.send(0, new ArrayList<>(Arrays.asList(user, "pw")));
        if (!Boolean.TRUE.equals(m.getData())) {
            throw new IllegalStateException("login refused");
        }
        return c;
    }

    @Override
    public void close() throws Exception {
        // The socket closes first so that no new Listener starts while the connections below are
        // being closed.
        serverSocket.close();
        nodes.closeConnections();
        for (Connection c : direct) {
            c.close();
        }
        globalConn.close();
    }

    /** A client of the server's protocol. */
    static class Client implements AutoCloseable {
        final Socket socket;
        final ObjectOutputStream out;
        final ObjectInputStream in;

        Client(int port) throws Exception {
            socket = new Socket("localhost", port);
            // A reply that never comes fails the test after 60 seconds instead of hanging it.
            socket.setSoTimeout(60000);
            out = new ObjectOutputStream(socket.getOutputStream());
            // The stream header is flushed before the input stream is made, because the
            // ObjectInputStream constructor blocks until it reads the other side's header.
            out.flush();
            in = new ObjectInputStream(socket.getInputStream());
        }

        Message send(int header, Object data) throws Exception {
            // reset clears the stream's memory of objects already written, so an object sent again
            // is written in full, not as a back-reference.
            out.reset();
            out.writeObject(new Message((short) header, data));
            out.flush();
            return (Message) in.readObject();
        }

        /** Sends a query (11) and reads its whole result (18) as rows. */
        List<String> query(String sql) throws Exception {
            // A query is answered with header 12; any other header carries an error text in its
            // data.
            Message m = send(11, sql);
            if (m.getHeader() != 12) {
                throw new IllegalStateException(String.valueOf(m.getData()));
            }
            // Header 18 with no data fetches the result of the query just accepted.
            return rows((CachedRowSet) send(18, null).getData());
        }

        /** Sends a DDL or update request (13) and gives its count. */
        int update(String sql) throws Exception {
            // An update is answered with header 14 and its count; any other header is raised with
            // its data as the message.
            Message m = send(13, sql);
            if (m.getHeader() != 14) {
                throw new IllegalStateException(String.valueOf(m.getData()));
            }
            return (Integer) m.getData();
        }

        @Override
        public void close() throws Exception {
            socket.close();
        }
    }
}
