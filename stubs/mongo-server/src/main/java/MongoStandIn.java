// A stand-in for a MongoDB server, for trying MongoDB nodes here: no MongoDB server can be had
// on this machine. It speaks the MongoDB wire protocol on 127.0.0.1 and keeps every database in
// memory, so all data is lost when it stops.
//
// Start: mvn -q -f stubs/mongo-server/pom.xml compile exec:java -Dexec.args=27017

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.concurrent.CountDownLatch;

/**
 * An in-memory MongoDB server (de.bwaldvogel.mongo.MongoServer with a MemoryBackend) bound to
 * 127.0.0.1 that runs until it is killed.
 */
public class MongoStandIn {

    /**
     * Serves on the port given as the first argument, 27017 by default, until killed.
     *
     * @param args the port, optional
     * @throws InterruptedException when the waiting main thread is interrupted
     */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 && !args[0].trim().isEmpty() ? Integer.parseInt(args[0].trim()) : 27017;
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.shutdownNow();
            stopped.countDown();
        }));
        System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
        stopped.await();
    }
}
