import Login.LoginInfo;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;

public class LoginController implements Initializable {

    @FXML
    private AnchorPane LoginToServerAnchorPane; //@brief the main pane in the Login to Server dialog
    @FXML
    private TextField UsernameTextField; //@brief the TextField for the username
    @FXML
    private PasswordField PasswordPWField; //@brief the PasswordField for the password
    
    public boolean buttonPressed = false; //@brief distinguish if the user pressed ok or cancel
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }
    
    /**
     * okPressed
     */
    @FXML
    private void okPressed (){
        //check if fields are correct
        LoginInfo li = getLoginInfo();
        if (li!=null){
            buttonPressed = true;
            LoginToServerAnchorPane.getScene().getWindow().hide();
        }
    }
    
    /**
     * cancelPressed
     */
    @FXML
    private void cancelPressed (){
        buttonPressed = false;
        System.exit(0);
    }
    
    /**
     * getLoginInfo
     * @return LoginInfo
     */
    public LoginInfo getLoginInfo(){
        return new LoginInfo(UsernameTextField.getText(),PasswordPWField.getText());
    }
}
