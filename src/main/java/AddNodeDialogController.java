import Metadata.DBDriverTypes;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;

/**
 * Dialog for a database node's connection details. It builds a DriverInfo from the fields, can
 * test the connection, and writes the configuration on OK.
 */
public class AddNodeDialogController {

    // closing Anchor Pane
    @FXML
    private AnchorPane AddNodeAnchorPane;

    // database type choice box
    @FXML
    private ChoiceBox DriverSelection;

    // buttons
    @FXML
    private Button okButton;
    @FXML
    private Button cancelButton;
    @FXML
    private Button testConnection;

    // text boxes
    @FXML
    private TextField host;
    @FXML
    private TextField port;
    @FXML
    private TextField db;
    @FXML
    private TextField username;
    @FXML
    private TextField powerFactor;
    @FXML
    private TextField diskSize;

    // password field
    @FXML
    private PasswordField password;

    // label 
    @FXML
    private Label portWarning;


    // button pressed to close dialog
    public boolean buttonPressed = false;

    // configuration setting data structure
    private ConfigFileStructure cfs = new ConfigFileStructure();
    // location of the configuration file
    private final String configFileLocation = ConfigFileStructure.DEFAULT_CONF_FILE_NAME;

    /**
     * Initialize drop down database types and default value
     */
    @FXML
    private void initialize() {
        // The driver type is the selected index, so the order of this list sets the type codes
        // used elsewhere, such as 2 and 12.
        DriverSelection.setItems(DBDriverTypes.getDriverList());
        // The default must match an entry of the driver list text to show as selected.
        DriverSelection.setValue("Oracle Server");
    }

    /**
     * The okay button closes the dialog and writes the configuration structure
     * to the configuration file.
     */
    @FXML
    private void okPressed() {

        // get the driver
        DriverInfo di = getDriverInfo();

        // A null result means the port was not all digits. In that case the dialog stays open with
        // the port warning shown.
        if (di != null) {
            // set button pressed to true and close dialog
            buttonPressed = true;
            // The window is hidden before the file is written, so any write error is reported in
            // an alert after the dialog has closed.
            AddNodeAnchorPane.getScene().getWindow().hide();

            // open the configuration file
            File configFile = new File(configFileLocation);

            // create the file if needed and write the configuration
            try {
                // exists() short-circuits, so createNewFile runs only when the file is missing. A
                // false result from it goes to the else branch.
                if ((configFile.exists() || configFile.createNewFile())) {

                    if (configFile.canWrite()) {

                        // Without append mode, the whole file is replaced by the contents of cfs.
                        FileWriter fw = new FileWriter(configFile);

                        // write the configuration data to the file
                        fw.write(cfs.toString());

                        // close the file
                        fw.close();
                    } else {

                        Alert alert = new Alert(AlertType.ERROR);
                        alert.setTitle("Error writing to file");
                        alert.setHeaderText("ERROR can not write to conf file: ");
                        alert.setContentText(configFile.toString());
                        alert.showAndWait();

                        System.err.println("ERROR can not write to conf file: " + configFile.toString());
                    }
                } else {

                    Alert alert = new Alert(AlertType.ERROR);
                    alert.setTitle("Error creating new file");
                    alert.setHeaderText("ERROR can not create configuration file: ");
                    alert.setContentText(configFile.toString());
                    alert.showAndWait();

                    System.err.println("ERROR can not write to conf file: " + configFile.toString());
                }
            } catch (IOException e) {

                Alert alert = new Alert(AlertType.ERROR);
                alert.setTitle("Error writing to file");
                alert.setHeaderText("ERROR can not write to conf file: " + configFile.toString());
                alert.setContentText(e.getMessage());
                alert.showAndWait();

                System.err.println("ERROR can not write to conf file: " + configFile.toString());
                System.err.println(e.getMessage());
            }

        }
    }

    /**
     * If a user presses cancel, no database is saved.
     */
    @FXML
    private void cancelPressed() {
        // Resets the flag so a cancel is never reported as an add.
        buttonPressed = false;
        AddNodeAnchorPane.getScene().getWindow().hide();
    }

