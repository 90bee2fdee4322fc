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
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;

/**
 * Controller for the dialog that adds a user.
 *
 * Stores the username, a hash of the entered password and the DDL query setting as login information.
 *
 */
public class AddUserController implements Initializable {

	// JavaFX buttons and text fields from file
    @FXML private TextField Username;
    @FXML private TextField Password;
    @FXML private TextField ConfirmPassword;
    @FXML private Button Add;
    @FXML private Button Cancel;
    @FXML private AnchorPane AnchorPaneUsers;
    /**
     * The checkbox state is stored in the LoginInfo when Add succeeds.
     */
    @FXML private CheckBox EnableDDLQueriesCheckbox;

    // Class variables
    private LoginInfo li;
    /**
     * Set to true only after a successful add; the caller reads it once the window hides.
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
    * Sets DDL Query checkbox on 'Add User' dialog.
    * @param b Boolean value to select/deselect checkbox
    */
    public void setDDLCheckbox(boolean b) {
        EnableDDLQueriesCheckbox.setSelected(b);
    }

    /**
    * Returns the DDL Query checkbox of the 'Add User' dialog
    */
    public CheckBox getDDLCheckbox() {
        // Returns the control itself, so the caller can read or change its state directly.
        return EnableDDLQueriesCheckbox;
    }
    
    /**
     * Hides window when cancel button is clicked
     * @param event Mouse click on cancel button
     */
    @FXML
    private void OnClickCancel(ActionEvent event) {
    	// Close window, return no value
    	AnchorPaneUsers.getScene().getWindow().hide();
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
     * If passwords match, username, hash of password and DDL setting are stored as login information
     * @param event Mouse click on add button
     */
    @FXML
    private void OnClickAdd(ActionEvent event) {
    	// Store passwords
    	String pw = Password.getText();
    	String pw2 = ConfirmPassword.getText();
    	
    	// If not equal, raise error, do nothing
    	if (pw.equals(pw2)) {
    		// Only the BCrypt hash with a fresh salt is stored, so equal passwords give different
    		// hashes.
    		pw = BCrypt.hashpw(pw, BCrypt.gensalt());
    		// Unlike the administrator dialog, this uses the three-argument form and adds the DDL
    		// setting.
    		li = new LoginInfo(Username.getText(),pw, EnableDDLQueriesCheckbox.isSelected());
    		
    		buttonPressed = true;
    		// Close window, return value
    		AnchorPaneUsers.getScene().getWindow().hide();
    	}
    	else {
    		// On a mismatch, li and buttonPressed stay unchanged and the dialog stays open for
    		// another try.
    		Alert alert = new Alert(AlertType.ERROR);
        	alert.setTitle("Registration error");
        	alert.setHeaderText("The passwords did not match");
        	alert.showAndWait();
    	}
    }
}
