import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;

/**
 * Controller for the dialog that adds an entry.
 *
 * This form adds the text field attributes as values of an arraylist while taking into consideration
 * the choice box of the file.
 *
 */
public class AddEntryController implements Initializable {

	// JavaFX buttons, text fields, and choice box
    @FXML private TextField Table1;
    @FXML private TextField Attribute1;
    @FXML private ChoiceBox Node2;
    @FXML private TextField Table2;
    @FXML private TextField Attribute2;
    @FXML private TextField Match_Pct;
    @FXML private Button Add;
    @FXML private Button Cancel;
    @FXML private AnchorPane AnchorPaneEntries;

    // Class variables
    private ArrayList<String> entry = new ArrayList<String>();
    /**
     * Set to true only by Add; the caller reads it after the window hides.
     */
    public boolean buttonPressed = false;
    // Standalone URLs to display
    private ArrayList<String> URLs = new ArrayList<String>();
    
    /**
     * No action on initialization
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }
    
    /**
     * Returns arraylist values given throughout button press.
     * 
     * The arraylist of Strings is composed of the field texts, with the URL of the selected node in the third place.
     * @return Values in an arraylist
     */
    public ArrayList<String> getEntry() {
    	// Empty until Add is pressed. The order is Table1, Attribute1, the selected node URL,
    	// Table2, Attribute2, then the match text.
    	return entry;
    }

    /**
     * Sets string value of first table
     * @param s Name of original table
     */
    public void setTable1(String s) {
    	Table1.setText(s);
    }
    
    /**
     * Sets string value of first attribute
     * @param s Name of original attribute
     */
    public void setAttribute1(String s) {
    	Attribute1.setText(s);
    }
    
    /**
     * Sets selected value of the second node
     * @param URL URL of the node in the choice box
     */
    public void setNode2(String URL) {
    	// The choice box items are URLs, so the value should be one of the URLs passed to setURLs
    	// for it to show as selected.
    	Node2.setValue(URL);
    }
    
    /**
     * Sets string value of second table
     * @param s Name of secondary table
     */
    public void setTable2(String s) {
    	Table2.setText(s);
    }
    
    /**
     * Sets string value of second attribute
     * @param s Name of secondary attribute
     */
    public void setAttribute2(String s) {
    	Attribute2.setText(s);
    }
    
    /**
     * Sets float value for percentage match
     * @param s Float match between both nodes
     */
    public void setMatch_Pct(float s) {
    	// The float is shown as text, so 0.75f appears as "0.75".
    	Match_Pct.setText(String.valueOf(s));
    }
    
    /**
     * Sets contents of choice box as list of URLs as copied from other arraylist
     * @param dis List of DriverInfo nodes to display
     */
    public void setURLs(ArrayList<DriverInfo> dis) {
    	// Go through list and add the URLs to string
    	for (DriverInfo di: dis) {
    		String url = di.getUrl();
    		// The URLs are added in the same order as the choice box items, so a selected index in
    		// Node2 is also an index into URLs.
    		URLs.add(url);
    	}
    	// Change the choice box display to store the output of this string
    	Node2.setItems(FXCollections.observableArrayList(URLs));
    }
    
    /**
     * Hides window when cancel button is clicked
     * @param event Mouse click on cancel button
     */
    @FXML
    private void OnClickCancel(ActionEvent event) {
    	// Close window, return no value
    	AnchorPaneEntries.getScene().getWindow().hide();
    }

    /**
     * Field values added to return arraylist
     * @param event Mouse click on add button
     */
    @FXML
    private void OnClickAdd(ActionEvent event) {
    	// Without a selected node there is no URL to store, so the dialog stays open
    	if (Node2.getSelectionModel().getSelectedIndex() < 0) {
    		return;
    	}
    	// Add Text fields
    	entry.add(Table1.getText());
    	entry.add(Attribute1.getText());
    	// The index is used directly on URLs, so this takes the stored URL rather than the
    	// displayed item.
    	int index = Node2.getSelectionModel().getSelectedIndex();
    	// Get Node2 value as URL, not string
    	entry.add(URLs.get(index));
    	entry.add(Table2.getText());
    	entry.add(Attribute2.getText());
    	// The match percentage is returned as raw text and is not parsed here.
    	entry.add(Match_Pct.getText());
    	
    	buttonPressed = true;
    	// Close window, return value
    	AnchorPaneEntries.getScene().getWindow().hide();
    }
}
