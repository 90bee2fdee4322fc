/*
 * Drives JavaFX controllers without a window. controller() starts the JavaFX platform at most
 * once, creates the controller and fills each @FXML field with a freshly constructed control
 * through TestServer.set. One test invokes the add-entry dialog's private add handler by
 * reflection with a null event and expects no press and no entry. The other runs the main window
 * controller as a Runnable server twice on one port, logging in and querying each time, then
 * clears acceptingConnections, opens one connection and expects the thread to end within 30
 * seconds.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;

import org.junit.jupiter.api.Test;

/**
 * Correspondence entries and the server start and stop through the controllers, their controls
 * made without a window.
 */
class ControllersTest {

    /** A controller whose @FXML controls are new, unshown ones. */
    static <T> T controller(Class<T> type) throws Exception {
        try {
            // Platform.startup throws IllegalStateException when the toolkit is already running,
            // as it is after the first controller in the same JVM.
            Platform.startup(() -> { });
        } catch (IllegalStateException e) {
            // started by an earlier test
        }
        T controller = type.getConstructor().newInstance();
        for (Field f : type.getDeclaredFields()) {
            if (f.isAnnotationPresent(FXML.class)) {
                // Each @FXML field's type needs a public no-argument constructor, or
                // getConstructor throws NoSuchMethodException.
                TestServer.set(controller, f.getName(), f.getType().getConstructor().newInstance());
            }
        }
        return controller;
    }

    @Test
    void entryWaitsForANode() throws Exception {
        AddEntryController dialog = controller(AddEntryController.class);
        dialog.setURLs(new ArrayList<>(List.of(new DriverInfo((short) 7, "localhost", 9092, "n", "sa", "", (short) 10, (short) 10))));
        Method add = AddEntryController.class.getDeclaredMethod("OnClickAdd", ActionEvent.class);
        add.setAccessible(true);
        // The cast to ActionEvent makes null a single argument to the handler rather than a null
        // argument array for invoke.
        add.invoke(dialog, (ActionEvent) null);
        assertFalse(dialog.buttonPressed);
        assertTrue(dialog.getEntry().isEmpty());
    }

    /**
     * The window controller gets the TestServer's configuration and global connection through its
     * private fields, so it serves the same node data that the client then queries.
     */
    @Test
    void serverStopsAndStartsAgain() throws Exception {
        try (TestServer s = new TestServer(new String[][]{QueryTest.NODE0}, "multi", 10, false)) {
            FXMLDocumentController window = controller(FXMLDocumentController.class);
            TestServer.set(window, "cfs", s.cfs);
            TestServer.set(window, "globalConn", s.globalConn);
            // Binding port 0 picks a free port, which is closed again before the server thread
            // binds it.
            try (ServerSocket probe = new ServerSocket(0)) {
                s.cfs.setPort(probe.getLocalPort());
            }
            // Two rounds show that after a stop the port is released and a new thread can listen
            // on it again.
            for (int start = 0; start < 2; start++) {
                Thread server = new Thread(window);
                server.start();
                try (TestServer.Client c = connect(s.cfs.getPort())) {
                    assertEquals(true, c.send(0, new ArrayList<>(Arrays.asList("user", "pw"))).getData());
                    assertEquals(List.of("Ann", "Bob"), c.query("SELECT name FROM customer ORDER BY name"));
                }
                TestServer.set(window, "acceptingConnections", false);
                // After the flag is cleared, this one connection is opened and closed; the thread
                // is then given up to 30 seconds to end.
                new Socket("localhost", s.cfs.getPort()).close();
                server.join(30000);
                assertFalse(server.isAlive());
            }
        }
    }

    /** A client of the server once it listens. */
    static TestServer.Client connect(int port) throws Exception {
        // Retries until the server thread listens: a ConnectException is retried every 100 ms, and
        // on the 301st failure, about 30 seconds in, it propagates.
        for (int tries = 0; ; tries++) {
            try {
                return new TestServer.Client(port);
            } catch (ConnectException e) {
                if (tries == 300) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }
}
