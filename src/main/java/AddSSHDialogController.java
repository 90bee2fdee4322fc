import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;

/**
 * Dialog that collects SSH tunnel settings and returns them as a TunnelInfo.
 */
public class AddSSHDialogController implements Initializable {
	
	// JavaFX buttons and text fields from file
    @FXML private TextField host;
    /**
     * Ports are kept as text and passed to TunnelInfo without parsing.
     */
    @FXML private TextField remotePort;
    @FXML private TextField localPort;
    @FXML private TextField user;
    @FXML private TextField password;
    @FXML private Button Add;
    @FXML private Button Cancel;
    @FXML private AnchorPane AnchorPaneSSH;

    // Class variables
    private TunnelInfo ti;
    /**
     * Set to true only by Add; the caller reads it after the window hides.
     */
    public boolean buttonPressed = false;
    
    /**
     * No action on initialization
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }
    
    /**
     * Sets host in field
     * @param h Host text from previous file
     */
    public void setHost(String h) {
        host.setText(h);
    }
   
	/**
    * Sets remote port in field
    * @param p Remote port text from previous file
    */
    public void setRemotePort(String p) {
        remotePort.setText(p);
    }
    
    /**
     * Sets local port in field
     * @param p Local port text from previous file
     */
    public void setLocalPort(String p) {
        localPort.setText(p);
    }
    
    /**
     * Sets user in field
     * @param u User text from previous file
     */
    public void setUser(String u) {
        user.setText(u);
    }
    
    /**
     * Sets password in field
     * @param p Password text from previous file
     */
    public void setPassword(String p) {
        password.setText(p);
    }
    
    /**
     * Hides window when cancel button is clicked
     * @param event Mouse click on cancel button
     */
    @FXML
    private void OnClickCancel(ActionEvent event) {
        // Close window, return no value
        AnchorPaneSSH.getScene().getWindow().hide();
    }
    
    /**
     * Returns SSH tunnel information
     * @return SSH tunnel information for connection
     */
    public TunnelInfo getTunnelInfo() {
        // Null until Add is pressed.
        return ti;
    }


    /**
     * Creates the tunnel information from the fields and closes the window
     * @param event Mouse click on add button
     */
    @FXML
    private void OnClickAdd(ActionEvent event) {
        // Create tunnel information from text fields
        ti = new TunnelInfo(host.getText(), remotePort.getText(), localPort.getText(), user.getText(), password.getText());

        if (ti != null) {
            buttonPressed = true;
            // Close window, return value
            AnchorPaneSSH.getScene().getWindow().hide();
        }
    }
}
