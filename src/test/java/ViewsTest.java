/*
 * Checks each view against its controller without starting JavaFX. Every FXML file is read as
 * namespace-aware XML, and the controller class is loaded without being initialized. The fx:id and
 * "#handler" values found in the view are then matched against the controller's declared fields
 * and methods, both ways. ModifyNodeDialog and AddNodeDialog share one controller, so each of
 * those views must wire all of its @FXML members.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import javafx.fxml.FXML;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Checks each view against its controller without a display: every fx:id names a controller
 * field of a matching type, every @FXML field has an fx:id, every "#handler" names a controller
 * method, and every @FXML method other than initialize and Login is wired in the view.
 */
class ViewsTest {

    /**
     * The FXML namespace, under which fx:controller and fx:id are read.
     */
    private static final String FX = "http://javafx.com/fxml/1";

    @ParameterizedTest
    @CsvSource({"FXMLDocument, FXMLDocumentController", "Login, LoginController",
        "AddNodeDialog, AddNodeDialogController", "ModifyNodeDialog, AddNodeDialogController",
        "AddSSHDialog, AddSSHDialogController", "AddEntry, AddEntryController",
        "AddUsers, AddUserController", "AddAdministrator, AddAdministratorController"})
    void viewMatchesController(String view, String controllerName) throws Exception {
        ClassLoader cl = getClass().getClassLoader();
        // false keeps the controller's static initializers from running, since no JavaFX toolkit
        // is up.
        Class<?> controller = Class.forName(controllerName, false, cl);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Element root = dbf.newDocumentBuilder().parse(cl.getResourceAsStream(view + ".fxml")).getDocumentElement();
        // The view must name this exact controller in fx:controller.
        assertEquals(controllerName, root.getAttributeNS(FX, "controller"), view);

        Set<String> ids = new HashSet<>();
        Set<String> handlers = new HashSet<>();
        NodeList all = root.getElementsByTagName("*");
        // Starting at -1 checks the root element too, since getElementsByTagName returns only its
        // descendants.
        for (int i = -1; i < all.getLength(); i++) {
            Element e = i < 0 ? root : (Element) all.item(i);
            String id = e.getAttributeNS(FX, "id");
            if (!id.isEmpty()) {
                ids.add(id);
                Field f = null;
                // Declared field names are unique within a class, so at most one field matches.
                for (Field g : controller.getDeclaredFields()) {
                    f = g.getName().equals(id) ? g : f;
                }
                assertNotNull(f, view + ": no controller field " + id);
                Class<?> type = controlClass(e.getLocalName(), cl);
                // The check is skipped when the element is not a control or layout class;
                // otherwise the field's type must accept the element's class, such as a Control
                // field for a Button.
                assertTrue(type == null || f.getType().isAssignableFrom(type), view + ": type of " + id);
            }
            NamedNodeMap attrs = e.getAttributes();
            for (int j = 0; j < attrs.getLength(); j++) {
                String value = attrs.item(j).getNodeValue();
                // Any attribute value starting with "#" is taken as a handler name, so
                // onAction="#save" adds "save".
                if (value.startsWith("#")) {
                    handlers.add(value.substring(1));
                }
            }
        }
        Set<String> methods = new HashSet<>();
        for (Method m : controller.getDeclaredMethods()) {
            String n = m.getName();
            methods.add(n);
            // initialize and Login may carry @FXML without being wired in the view.
            assertTrue(!m.isAnnotationPresent(FXML.class) || n.equals("initialize") || n.equals("Login")
                    || handlers.contains(n), view + ": @FXML method not wired: " + n);
        }
        for (String h : handlers) {
            assertTrue(methods.contains(h), view + ": no controller method " + h);
        }
        for (Field f : controller.getDeclaredFields()) {
            assertTrue(!f.isAnnotationPresent(FXML.class) || ids.contains(f.getName()),
                    view + ": no fx:id for @FXML field " + f.getName());
        }
    }

    /** The control or layout class an element name stands for, or null when neither. */
    private static Class<?> controlClass(String name, ClassLoader cl) {
        // Tries javafx.scene.control first and then javafx.scene.layout, again without
        // initializing the class.
        for (String pkg : new String[] {"javafx.scene.control.", "javafx.scene.layout."}) {
            try {
                return Class.forName(pkg + name, false, cl);
            } catch (ClassNotFoundException e) {
                // not in this package
            }
        }
        return null;
    }
}
