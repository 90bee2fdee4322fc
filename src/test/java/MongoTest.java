/*
 * Starts an in-memory MongoDB server, seeds shop.customer with two documents and runs a TestServer
 * with one JDBC node, NODE0, plus that MongoDB node. A query for Paris must merge Ann from the
 * JDBC node with Cid from MongoDB. INSERT, UPDATE and DELETE must each return 2 and be visible in
 * the collection, and DROP TABLE must empty it. Closing the node must leave its MongoDB connection
 * unusable.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.Test;

/**
 * Queries, DDL and updates on a MongoDB node next to a JDBC node (an in-memory MongoDB server).
 */
class MongoTest {

    @Test
    void mongoNodeBesideAJdbcNode() throws Exception {
        MongoServer mongo = new MongoServer(new MemoryBackend());
        // bind() with no argument picks an address and returns it, so the client and DriverInfo
        // use whatever host and port it chose.
        InetSocketAddress address = mongo.bind();
        MongoClient mc = new MongoClient(address.getHostString(), address.getPort());
        MongoCollection<Document> customer = mc.getDatabase("shop").getCollection("customer");
        // Ids are stored as strings; the lookups below find the inserted row by the string "5"
        // although the INSERT gives it as a number.
        customer.insertOne(new Document("id", "3").append("name", "Cid").append("city", "Paris"));
        customer.insertOne(new Document("id", "4").append("name", "Dan").append("city", "Oslo"));
        // Empty user and password, with driver type 6, for a server that asks for no login.
        DriverInfo node = new DriverInfo((short) 6, address.getHostString(), address.getPort(), "shop", "", "", (short) 10, (short) 10);
        try (TestServer s = new TestServer(new String[][]{QueryTest.NODE0}, "multi", 10, false, node);
                TestServer.Client c = s.client("user")) {
            assertEquals(2, s.nodes.getNodeCount());
            assertTrue(node.getActive());

            List<String> paris = new ArrayList<>(c.query("SELECT name FROM customer WHERE city = 'Paris'"));
            Collections.sort(paris);
            assertEquals(List.of("Ann", "Cid"), paris);

            // Each statement is expected to return 2 and is then checked directly against the
            // collection.
            assertEquals(2, c.update("INSERT INTO customer (id, name, city) VALUES (5, 'Eve', 'Rome')"));
            assertEquals("Eve", customer.find(new Document("id", "5")).first().get("name"));
            assertEquals(2, c.update("UPDATE customer SET city = 'Lyon' WHERE name = 'Eve'"));
            assertEquals("Lyon", customer.find(new Document("id", "5")).first().get("city"));
            assertEquals(2, c.update("DELETE FROM customer WHERE name = 'Eve'"));
            assertEquals(2, customer.countDocuments());
            c.update("DROP TABLE customer");
            assertEquals(0, customer.countDocuments());
            // After close, listing collections through the node's connection is expected to throw
            // IllegalStateException.
            s.nodes.get(1).close();
            assertThrows(IllegalStateException.class, () -> s.nodes.get(1).getMongoConnection().listCollectionNames().first());
        } finally {
            // The client and the in-memory server are released even when an assertion fails.
            mc.close();
            mongo.shutdown();
        }
    }
}