    /**
     * This method takes created driver object and tests a connection to the
     * database. 
     */
    @FXML
    private void testConnection() {

    // get the driver object
        DriverInfo di = getDriverInfo();
        // If the port is invalid, di is null and di.getDriver() throws NullPointerException. That
        // exception is caught below as "Driver file not found."
        try {

            // Loads the JDBC driver class by name. A missing class lands in the
            // ClassNotFoundException handler.
            Class.forName(di.getDriver());
            Connection conn;

            // these driver types take the credentials differently
            if (di.getDriverType() == 2) {

                // For type 2, the credentials are appended to the URL as ";user=...;password=..."
                // instead of being passed separately.
                conn = DriverManager.getConnection(di.getUrl() + ";user=" + di.getUser() + ";password=" + di.getPwd());
            } else if (di.getDriverType() == 12) {

                // For type 12, only the URL is passed, so no user or password reaches the driver.
                conn = DriverManager.getConnection(di.getUrl());
            } else {
                conn = DriverManager.getConnection(di.getUrl(), di.getUser(), di.getPwd());
            }

            // if the connection is valid we connected and all is good.
            if (conn.isValid(0)) {

                // Reached only when isValid(0) is true; a timeout of 0 means no time limit on the
                // check.
                Alert alert = new Alert(AlertType.INFORMATION);
                alert.setTitle("DB Driver Connection Test");
                alert.setHeaderText(null);
                alert.setContentText("Connected successfully to " + DBDriverTypes.getDriverDescription(di.getDriverType()));
                alert.showAndWait();
            } else {

                Alert alert = new Alert(AlertType.WARNING);
                alert.setTitle("DB Driver Connection Test");
                alert.setHeaderText(null);
                alert.setContentText("Connection failed to " + DBDriverTypes.getDriverDescription(di.getDriverType()));
                alert.showAndWait();
            }

            // Runs in both branches, but not when an exception was thrown earlier.
            conn.close();

        } catch (ClassNotFoundException | SQLException e) {

            // the driver could not be loaded or the connection failed
            System.err.println(e.getMessage());

            Alert alert = new Alert(AlertType.WARNING);
            alert.setTitle("DB Driver Connection Test");
            alert.setHeaderText(null);
            alert.setContentText(e.getMessage());
            alert.showAndWait();

        } catch (NullPointerException e) {

            // no driver information available
            System.err.println(e.getMessage());

            Alert alert = new Alert(AlertType.WARNING);
            alert.setTitle("DB Driver Connection Test");
            alert.setHeaderText(null);
            alert.setContentText("Driver file not found.");
            alert.showAndWait();

        }
    }

    /**
     * method will return a driver object with the selected values in the object
     *
     * @return a driver object that has all of the the options for the database
     * connections and the other values.
     */
    public DriverInfo getDriverInfo() {

        // get the drive type
        short driver = (short) DriverSelection.getSelectionModel().getSelectedIndex();

        // check to make sure that the port is a proper value
        String p= port.getText();

        // One or more digits only, so empty text, signs and spaces are rejected. Digits beyond int
        // range still throw NumberFormatException in valueOf.
        if (p.matches("\\d\\d*")) {

            int pi = Integer.valueOf(p);

            short pf;

            // make sure that the power Factor is a valid integer
            if (powerFactor.getText().matches("0*\\d{1,5}") && Integer.parseInt(powerFactor.getText()) <= Short.MAX_VALUE) {
                pf = Short.parseShort(powerFactor.getText());
            } else {
                // Defaults to 10 when the field is not all digits, for example when it is blank, or
                // is above 32767.
                pf = ConfigFileStructure.DEFAULT_POWER_FACTOR;
            }

            // make sure that the disk size is a valid integer
            short ds;
            if (diskSize.getText().matches("0*\\d{1,5}") && Integer.parseInt(diskSize.getText()) <= Short.MAX_VALUE) {
                ds = Short.parseShort(diskSize.getText());
            } else {
                // Defaults to 10 when the field is not all digits or is above 32767.
                ds = ConfigFileStructure.DEFAULT_DISK_CAPACITY;
            }

            // return the driver data structure with the entered data set.
            return new DriverInfo(driver, host.getText(), pi, db.getText(), username.getText(), password.getText(), pf, ds);

        } else {
            // Shows the warning; nothing in this class hides it again.
            portWarning.setVisible(true);

            // return null on error
            return null;
        }
    }
 
    /**
    * @param driver for the current node to change with the database node information
    */
    public void setDriverSelected(DriverInfo driver){
        // Prints the driver description to standard output.
        System.out.println(DBDriverTypes.getDriverDescription(driver.getDriverType()));
        // The driver type is selected by its description text, which must match an entry of the
        // driver list.
        DriverSelection.setValue(DBDriverTypes.getDriverDescription(driver.getDriverType()));
    }

    /**
     * @param driver for the current node to change with the database node information
     */   
     public void setHostSelected(DriverInfo driver){
        host.setText(driver.getHost());
    }
    
    /**
     * @param driver for the current node to change with the database node information
     */
     public void setPortSelected(DriverInfo driver){
        port.setText(Integer.toString(driver.getPort()));
    }
    
    /**
     * @param driver for the current node to change with the database node information
     */
     public void setDBSelected(DriverInfo driver){
        db.setText(driver.getDb());
    }
    /**
     * @param driver for the current node to change with the database node information
    */
    public void setUsernameSelected(DriverInfo driver){
       username.setText(driver.getUser());
    }
    /**
     * @param driver for the current node to change with the database node information
    */
    public void setPasswordSelected(DriverInfo driver){
       password.setText(driver.getPwd());
    }
    /**
     * @param driver for the current node to change with the database node information
    */
    public void setPowerFactorSelected(DriverInfo driver){
     
       // The string concatenation turns the short value into text.
       powerFactor.setText(""+ driver.getPowerFactor() );
    }
    /**
     * @param driver for the current node to change with the database node information
    */
    public void setDiskSizeSelected(DriverInfo driver){
         diskSize.setText(""+ driver.getDiskCapacity());
    }


}
