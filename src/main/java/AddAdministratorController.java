import org.mindrot.jbcrypt.BCrypt;
import Login.LoginInfo;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;

/**
 * Controller for the dialog that adds an administrator.
 *
 * Stores the username and a hash of the entered password as login information.
 *
 */
public class AddAdministratorController implements Initializable {

	// JavaFX buttons and text fields from file
    @FXML private TextField Username;
    @FXML private TextField Password;
    @FXML private TextField ConfirmPassword;
    @FXML private Button Add;
    @FXML private Button Cancel;
    @FXML private AnchorPane AnchorPaneAdministrator;

    // Class variables
    private LoginInfo li;
    /**
     * Set to true only after a successful add, so the caller can read it once the window hides to
     * tell an add from a cancel or a closed window.
     */
    public boolean buttonPressed = false;
    
    /**
     * No action on initialization
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }
    
    /**
     * Sets username in field
     * @param s Username text from previous file
     */
    public void setUsername(String s) {
    	Username.setText(s);
    }
    
    /**
     * Hides window when cancel button is clicked
     * @param event Mouse click on cancel button
     */
    @FXML
    private void OnClickCancel(ActionEvent event) {
    	// Close window, return no value
    	AnchorPaneAdministrator.getScene().getWindow().hide();
    }
    
    /**
     * Returns login information
     * @return Login information for user
     */
    public LoginInfo getLoginInfo() {
    	// Null until Add succeeds with matching passwords.
    	return li;
    }

    /**
     * If passwords match, username and hash of password are stored as login information
     * @param event Mouse click on add button
     */
    @FXML
    private void OnClickAdd(ActionEvent event) {
    	// Store passwords
    	String pw = Password.getText();
    	String pw2 = ConfirmPassword.getText();
    	
    	// If not equal, raise error, do nothing
    	if (pw.equals(pw2)) {
    		// Only the BCrypt hash is stored, never the typed text. Each call makes a new salt, so
    		// the same password gives a different hash every time.
    		pw = BCrypt.hashpw(pw, BCrypt.gensalt());
    		li = new LoginInfo(Username.getText(),pw);
    		
    		buttonPressed = true;
    		// Close window, return value
    		AnchorPaneAdministrator.getScene().getWindow().hide();
    	}
    	else {
    		// On a mismatch, li and buttonPressed stay unchanged and the window stays open so the
    		// user can try again.
    		Alert alert = new Alert(AlertType.ERROR);
        	alert.setTitle("Registration error");
        	alert.setHeaderText("The passwords did not match");
        	alert.showAndWait();
    	}
    }
}
