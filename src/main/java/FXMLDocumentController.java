/*
 * Runs the administration window for a server that links several database nodes. It loads a
 * configuration of nodes, SSH tunnels, users and general settings, edits it through modal dialogs,
 * and writes most changes straight back to the configuration file. An in-memory H2 connection,
 * globalConn, holds a correspondence table that is replayed from a file of SQL lines and rewritten
 * to it. It also holds metadata dictionary tables built from the first connected node. At start
 * the configuration loads, tunnels open and a login dialog repeats until an administrator's bcrypt
 * password matches; the start toggle then runs the accept loop on its own thread.
 */
import org.mindrot.jbcrypt.BCrypt;
import Login.LoginInfo;

import Metadata.DBDriverTypes;
import Metadata.DatabaseMetadataObject;
import Metadata.DatabaseMetadataObjects;

import SQLParser.Records;
import SQLParser.VariableValuePair;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.MongoIterable;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.crypto.NoSuchPaddingException;

import org.bson.Document;

public class FXMLDocumentController implements Initializable,  Runnable  {
    
        @FXML
        private AnchorPane mainAnchorPane;
        @FXML
        private Label label;
        @FXML
        private TextArea logTextArea;
        @FXML
        private ToggleButton startStopServer;
        @FXML
        private Label ServerStatusLabel;
        @FXML
        private Label NumberClientsConnectedLabel;
        @FXML
        private Label SysResUsageLabel;
        @FXML
        private Label ActiveNodesLabel;
        @FXML
        private TextField portTextField;
        @FXML
        private TextField RecordsPerBatchTextField;
        @FXML
        private TableView nodesTableView;
        @FXML
        private Button ModifyNodeButton;
        @FXML
        private Button DeleteNodeButton;
        @FXML
        private TreeView<String> UsersTreeView;
        @FXML
        private RadioButton RIM_even_button;
        @FXML
        private RadioButton RIM_power_button;
        @FXML
        private RadioButton RIM_disk_button;
        @FXML
        private RadioButton RIM_multi_button;
        @FXML
        private CheckBox provideQueryQualityScoreCheckbox;
        @FXML
        private CheckBox LocalQueriesCheckbox;
        @FXML
        private TableView correspondenceTableView;

        @FXML
        private TableView sshTableView;
        @FXML
        private Button removeSSH;
        @FXML
        private Button modifySSH;
        
        /**
         * Written by stopNicely on the FX thread and read by the accept loop in run on the server
         * thread. volatile makes the change visible to that thread, which sees it at the latest
         * after the next accept timeout.
         */
        private volatile boolean acceptingConnections = true;
        /**
         * Every save and the startup load use this path. A file picked through the import menu is
         * read, but its content is then saved here.
         */
        private final String configFileLocation = ConfigFileStructure.DEFAULT_CONF_FILE_NAME;
        /**
         * A relative path, so it resolves against the process's working directory. The file holds
         * one SQL statement per line, which together rebuild the correspondence table.
         */
        private final String correspondenceFileLocation = "./Correspondence.conf";
        /**
         * Replaced rather than cleared when a configuration is loaded or imported. run reads its
         * nodes and port when the server starts, and most handlers change it and then save it.
         */
        private ConfigFileStructure cfs = new ConfigFileStructure();
        /**
         * Mirrors the correspondence table row for row, in the order the table view shows them.
         * The entry handlers use a selected row index directly as an index into this list.
         */
        private ArrayList<CorrespondenceEntry> correspondenceEntries = new ArrayList<>();
        /**
         * Connection to the in-memory H2 database named baseDir, opened in
         * initializeCorrespondenceTable. Every Listener gets this same object, and it holds the
         * correspondence and metadata dictionary tables. H2 keeps an in-memory database only while
         * a connection to it is open.
         */
        private Connection globalConn;

        /**
         * The toggle's new selected state decides the action. Selecting it starts run on a fresh
         * thread; deselecting it only asks the running loop to stop.
         */
        @FXML
        private void startStopServer() {
            if (startStopServer.isSelected()) {
                Thread t = new Thread(this);
                t.start();
            } else {
                this.stopNicely();
            }
        }

        @FXML
        private void exitButton() {
            // Each active tunnel's forwarding is removed and its session closed before the JVM
            // exits. A tunnel that failed to open has no session.
            for (TunnelInfo ti : cfs.getTunnelsSection()) {
                Session session = ti.getSession();
                if (ti.getActive()) {
                    ti.setActive(false);
                    try {
                        // The forwarding is removed by the same local port number that was passed
                        // to setPortForwardingL when the tunnel opened.
                        session.delPortForwardingL(Integer.parseInt(ti.getLocalPort()));
                        session.disconnect();
                    } catch (JSchException ex) {
                        appendLogText("Error disconnecting ssh sessions");
                    }
                }
            }
            // The in-memory connection, kept open from start on, is released here.
            if (globalConn != null) {
                closeTempDBNodes(globalConn);
            }
            // System.exit ends the JVM, which also stops the server thread and any Listener or
            // tunnel threads still running.
            System.exit(0);
        }

        /**
         * Lets the user pick a file. A missing file can be created with the default configuration
         * text, and a read-only file loads only after a confirmation. A directory fails the isFile
         * check below and never loads. When a file is accepted, the configuration is reloaded
         * through initializeConfigFileInformation, and the start toggle is enabled only in that
         * case.
         */
        private void loadConfigFile() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IOException {
            FileChooser fileChooser = new FileChooser();

            //Show open file dialog
            File file = fileChooser.showOpenDialog(mainAnchorPane.getScene().getWindow());
            if (file != null) {
                // Stays false unless the file is a readable regular file and the user accepted any
                // read-only warning. The last line uses it to set the start toggle's state.
                boolean loadFile = false;
                if (file.isDirectory()) {
                    Alert alert = new Alert(AlertType.ERROR);
                    alert.setTitle("Error loading file");
                    alert.setHeaderText("File chosen is a directory");
                    alert.setContentText("Please choose another file");
                }
                //check if file exists
                if (!file.exists()) {
                    Alert alert = new Alert(AlertType.CONFIRMATION);
                    alert.setTitle("Error loading file");
                    alert.setHeaderText("File chosen does not exist");
                    alert.setContentText("Do you want to create it?");
                    Optional<ButtonType> result = alert.showAndWait();
                    // OK creates the file and writes a default ConfigFileStructure's text into it,
                    // so the isFile check further down then passes for the new file.
                    if (result.get() == ButtonType.OK) {
                        try {
                            file.createNewFile();
                            // This local shadows the field, so only the new file receives the
                            // default text. The controller's loaded configuration is not replaced
                            // here.
                            ConfigFileStructure cfs = new ConfigFileStructure();
                            FileWriter fw = new FileWriter(file);
                            fw.write(cfs.toString());
                            fw.close();
                        } catch (IOException e) {
                            Alert alert2 = new Alert(AlertType.ERROR);
                            alert2.setTitle("Error creating file");
                            alert2.setHeaderText("Can not create file");
                            alert2.setContentText("Please choose another file location");
                        }
                    }
                }
                //now looking if file can read
                if (file.isFile()) {
                    if (file.canRead()) {
                        if (file.canWrite()) {
                            loadFile = true;
                        } else {
                            Alert alert = new Alert(AlertType.CONFIRMATION);
                            alert.setTitle("Confirmation Dialog");
                            alert.setHeaderText("File can be read but not written.");
                            alert.setContentText("Are you sure you wish to load it?");
                            Optional<ButtonType> result = alert.showAndWait();
                            if (result.get() == ButtonType.OK) {
                                loadFile = true;
                            }
                        }
                    } else {
                        Alert alert = new Alert(AlertType.ERROR);
                        alert.setTitle("Error loading file");
                        alert.setHeaderText("File chosen can not be read");
                        alert.setContentText("Please choose another file");
                    }
                }
                if (loadFile) {
                    initializeConfigFileInformation();
                }
                //Disable run button unless a file was loaded
                startStopServer.setDisable(!loadFile);
            }
        }

    @FXML
    private void addNode() throws IOException {
        FXMLLoader Loader = new FXMLLoader();
        Loader.setLocation(getClass().getResource("AddNodeDialog.fxml"));
        // load has to run first because it creates the controller and root that getController and
        // getRoot return.
        Loader.load();
        AddNodeDialogController addNodeDialog = Loader.getController();
        Parent root = Loader.getRoot();
        Stage stage = new Stage();
        stage.setScene(new Scene(root));
        stage.initModality(Modality.APPLICATION_MODAL);
        // showAndWait blocks this handler until the dialog closes, so buttonPressed and the
        // dialog's data are read only after the user has finished.
        stage.showAndWait();
        if (addNodeDialog.buttonPressed == true) {
            DriverInfo di = addNodeDialog.getDriverInfo();
            if (di != null) {
                cfs.addNode(di);
                this.resetNodesDisplay(cfs.getNodesSection());
            }//else do nothing
        }
        this.SaveConfigChangesToFile();
    }

    /**
     * Connects a new SSH session to port 22 of the entered host with the entered password. It then
     * forwards the local port to the remote port. The tunnel is recorded and saved even when
     * connecting fails; in that case no session is stored on it.
     */
    @FXML
    private void addSSH() throws IOException {
        FXMLLoader Loader = new FXMLLoader();
        Loader.setLocation(getClass().getResource("AddSSHDialog.fxml"));
        Loader.load();
        AddSSHDialogController addSSHDialog = Loader.getController();
        Parent root = Loader.getRoot();
        Stage stage = new Stage();
        stage.setScene(new Scene(root));
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.showAndWait();
        if (addSSHDialog.buttonPressed == true) {
            TunnelInfo ti = addSSHDialog.getTunnelInfo();
            if (ti != null) {
                JSch j = new JSch();
                Session session = null;
                try {
                    session = j.getSession(ti.getUser(), ti.getHost(), 22);
                    UserInfo ui = new MyUserInfo();
                    session.setUserInfo(ui);
                    session.setPassword(ti.getPassword());
                    session.connect();

                    // TunnelInfo keeps both ports as strings, so they are parsed here just before
                    // the forwarding is set up.
                    int localPort = Integer.parseInt(ti.getLocalPort());
                    int remotePort = Integer.parseInt(ti.getRemotePort());
                    // Binds localPort on this machine. Connections to it travel through the SSH
                    // session to remotePort on the remote host's own localhost interface.
                    session.setPortForwardingL(localPort, "localhost", remotePort);

                    //Setting stuff to tunnel info
                    ti.setSession(session);
                    ti.setActive(true);
                    // TunnelInfo is itself Runnable and gets its own thread only after its session
                    // and active flag are set.
                    Thread t = new Thread(ti);
                    t.start();

                } catch (JSchException e) {
                    this.appendLogText(e.getLocalizedMessage());
                    Alert alert = new Alert(AlertType.ERROR);
                    alert.setTitle("Error");
                    alert.setHeaderText("Tunnel failed to open");

                    alert.showAndWait();
                }
                // Placed after the try, so a tunnel whose connection failed is still listed in the
                // table and written to the configuration.
                cfs.addTunnel(ti);
                this.resetSSHTableView();
            }//else do nothing
        }
        this.SaveConfigChangesToFile();
    }

    /**
     * Prefills the modify dialog from the selected node, then replaces that node with the edited
     * DriverInfo at the same index. Rows keep their order this way.
     */
    @FXML
    private void modifyNode() throws IOException {
        FXMLLoader Loader = new FXMLLoader();
        Loader.setLocation(getClass().getResource("ModifyNodeDialog.fxml"));
        Loader.load();
        AddNodeDialogController addNodeDialog = Loader.getController();
        Parent root = Loader.getRoot();
        Stage stage = new Stage();
        stage.setScene(new Scene(root));
        stage.initModality(Modality.APPLICATION_MODAL);
        // The row index is used directly as the index into the nodes list. This works because
        // resetNodesDisplay fills the table in list order. nodeListViewChanged disables this
        // button while nothing is selected, so the index is not -1 here.
        int i = nodesTableView.getSelectionModel().getSelectedIndex();
        ArrayList<DriverInfo> nodes = cfs.getNodesSection();
        DriverInfo di = nodes.get(i);
        addNodeDialog.setDriverSelected(di);
        addNodeDialog.setHostSelected(di);
        addNodeDialog.setPortSelected(di);
        addNodeDialog.setDBSelected(di);
        addNodeDialog.setUsernameSelected(di);
        addNodeDialog.setPasswordSelected(di);
        addNodeDialog.setPowerFactorSelected(di);
        addNodeDialog.setDiskSizeSelected(di);
        stage.showAndWait();
        if (addNodeDialog.buttonPressed == true) {
            di = addNodeDialog.getDriverInfo();
            if (di != null) {
                // removeNode followed by addNode at i replaces the entry in place. For example,
                // editing row 2 of 4 leaves the new entry at row 2 and the other three where they
                // were.
                cfs.removeNode(i);
                cfs.addNode(i, di);
                this.resetNodesDisplay(cfs.getNodesSection());
            }//else do nothing
        }
        this.SaveConfigChangesToFile();
    }

    /**
     * Prefills the tunnel dialog from the selected tunnel. If the old tunnel is active, its
     * forwarding and session are closed before its entry is removed. The edited tunnel is then
     * connected and added to the list, whether or not it connected.
     */
    @FXML
    private void modifySSH() throws IOException {
        FXMLLoader Loader = new FXMLLoader();
        Loader.setLocation(getClass().getResource("AddSSHDialog.fxml"));
        Loader.load();
        AddSSHDialogController addSSHDialog = Loader.getController();
        Parent root = Loader.getRoot();
        Stage stage = new Stage();
        stage.setScene(new Scene(root));
        stage.initModality(Modality.APPLICATION_MODAL);
        int i = sshTableView.getSelectionModel().getSelectedIndex();
        ArrayList<TunnelInfo> tunnels = cfs.getTunnelsSection();
        TunnelInfo ti = tunnels.get(i);

        addSSHDialog.setUser(ti.getUser());
        addSSHDialog.setHost(ti.getHost());
        addSSHDialog.setLocalPort(ti.getLocalPort());
        addSSHDialog.setRemotePort(ti.getRemotePort());
        addSSHDialog.setPassword(ti.getPassword());
        stage.showAndWait();
        if (addSSHDialog.buttonPressed == true) {
            TunnelInfo newti = addSSHDialog.getTunnelInfo();
            // ti is the old, selected entry, which is taken down first; newti is the edited one
            // that the dialog returned.
            if (ti != null) {
                //First we stop the old one
                Session session = ti.getSession();

                if (ti.getActive()) {
                    try {
                        session.delPortForwardingL(Integer.parseInt(ti.getLocalPort()));
                        session.disconnect();
                        // The old entry is removed only once its teardown succeeds. If the port
                        // parse or delPortForwardingL throws, only a log line is written and the
                        // old entry stays in the list.
                        cfs.removeTunnel(i);
                    } catch (JSchException | NumberFormatException e) {
                        this.appendLogText(e.getLocalizedMessage());
                    }
                } else {
                    cfs.removeTunnel(i);
                }
                //Now we start the new one
                JSch j = new JSch();
                try {
                    session = j.getSession(newti.getUser(), newti.getHost(), 22);
                    UserInfo ui = new MyUserInfo();
                    session.setUserInfo(ui);
                    session.setPassword(newti.getPassword());
                    session.connect();
                    int localPort = Integer.parseInt(newti.getLocalPort());
                    int remotePort = Integer.parseInt(newti.getRemotePort());
                    session.setPortForwardingL(localPort, "localhost", remotePort);

                    newti.setSession(session);
                    newti.setActive(true);
                    Thread t = new Thread(newti);
                    t.start();

                } catch (JSchException e) {
                    this.appendLogText(e.getLocalizedMessage());
                    Alert alert = new Alert(AlertType.ERROR);
                    alert.setTitle("Error opening tunnel");
                    alert.setHeaderText(e.getLocalizedMessage());
                    alert.showAndWait();
                }
                // addTunnel is called without an index, unlike the node edit, which reinserts at
                // the selected position.
                cfs.addTunnel(newti);
                this.resetSSHTableView();
            }//else do nothing
        }
        this.SaveConfigChangesToFile();
    }

    /**
     * Prefills the entry dialog from the selected correspondence row. On confirmation it deletes
     * that row from the H2 table and inserts the six edited values, then rebuilds the list, the
     * table and the correspondence file.
     */
    @FXML
    private void modifyEntry() throws IOException, SQLException {
        FXMLLoader Loader = new FXMLLoader();
        Loader.setLocation(getClass().getResource("AddEntry.fxml"));
        Loader.load();
        AddEntryController addEntry = Loader.getController();
        addEntry.setURLs(cfs.getNodesSection());
        Parent root = Loader.getRoot();
        Stage stage = new Stage();
        stage.setScene(new Scene(root));
        stage.initModality(Modality.APPLICATION_MODAL);

        int i = this.correspondenceTableView.getSelectionModel().getSelectedIndex();
        // The table row index is used as the correspondenceEntries index; both are filled in the
        // same order by updateCorrespondenceChanges.
        CorrespondenceEntry ce = correspondenceEntries.get(i);

        addEntry.setTable1(ce.getTable1());
        addEntry.setAttribute1(ce.getAttribute1());
        addEntry.setNode2(ce.getNode2());
        addEntry.setTable2(ce.getTable2());
        addEntry.setAttribute2(ce.getAttribute2());
        addEntry.setMatch_Pct(ce.getMpt());
        stage.showAndWait();
        if (addEntry.buttonPressed == true) {
            ArrayList<String> entry = addEntry.getEntry();
            if (entry != null) {
                // The DELETE matches on the five text columns only, not MATCH_PCT, so every row
                // that has the same five values is removed together.
                String sql = "DELETE FROM correspondence WHERE TABLE1 = ?";
                sql += " AND ATTRIBUTE1 = ?";
                sql += " AND NODE2 = ?";
                sql += " AND TABLE2 = ?";
                sql += " AND ATTRIBUTE2 = ?";
                PreparedStatement statement = globalConn.prepareStatement(sql);
                statement.setString(1, ce.getTable1());
                statement.setString(2, ce.getAttribute1());
                statement.setString(3, ce.getNode2());
                statement.setString(4, ce.getTable2());
                statement.setString(5, ce.getAttribute2());
                statement.executeUpdate();
                statement.close();
                sql = "\nINSERT INTO correspondence (TABLE1,ATTRIBUTE1,NODE2,TABLE2,ATTRIBUTE2,MATCH_PCT) VALUES (?,?,?,?,?,?)";
                statement = globalConn.prepareStatement(sql);
                // The dialog's entry list is read in column order, TABLE1 through MATCH_PCT. All
                // six values, the match percentage included, are bound as strings and converted by
                // the database to the column types.
                for (int j = 0; j < 6; j++) {
                    statement.setString(j + 1, entry.get(j));
                }
                statement.executeUpdate();
                statement.close();
                //Now we refresh the Table View 
                updateCorrespondenceChanges();
            }
        }
        // Saves the node configuration as well. The correspondence file was already rewritten by
        // updateCorrespondenceChanges.
        this.SaveConfigChangesToFile();
    }
    
    @FXML
    private void modifyUser() throws IOException {
        FXMLLoader Loader = new FXMLLoader();
        Loader.setLocation(getClass().getResource("AddUsers.fxml"));
        Loader.load();
        AddUserController addUser = Loader.getController();
        Parent root = Loader.getRoot();
        Stage stage = new Stage();
        stage.setScene(new Scene(root));
        stage.initModality(Modality.APPLICATION_MODAL);
        int i = UsersTreeView.getSelectionModel().getSelectedIndex();
        // The root row, the two group rows and no selection are not users, so there is nothing to
        // modify.
        if (i < 2 || i == 2 + cfs.getAdministratorsSection().size()) {
            return;
        }
        LoginInfo li;
        // Rows follow the tree built by resetUsersTreeView. Administrators occupy rows 2 to A+1
        // and regular users start at row A+3, where A is the administrator count. With A=2, row 3
        // is the second administrator (index 1) and row 5 is the first user (5-3-2=0).
        if((i-2)<cfs.getAdministratorsSection().size()){
            li = cfs.getAdministratorsSection().get(i-2);
        } else {
            li = cfs.getUsersSection().get(i-3-cfs.getAdministratorsSection().size());
        }
        addUser.setUsername(li.getUsernameString());
        addUser.setDDLCheckbox(li.isDDLEnabled());
        stage.showAndWait();
        if (addUser.buttonPressed == true) {
            li = addUser.getLoginInfo();
            if (li != null) {
                // The same arithmetic chooses which list to change. remove followed by add at that
                // index keeps the edited user in the same place.
                if((i-2)<cfs.getAdministratorsSection().size()){
                    cfs.getAdministratorsSection().remove(i-2);
                    cfs.getAdministratorsSection().add(i-2,li);
                } else {
                    cfs.getUsersSection().remove(i-3-cfs.getAdministratorsSection().size());
                    cfs.getUsersSection().add(i-3-cfs.getAdministratorsSection().size(),li);
                }
                // Refreshes the nodes table. The users tree is rebuilt after this if block,
                // whether or not anything changed.
                this.resetNodesDisplay(cfs.getNodesSection());
            }//else do nothing
        }
        this.resetUsersTreeView(cfs.getAdministratorsSection(), cfs.getUsersSection());
        this.SaveConfigChangesToFile();
    }
    
        /**
         * Enables the modify and delete buttons only while a node row is selected, because both
         * handlers use the selected index. resetNodesDisplay calls it as well, after refilling the
         * table.
         */
        @FXML
        private void nodeListViewChanged() {
            if (nodesTableView.getSelectionModel().getSelectedIndex() == -1) {
                ModifyNodeButton.setDisable(true);
                DeleteNodeButton.setDisable(true);
            } else {
                ModifyNodeButton.setDisable(false);
                DeleteNodeButton.setDisable(false);
            }
        }

        /**
         * Does the same for the tunnel buttons, which modifySSH and deleteTunnel need because both
         * index the tunnel list by the selected row.
         */
        @FXML
        private void sshListViewChanged() {
            if (sshTableView.getSelectionModel().getSelectedIndex() == -1) {
                modifySSH.setDisable(true);
                removeSSH.setDisable(true);
            } else {
                modifySSH.setDisable(false);
                removeSSH.setDisable(false);
            }
        }

        /**
         * Shows the selected node's text in the confirmation, then removes the node at the same
         * selected index.
         */
        @FXML
        private void deleteNode() {
            Alert alert = new Alert(AlertType.CONFIRMATION);
            alert.setTitle("Confirmation Dialog");
            alert.setHeaderText("Are you sure you wish to delete this driver:");
            DriverInfo di = cfs.getNodesSection().get(nodesTableView.getSelectionModel().getSelectedIndex());
            alert.setContentText(di.toString());
            Optional<ButtonType> result = alert.showAndWait();
            if (result.get() == ButtonType.OK) {
                cfs.removeNode(nodesTableView.getSelectionModel().getSelectedIndex());
                resetNodesDisplay(cfs.getNodesSection());
            }

            // Saved whether or not the deletion was confirmed.
            this.SaveConfigChangesToFile();

        }

        /**
         * Asks for confirmation. An active tunnel has its forwarding and session closed before it
         * is removed; an inactive one is removed directly.
         */
        @FXML
        private void deleteTunnel() {
            Alert alert = new Alert(AlertType.CONFIRMATION);
            alert.setHeaderText("Confirmation Dialog");
            alert.setContentText("Are you sure you wish to delete this tunnel?");
            Optional<ButtonType> result = alert.showAndWait();
            if (result.get() == ButtonType.OK) {
                TunnelInfo ti = cfs.getTunnelsSection().get(sshTableView.getSelectionModel().getSelectedIndex());
                Session session = ti.getSession();
                if (ti.getActive()) {
                    try {
                        session.delPortForwardingL(Integer.parseInt(ti.getLocalPort()));
                        session.disconnect();
                        // Removal sits inside the try, so when closing throws, the tunnel stays in
                        // the list and only a log line is written.
                        cfs.removeTunnel(sshTableView.getSelectionModel().getSelectedIndex());
                    } catch (Exception e) {
                        this.appendLogText("Error disconnecting tunnel");
                    }
                }else{
                    cfs.removeTunnel(sshTableView.getSelectionModel().getSelectedIndex());
                }
                this.resetSSHTableView();
            }
            this.SaveConfigChangesToFile();
        }

        /**
         * Called by the focus listener set up in initialize once the field loses focus. The text
         * is stored exactly as typed.
         */
        private void updateRecordsPerBatch() {
            cfs.setRecordsPerBatch(RecordsPerBatchTextField.getText());
            this.SaveConfigChangesToFile();
        }

        /**
         * Also called from a focus listener. Integer.valueOf throws NumberFormatException for text
         * that is not a whole number, and in that case the port is neither changed nor saved.
         */
        private void updateServerPort() {
            cfs.setPort(Integer.valueOf(portTextField.getText()));
            this.SaveConfigChangesToFile();
        }

        /**
         * Maps the selected radio button to the stored method name: even, power, disk or multi. If
         * none is selected, the stored value is left as it was, but the file is still saved.
         */
        @FXML
        private void updateDistributionMethod() {
            if (RIM_even_button.isSelected()) {
                cfs.setDistributionMethod("even");
            } else if (RIM_power_button.isSelected()) {
                cfs.setDistributionMethod("power");
            } else if (RIM_disk_button.isSelected()) {
                cfs.setDistributionMethod("disk");
            } else if (RIM_multi_button.isSelected()) {
                cfs.setDistributionMethod("multi");
            }
            this.SaveConfigChangesToFile();
        }

        /**
         * Stores the checkbox state as the string true or false, the same text that resetSettings
         * compares against when reading settings back.
         */
        @FXML
        private void updateQueryType() {
            if (LocalQueriesCheckbox.isSelected()) {
                cfs.setLocalQueries("true");
            } else {
                cfs.setLocalQueries("false");
            }
            this.SaveConfigChangesToFile();
        }

        @FXML
        private void updateQualityScore() {
            if (provideQueryQualityScoreCheckbox.isSelected()) {
                cfs.setProvideQualityScore("true");
            } else {
                cfs.setProvideQualityScore("false");
            }
            this.SaveConfigChangesToFile();
        }

        /**
         * Writes the whole cfs text over configFileLocation, creating the file first when it is
         * missing. Each failure path shows an error alert and also prints to standard error.
         */
        @FXML
        private void SaveConfigChangesToFile() {
            File configFile = new File(configFileLocation);
            try {
                if (!configFile.exists()) {
                    // The exists check above has ruled out an existing file, so false here means
                    // the file could not be created.
                    if (!configFile.createNewFile()) {
                        Alert alert = new Alert(AlertType.ERROR);
                        alert.setTitle("Error creating new file");
                        alert.setHeaderText("ERROR can not create configuration file: ");
                        alert.setContentText(configFile.toString());
                        alert.showAndWait();
                        System.err.println("ERROR can not write to conf file: " + configFile.toString());
                        return;
                    }
                }
                if (configFile.canWrite()) {
                    // FileWriter truncates the existing file, so afterwards it holds only the
                    // current cfs.toString() text.
                    FileWriter fw = new FileWriter(configFile);
                    fw.write(cfs.toString());
                    fw.close();
                } else {
                    Alert alert = new Alert(AlertType.ERROR);
                    alert.setTitle("Error writing to file");
                    alert.setHeaderText("ERROR can not write to conf file: ");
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

        /**
         * Runs on the thread started by the toggle. It connects to every configured node and
         * builds their metadata. It then loops accepting client sockets until acceptingConnections
         * is false. Each pass refreshes the client count, the memory label and the nodes table
         * before waiting for a client.
         */
        @Override
        public void run() {
            appendLogText("Reading Configuration file.");

            if (cfs != null) {
                ArrayList<Thread> threadList = new ArrayList<Thread>();
                NodesConnector nodesConnector = null;
                ServerSocket ss = null;

                try {
                    updateServerStatus("Starting");
                    // Node connections and metadata come before the socket opens. If connecting
                    // throws, control goes to the outer catch and the server never listens.
                    nodesConnector = connectToNodes(cfs.getNodesSection());
                    DatabaseMetadataObjects nodesMetadata = initializeDBMetadata(nodesConnector);
                    appendLogText(nodesConnector.resultMsg);
                    // Class.forName loads and registers the H2 JDBC driver. If H2 is not on the
                    // classpath it throws ClassNotFoundException, which the outer catch handles.
                    Class.forName("org.h2.Driver");
                    this.appendLogText("Running");
                    updateServerStatus("Started");
                    //The server will listen for client connections
                    //Create server socket
                    ss = new ServerSocket(cfs.getPort());
                    //Set timeout for connection
                    ss.setSoTimeout(20000);
                    //Wait for a client to connect
                    this.appendLogText("Waiting for client connection.");
                    // Set back to true on each start, so the false left by an earlier stop does
                    // not end this loop at once.
                    acceptingConnections = true;
                    // The 20-second socket timeout makes accept throw SocketTimeoutException when
                    // no client arrives. The loop can then recheck the flag and refresh the labels
                    // about every 20 seconds while idle.
                    while (acceptingConnections) {
                        try {
                            // Finished Listener threads are pruned first, so the label counts only
                            // live clients. It is refreshed between accepts only, so a client that
                            // leaves shows up at the next accept or timeout.
                            updateNumberConnections(threadList);
                            updateSysResUsage();
                            // After the table, whose refresh writes "0/n" to the same label
                            final String activeNodes = nodesConnector.getNodeCount() + " / " + Integer.toString(cfs.getNodesSection().size());
                            Platform.runLater(() -> {
                                resetNodesDisplay(cfs.getNodesSection());
                                updateActiveNodesLabel(activeNodes);
                            });

                            //If there is no connection, then a Socket timeout will 
                            //be thrown - so need to execute this in a try catch
                            Socket socket = ss.accept();
                            appendLogText("New client connection accepted from " + socket.getInetAddress());

                            // Each accepted client gets its own Listener on a new thread. All of
                            // them share the single nodesConnector, the H2 connection, the
                            // configuration and the metadata list.
                            Listener listener = new Listener(socket, nodesConnector, globalConn, cfs, nodesMetadata);
                            Thread t = new Thread(listener);
                            t.start();
                            // Kept so that updateNumberConnections can count the client threads
                            // still alive.
                            threadList.add(t);
                            appendLogText("Waiting for client connection.");

                        } catch (SocketTimeoutException e) {
                        }
                    }

                    // Reached once stopNicely has cleared the flag and the pending accept has
                    // returned. Listener threads that are still running are not waited for.
                    this.appendLogText("Stopping the server...");
                    // The in-memory connection stays open for the correspondence entries and the
                    // next start; it is closed at exit.
                    ss.close();
                    // Closes the node connections that connectToNodes opened at the start of run.
                    nodesConnector.closeConnections();
                    updateNumberConnections(threadList);
                    updateSysResUsage();
                    Platform.runLater(() -> resetNodesDisplay(cfs.getNodesSection()));

                    this.appendLogText("Server Stopped");
                    updateServerStatus("Stopped");
                    // Re-enables the toggle that stopNicely disabled. It is already deselected
                    // from the user's click, so it is ready to start the server again.
                    Platform.runLater(() -> startStopServer.setDisable(false));
                } catch (Exception e) {
                    System.err.println(e);
                    this.appendLogText(e.toString());
                    // What was opened before the error is closed, and the toggle is released so
                    // the server can be started again.
                    try {
                        if (ss != null) {
                            ss.close();
                        }
                    } catch (IOException ex) {
                        System.err.println(ex);
                    }
                    if (nodesConnector != null) {
                        nodesConnector.closeConnections();
                    }
                    updateServerStatus("Stopped");
                    Platform.runLater(() -> {
                        startStopServer.setSelected(false);
                        startStopServer.setDisable(false);
                    });
                }
            } else {
                //show a message
                this.appendLogText("No configuration file loaded. Can not start server.");
            }
        }
 
        /**
         * Called by the FXML loader after the fields are injected. It loads the configuration,
         * then shows the login dialog again and again until an administrator signs in. Only after
         * that are the start toggle, the correspondence table and the focus listeners set up.
         */
        @Override
        public void initialize(URL url, ResourceBundle rb) {

            //Return value to loginSuccessful indicating whether user provided valid credentials
            boolean loginSuccessful;
            
            try {
                // Must run before the login loop, because Login checks the administrators read
                // from this configuration.
                initializeConfigFileInformation();
                //Request user Login information:
                do {
                    // Login returns false for a cancelled dialog, an unknown user name or a wrong
                    // password, so the dialog reappears in all three cases.
                    loginSuccessful = Login();
                } while (!loginSuccessful);
            } catch (IOException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException ex) {
                Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
                // Without its configuration and a signed-in administrator the window does not open.
                System.exit(1);
            }

            //Enable run button
            startStopServer.setDisable(false);
            
            //Initialize global store of correspondence entries
            try {
                // Opens globalConn and loads the correspondence rows. A failure is only logged,
                // and the window opens anyway.
                initializeCorrespondenceTable();
            } catch (SQLException | IOException ex) {
                Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
            }

            // Listener for updating RecordsPerBatch if focus is taken away from the
            // text field
            RecordsPerBatchTextField.
                focusedProperty().
                addListener((ObservableValue<? extends Boolean> ov, Boolean oldV, Boolean newV) -> {
                    // newV is the new focus state. False means the field has just lost focus,
                    // which is when the typed value is stored and saved.
                    if (newV == false) {
                        updateRecordsPerBatch();
                    }
                });

            // Listener for updating Port if focus is taken away from the
            // text field
            portTextField.
                focusedProperty().
                addListener((ObservableValue<? extends Boolean> ov, Boolean oldV, Boolean newV) -> {
                    if (newV == false) {
                        updateServerPort();
                    }
                });
            // Starts the label at zero active nodes out of the configured count. The server loop
            // replaces it with the live number.
            updateActiveNodesLabel("0" + " / " + cfs.getNodesSection().size());
        }
        
    /**
     * Reads the configuration from configFileLocation, creating an empty file when none is
     * readable. It builds the node and tunnel table columns, fills both tables and the users tree,
     * opens every configured tunnel, and copies the general settings into the controls. Each call
     * adds a new set of columns to both tables.
     */
    private void initializeConfigFileInformation() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IOException {
        File configFile = new File(configFileLocation);
        if (!configFile.isFile() || !configFile.canRead()) {
            // createNewFile does nothing and returns false for an existing file. An unreadable or
            // empty file still reaches the ConfigFileStructure constructor.
            configFile.createNewFile();
        }
        cfs = new ConfigFileStructure(configFile);

        //Create the columns
        TableColumn hostColumn = new TableColumn("Host");
        // PropertyValueFactory looks up a property or getter by name on each row object, so host
        // reads DriverInfo's hostProperty or getHost.
        hostColumn.setCellValueFactory(
                new PropertyValueFactory<>("host"));

        TableColumn portColumn = new TableColumn("Port");
        portColumn.setCellValueFactory(
                new PropertyValueFactory<>("port"));

        TableColumn urlColumn = new TableColumn("Driver");
        urlColumn.setCellValueFactory(
                new PropertyValueFactory<>("driver"));
        
        TableColumn dbColumn = new TableColumn("Database");
        dbColumn.setCellValueFactory(
                new PropertyValueFactory<>("db"));

        TableColumn userColumn = new TableColumn("User");
        userColumn.setCellValueFactory(
                new PropertyValueFactory<>("user"));
        
        TableColumn activeColumn = new TableColumn("Active");
        activeColumn.setCellValueFactory(
                new PropertyValueFactory<>("active"));
        
        nodesTableView.getColumns().addAll(hostColumn, portColumn, urlColumn, dbColumn, userColumn, activeColumn);

        //Create the columns
        hostColumn = new TableColumn("Host");
        // New TableColumn objects are made for the SSH table, because a JavaFX column can belong
        // to only one table. The old variable names are reused for them.
        hostColumn.setCellValueFactory(
                new PropertyValueFactory<>("host"));
        
        TableColumn remotePort = new TableColumn("Remote Port");
        remotePort.setCellValueFactory(
                new PropertyValueFactory<>("remotePort"));
        
        TableColumn localPort = new TableColumn("Local Port");
        localPort.setCellValueFactory(
                new PropertyValueFactory<>("localPort"));
        
        userColumn = new TableColumn("User");
        userColumn.setCellValueFactory(
                new PropertyValueFactory<>("user"));
        
        activeColumn = new TableColumn("Active");
        activeColumn.setCellValueFactory(
                new PropertyValueFactory<>("active"));
        
        sshTableView.getColumns().addAll(hostColumn, remotePort, localPort, userColumn, activeColumn);
        
        //Adding the content 
        resetNodesDisplay(cfs.getNodesSection());
        //Display users
        resetUsersTreeView(cfs.getAdministratorsSection(), cfs.getUsersSection());
        //Open tunnels
        initializeTunnels();
        //Display tunnels in table view
        resetSSHTableView();
        // The general section is read by position in resetSettings, which also fills the port
        // field from its first entry.
        resetSettings(cfs.getGeneralSection());
        // Sets the port field again, this time from cfs.getPort().
        portTextField.setText(cfs.getPort() + "");
        this.appendLogText("Config file loaded: " + configFile.getAbsolutePath());
    }

        
    
    /**
     * Builds one metadata object per connected node, in node order. JDBC nodes use their
     * connection's metadata. MongoDB nodes use their collection names and the field names of each
     * collection's first document. An SQLException stops the loop, logs the message and returns
     * what was gathered so far.
     */
    private DatabaseMetadataObjects initializeDBMetadata(NodesConnector nodes){
        DatabaseMetadataObjects dbmos = new DatabaseMetadataObjects();
        DatabaseMetadataObject dbmd;
        try{
            for(int i=0;i<nodes.getNodeCount();i++){
                Conn conn = nodes.get(i);
            
                // MongoDB is read through its client instead of JDBC metadata
                if(conn.getDriverType() != DBDriverTypes.MONGODB){
                    // The driver type is read from the configuration by the same index as the
                    // connector's node. This relies on the connector keeping its nodes in
                    // configuration order.
                    dbmd = new DatabaseMetadataObject(conn.getMetaData(), cfs.getNodesSection().get(i).getDriverType());
                }else{
                    MongoDatabase mdb = conn.getMongoConnection();

                    //Get tables from Mongo
                    MongoIterable<String> mi = mdb.listCollectionNames();
                    MongoCursor<String> cursor = mi.iterator();
                    Records tables = new Records();
                    while(cursor.hasNext()){
                        String tableName = cursor.next();
                        // Each table record uses the position layout of a JDBC getTables row:
                        // catalog and schema null at 0 and 1, the name at 2 and the type TABLE at
                        // 3.
                        SQLParser.Record r = new SQLParser.Record();
                        r.add(null);
                        r.add(null);
                        r.add(tableName);
                        r.add("TABLE");
                        tables.add(r);
                        
                    }

                    //Get columns from Mongo table
                    Records columns = new Records();
                    for(SQLParser.Record r : tables){
                        
                        // Index 2 is where the collection name was placed in the table record
                        // above.
                        String tableName = r.get(2).toString();
                        MongoCollection<Document> mc = mdb.getCollection(tableName);
                        // Only the first document of each collection is sampled. Fields that
                        // appear only in later documents are not listed, and an empty collection
                        // gives no columns.
                        FindIterable<Document> fi = mc.find();

                        Document d = fi.first();
                        if(d != null){
                            Set<String> keys = d.keySet();
                            for(String s : keys){
                                // Each column record holds the collection name at index 2, the
                                // field name at 3, and bson at both 4 and 5. insertDataFromRecords
                                // pads the remaining positions with NULL.
                                SQLParser.Record column = new SQLParser.Record();
                                column.add(null);
                                column.add(null);
                                column.add(tableName);
                                column.add(s);
                                column.add("bson");
                                column.add("bson");
                                columns.add(column);
                            }

                        }

                    }
                    
                    dbmd = new DatabaseMetadataObject(tables, columns, conn.getDriverType());
                }
                
                dbmos.add(dbmd);
            }
            
            // Only the first node's metadata fills the dictionary tables; the full list is
            // returned for the listeners. Without a connected node there is none.
            if (!dbmos.isEmpty()) {
                this.initializeMetadataDictionary(dbmos.get(0));
            }
        
        }catch (SQLException e){
            // An exception from any node ends the loop here, so nodes after the failing one get no
            // metadata object.
            appendLogText(e.getMessage());
        }
        
        return dbmos;
    }
    
    /**
     * Recreates five tables in the H2 database named after JDBC metadata results: TABLES, COLUMNS,
     * CATALOGS, SCHEMAS and PRIMARY_KEYS. Each is filled from the given node's records through
     * insertDataFromRecords. The column counts passed in (10, 24, 1, 2 and 6) match the CREATE
     * statements.
     */
    private void initializeMetadataDictionary(DatabaseMetadataObject dbo){
        try{
            Statement statement = globalConn.createStatement();
            // A DROP before each CREATE lets the dictionary be rebuilt on every server start
            // inside the same in-memory database, which stays open between starts.
            statement.executeUpdate("DROP TABLE IF EXISTS TABLES");
            String query = "CREATE TABLE TABLES (TABLE_CAT VARCHAR, TABLE_SCHEM VARCHAR, TABLE_NAME VARCHAR, TABLE_TYPE VARCHAR, REMARKS VARCHAR, TYPE_CAT VARCHAR, TYPE_SCHEM VARCHAR, TYPE_NAME VARCHAR, SELF_REFERENCING_COL_NAME VARCHAR, REF_GENERATION VARCHAR)";
            statement.executeUpdate(query);
            
            statement.executeUpdate("DROP TABLE IF EXISTS COLUMNS");
            query = "CREATE TABLE COLUMNS (TABLE_CAT VARCHAR, TABLE_SCHEM VARCHAR, TABLE_NAME VARCHAR, COLUMN_NAME VARCHAR, DATA_TYPE INTEGER, TYPE_NAME VARCHAR, COLUMN_SIZE INTEGER, BUFFER_LENGTH VARCHAR, DECIMAL_DIGITS INTEGER, NUM_PREC_RADIX VARCHAR, NULLABLE INTEGER, REMARKS VARCHAR, COLUMN_DEF VARCHAR, SQL_DATA_TYPE INTEGER, SQL_DATETIME_SUB INTEGER, CHAR_OCTET_LENGTH INTEGER, ORDINAL_POSITION INTEGER, IS_NULLABLE VARCHAR, SCOPE_CATALOG VARCHAR, SCOPE_SCHEMA VARCHAR, SCOPE_TABLE VARCHAR, SOURCE_DATA_TYPE INTEGER, IS_AUTOINCREMENT VARCHAR, IS_GENERATEDCOLUMN VARCHAR)";
            statement.executeUpdate(query);
            
            statement.executeUpdate("DROP TABLE IF EXISTS CATALOGS");
            query = "CREATE TABLE CATALOGS (TABLE_CAT VARCHAR)";
            statement.executeUpdate(query);
            
            statement.executeUpdate("DROP TABLE IF EXISTS SCHEMAS");
            query = "CREATE TABLE SCHEMAS (TABLE_CAT VARCHAR, TABLE_SCHEM VARCHAR)";
            statement.executeUpdate(query);
            
            statement.executeUpdate("DROP TABLE IF EXISTS PRIMARY_KEYS");
            query = "CREATE TABLE PRIMARY_KEYS (TABLE_CAT VARCHAR, TABLE_SCHEM VARCHAR, TABLE_NAME VARCHAR, COLUMN_NAME VARCHAR, KEY_SEQ INTEGER, PK_NAME VARCHAR)";
            statement.executeUpdate(query);
            
            Records rs = dbo.getTablesRecords(null, null, null, null);
            // One flag per column: 1 wraps the value in single quotes as text, and 0 writes it
            // bare, as for numbers. The array needs at least as many entries as the longest
            // record, because it is indexed by value position.
            int[] tableQuotes = {1,1,1,1,1,1,1,1,1,1};
            this.insertDataFromRecords(rs, 10, tableQuotes, "TABLES");
            
            // The zeros line up with numeric positions in COLUMNS, such as DATA_TYPE at 4,
            // COLUMN_SIZE at 6 and ORDINAL_POSITION at 16.
            int[] columnQuotes = {1,1,1,1,0,1,0,0,0,0,0,1,1,0,0,0,0,1,1,1,1,0,1,1};
            rs = dbo.getColumnsRecords(null, null, null, null);
            this.insertDataFromRecords(rs, 24, columnQuotes, "COLUMNS");
            
            int[] catalogQuotes = {1};
            rs = dbo.getCatalogsRecords();
            this.insertDataFromRecords(rs, 1, catalogQuotes, "CATALOGS");
            
            int[] schemaQuotes = {1,1};
            rs = dbo.getSchemasRecords(null, null);
            this.insertDataFromRecords(rs, 2, schemaQuotes, "SCHEMAS");
            
            int[] pkeyQuotes = {1,1,1,1,0,1};
            rs = dbo.getPrimaryKeysRecords(null, null, null);
            this.insertDataFromRecords(rs, 6, pkeyQuotes, "PRIMARY_KEYS");
            
            statement.close();

        }catch(SQLException e){
            // A failure at any step logs this one line and leaves the dictionary partly built. run
            // still goes on to accept clients.
            this.appendLogText("Metadata dictionary creation failed.");
        }
    }
    
    /**
     * Builds one INSERT per record as literal SQL text and runs it on globalConn. requiresQuotes
     * decides whether each value is quoted, null values become NULL, and records shorter than
     * columnCount are padded with NULL.
     */
    public void insertDataFromRecords(Records rs, int columnCount, int[] requiresQuotes, String tableName) throws SQLException{
        Statement statement = globalConn.createStatement();
        for(SQLParser.Record r : rs){
            int counter = 0;
            String insertSQLQuery = "INSERT INTO "+tableName+" VALUES (";
            String comma = "";
            for(int i=0; i<r.size();i++){
                String quote = "";
                // requiresQuotes is indexed by value position, so a record with more values than
                // the array has flags throws ArrayIndexOutOfBoundsException.
                if (requiresQuotes[i] == 1){
                    quote = "'";
                }
                String value = "";
                if (r.get(i) == null){
                    value = "NULL";
                    quote = "";
                }else{
                    value = r.get(i).toString();
                }
                // Doubling single quotes keeps a value as one literal, for example it's becomes
                // 'it''s'. The replacement also runs on unquoted values and on NULL, where it
                // changes nothing.
                insertSQLQuery += comma + quote + value.replaceAll("'", "''") + quote;
                comma = ",";
                counter++;
            }
            // Padding example: a three-value record for a ten-column table gets seven NULLs, so
            // the VALUES list has exactly columnCount entries.
            for(;counter<columnCount;counter++){
                insertSQLQuery += comma + "NULL";
            }
            insertSQLQuery += ")"; 
            // Each record is its own statement. A failing row throws out of this method, and the
            // rows already executed remain in the table.
            statement.executeUpdate(insertSQLQuery);
        }
        statement.close();
    }
    
    /**
     * Opens each configured tunnel in list order, each with its own JSch session on port 22. A
     * failed connection is logged, the loop moves on, and that tunnel is left without a session or
     * active flag.
     */
    private void initializeTunnels(){
        for(TunnelInfo ti : cfs.getTunnelsSection()){
            JSch j = new JSch();
            try {
                Session session = j.getSession(ti.getUser(), ti.getHost(), 22);
                UserInfo ui = new MyUserInfo();
                session.setUserInfo(ui);
                session.setPassword(ti.getPassword());
                session.connect();
                int localPort = Integer.parseInt(ti.getLocalPort());
                int remotePort = Integer.parseInt(ti.getRemotePort());
                session.setPortForwardingL(localPort, "localhost", remotePort);
                
                //Setting stuff to tunnel info
                ti.setSession(session);
                ti.setActive(true);
                //Starting tunnel
                Thread t = new Thread(ti);
                t.start();

            } catch (JSchException e) {
                this.appendLogText(e.getLocalizedMessage());
            }
        }
    }
        
        private void initializeCorrespondenceTable() throws SQLException, FileNotFoundException, IOException{
            // Cleared before the file check, so when a new file is generated below it gets the
            // header and no INSERT lines.
            correspondenceEntries.clear();
            File configFile = new File(correspondenceFileLocation);
            // A missing or unreadable file is created and filled with the DROP and CREATE header.
            // correspondenceEntries was just cleared, so no INSERTs are written, and the replay below
            // finds the correspondence table.
            if (!configFile.isFile() || !configFile.canRead()) {
                //Create the file
                configFile.createNewFile();
                //Generate the initial file
                this.saveCorrespondenceChanges();
            }
            //Initializing H2 database to store correspondence entries (global attributes)
            globalConn = DriverManager.getConnection("jdbc:h2:mem:baseDir","sa", "");
            // saveCorrespondenceChanges writes each statement on its own line, so every line read
            // below is run as one statement. A line that fails throws out of this method.
            Statement statement = globalConn.createStatement();

            //Read file
            FileReader fr = new FileReader(configFile);
            BufferedReader bfr = new BufferedReader(fr);
            // Both resources declared above are closed when the replay ends or throws, and closing
            // bfr also closes the FileReader under it.
            try (statement; bfr) {
                String s = bfr.readLine();
                while (s != null)
                {
                    statement.execute(s);
                    s = bfr.readLine();
                }
            }

            //Create the columns of the table view
            TableColumn table1Column = new TableColumn("Global Table");
            // The property names must match CorrespondenceEntry's accessors; for example, mpt in
            // the last column reads getMpt.
            table1Column.setCellValueFactory(
                new PropertyValueFactory<>("table1"));

            TableColumn attribute1Column = new TableColumn("Global Attribute");
            attribute1Column.setCellValueFactory(
                new PropertyValueFactory<>("attribute1"));

            TableColumn node2Column  = new TableColumn("Corresponding Node");
            node2Column.setCellValueFactory(
                new PropertyValueFactory<>("node2"));

            TableColumn table2Column  = new TableColumn("Table");
            table2Column.setCellValueFactory(
                new PropertyValueFactory<>("table2"));

            TableColumn attribute2Column  = new TableColumn("Attribute");
            attribute2Column.setCellValueFactory(
                new PropertyValueFactory<>("attribute2"));

            TableColumn matchColumn  = new TableColumn("Match %");
            matchColumn.setCellValueFactory(
                new PropertyValueFactory<>("mpt"));

            correspondenceTableView.getColumns().addAll(table1Column,attribute1Column, node2Column, table2Column, attribute2Column, matchColumn);
            
            // Loads the replayed rows into the list and table, then rewrites the file from them.
            this.updateCorrespondenceChanges();
        }

        /**
         * Rebuilds correspondenceEntries and the table rows from one query in the same order, so a
         * table row's index is also its index in correspondenceEntries. It then rewrites the
         * correspondence file to match the database.
         */
        private void updateCorrespondenceChanges() throws SQLException{
            // Cleared together, so they always have the same length. If the query below throws,
            // both stay empty.
            correspondenceTableView.getItems().clear();
            correspondenceEntries.clear();
            //Putting entries together, on the connection opened at start
            if (globalConn == null || globalConn.isClosed()) {
                // A new connection reaches the same named database only while another connection
                // keeps it alive, because H2 drops an in-memory database when its last connection
                // closes.
                globalConn = DriverManager.getConnection("jdbc:h2:mem:baseDir","sa", "");
            }
            Statement statement = globalConn.createStatement();
            ResultSet rs = statement.executeQuery("Select * from correspondence");
            while(rs.next()){
                String t1 = rs.getString("TABLE1");
                String a1 = rs.getString("ATTRIBUTE1");
                String n2 = rs.getString("NODE2");
                String t2 = rs.getString("TABLE2");
                String a2 = rs.getString("ATTRIBUTE2");
                // MATCH_PCT is NUMERIC(3,2), so it holds values up to 9.99 with two decimals, for
                // example 0.85.
                float match = rs.getFloat("MATCH_PCT");
                CorrespondenceEntry ce = new CorrespondenceEntry(t1, a1, n2, t2, a2, match);
                correspondenceEntries.add(ce);
                correspondenceTableView.getItems().add(ce);
            }
            statement.close();
            
            //One last thing is to save changes to the conf file
            this.saveCorrespondenceChanges();
            
        }

        private void saveCorrespondenceChanges(){

            try {
                // FileWriter truncates the file, which is rewritten from correspondenceEntries on every
                // change. The leading DROP makes replaying the file on the next start give the same
                // table each time.
                Writer output = new BufferedWriter(new FileWriter(correspondenceFileLocation));
                output.append("DROP TABLE IF EXISTS correspondence;");
                // The column widths here, such as 30 characters for tables and attributes and 100
                // for NODE2, limit what the replayed INSERTs can store.
                output.append("\nCREATE TABLE correspondence (TABLE1 VARCHAR(30), ATTRIBUTE1 VARCHAR(30), NODE2 varchar(100), TABLE2 VARCHAR(30), ATTRIBUTE2 VARCHAR(30), MATCH_PCT NUMERIC(3,2));");
                for (CorrespondenceEntry c : correspondenceEntries){
                    String sql = "\nINSERT INTO correspondence (TABLE1,ATTRIBUTE1,NODE2,TABLE2,ATTRIBUTE2,MATCH_PCT) VALUES (";
                    // String.valueOf turns a null field into the text null. Doubling quotes keeps
                    // a name such as o'k as one literal, 'o''k'.
                    sql += "'" + String.valueOf(c.getTable1()).replace("'", "''") + "',";
                    sql += "'" + String.valueOf(c.getAttribute1()).replace("'", "''") + "',";
                    sql += "'" + String.valueOf(c.getNode2()).replace("'", "''") + "',";
                    sql += "'" + String.valueOf(c.getTable2()).replace("'", "''") + "',";
                    sql += "'" + String.valueOf(c.getAttribute2()).replace("'", "''") + "',";
                    // The match value is written without quotes, as a number for the NUMERIC
                    // column, for example 0.75.
                    sql += c.getMpt() + ")";
                    output.append(sql);
                }
                output.close();
            } catch (IOException e) {
                this.appendLogText("Could not write config changes to file");
            }
            
        }
        
    /**
     * Shows the login dialog and returns true only when the entered user name matches an
     * administrator and BCrypt.checkpw accepts the password against that administrator's stored
     * hash. Regular users cannot sign in through this method.
     */
    @FXML
    private boolean Login() throws IOException {
        FXMLLoader Loader = new FXMLLoader();
        Loader.setLocation(getClass().getResource("Login.fxml"));
        Loader.load();
        LoginController Login = Loader.getController();
        Parent root = Loader.getRoot();
        Stage stage = new Stage();
        stage.setScene(new Scene(root));
        stage.showAndWait();
        if (Login.buttonPressed == true) {
            LoginInfo li = Login.getLoginInfo();
            boolean auth = false;
            if (li != null) {
                
                // The search stops at the first administrator with that user name, so if names
                // repeat, only the first stored hash is checked.
                for(LoginInfo i : cfs.getAdministratorsSection()){
                    if(i.getUsernameString().equals(li.getUsernameString())){
                        // checkpw hashes the typed password with the salt and cost stored in the
                        // saved bcrypt string and compares the two results.
                        auth = BCrypt.checkpw(li.getPasswordString(), i.getPasswordString());
                        break;
                    }
                }
                
                return auth;
            }
            
            return auth;//else do nothing
        }
        return false;
    }

        /**
         * Refills the nodes table in list order, which the index-based node handlers rely on. It
         * then rechecks the button state, because refilling the items can drop the selection.
         */
        private void resetNodesDisplay(ArrayList nodes) {
            nodesTableView.getItems().clear();

            for (int i = 0; i < nodes.size(); i++) {
                DriverInfo ddi = (DriverInfo) nodes.get(i);
                nodesTableView.getItems().add(ddi);
            }
            updateActiveNodesLabel("0/" + nodes.size());
            nodeListViewChanged();
        }

        /**
         * Reads the general section by fixed position: 0 port, 1 distribution method, 2 records
         * per batch, 4 quality score and 5 local queries. The list therefore needs at least six
         * entries.
         */
        private void resetSettings(ArrayList<VariableValuePair> settings) {
            this.portTextField.setText(settings.get(0).getValue());

            // Only power, disk and multi select a radio button. Any other value, even included,
            // leaves the buttons as they already were.
            if (settings.get(1).getValue().equals("power")) {
                this.RIM_power_button.setSelected(true);
            } else {
                if (settings.get(1).getValue().equals("disk")) {
                    this.RIM_disk_button.setSelected(true);
                } else {
                    if (settings.get(1).getValue().equals("multi")) {
                        this.RIM_multi_button.setSelected(true);
                    }
                }
            }

            this.RecordsPerBatchTextField.setText(settings.get(2).getValue());

            if (settings.get(3).getValue().equals("true")) {
            }

            if (settings.get(4).getValue().equals("true")) {
                // A value other than true leaves the checkbox as it was, so this method never
                // clears a checked box.
                this.provideQueryQualityScoreCheckbox.setSelected(true);
            }

            if (settings.get(5).getValue().equals("true")) {
                this.LocalQueriesCheckbox.setSelected(true);
            }
        }

        /**
         * Breaks text longer than 80 characters once, right after the 80th. For example, a
         * 200-character message becomes 80 characters, a newline, and then the remaining 120 on
         * one line.
         */
        private void appendLogText(String text) {
            if (text.length() > 80) {
                text = text.substring(0, 80) + "\n" + text.substring(80);
            }
            final String line = text;
            // The server thread logs too, so the area is changed on the FX thread.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    logTextArea.appendText("\n" + line);
                    // Moves the caret to the last character so the area scrolls to follow the
                    // newest line.
                    logTextArea.positionCaret(logTextArea.getText().length() - 1);
                }
            });
        }

        /**
         * connect_to_nodes runs on the calling thread. Called from run, it blocks the server
         * thread rather than the FX thread.
         */
        private static NodesConnector connectToNodes(ArrayList DBNodes) throws Exception {
            NodesConnector nodesConnector = new NodesConnector();
            nodesConnector.connect_to_nodes(DBNodes);
            return nodesConnector;
        }

        /**
         * Used at exit for globalConn. A close failure is printed, and the exit continues.
         */
        private static void closeTempDBNodes(Connection tempConn) {

            try {
                tempConn.close();
            } catch (SQLException e) {
                System.err.println(e.getMessage());
            }
        }

        /**
         * Runs on the FX thread and only clears the flag and disables the toggle. run completes
         * the shutdown after its next accept returns, then re-enables the toggle.
         */
        private void stopNicely() {
            acceptingConnections = false;
            appendLogText("Server is no longer accepting new connections.");
            updateServerStatus("Stopping...");
            startStopServer.setDisable(true);

        }

        /**
         * Posts the update through Platform.runLater, so run can call it from the server thread.
         */
        private void updateServerStatus(final String text) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    ServerStatusLabel.setText(text);
                }
            });
        }

        /**
         * Removes finished threads through the iterator, which avoids
         * ConcurrentModificationException, then posts the remaining count. threadList is local to
         * run and is changed only on the server thread.
         */
        private void updateNumberConnections(final ArrayList threadList) {
            Iterator threadListIterator = threadList.iterator();
            while (threadListIterator.hasNext()) {
                Thread thread = (Thread) threadListIterator.next();
                if (thread.isAlive() == false) {
                    threadListIterator.remove();
                }
            }

            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    // size is read when the FX thread runs this, so the count can include threads
                    // added after the pruning.
                    NumberClientsConnectedLabel.setText(threadList.size() + "");
                }
            });
        }

        private void updateSysResUsage() {
            MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
            MemoryUsage heapMemUsage = memoryMXBean.getHeapMemoryUsage();
            MemoryUsage nonheapMemUsage = memoryMXBean.getNonHeapMemoryUsage();
            // Adds used heap and non-heap bytes and divides by 1024 twice, rounding down. For
            // example, 157286400 bytes shows as 150Mb.
            final long totalUsedMem = (heapMemUsage.getUsed() + nonheapMemUsage.getUsed()) / 1024 / 1024;

            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    SysResUsageLabel.setText(totalUsedMem + "Mb");
                }
            });
        }

        private void updateActiveNodesLabel(final String text) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    ActiveNodesLabel.setText(text);
                }
            });
        }

    /**
     * Refills the SSH table in tunnel list order, which modifySSH and deleteTunnel rely on when
     * they use the selected row as a list index.
     */
    private void resetSSHTableView() {
        sshTableView.getItems().clear();

        for (TunnelInfo ti : cfs.getTunnelsSection()) {
            sshTableView.getItems().add(ti);
        }
        this.sshListViewChanged();
    }
    
    /**
     * Builds a new, fully expanded tree on each call: the root, then an Administrators group with
     * one row per administrator, then a Users group. This gives the row numbers modifyUser works
     * with: 0 for the root, 1 for Administrators, and 2 plus the administrator count for Users.
     * The icons are scaled to 30 by 30 pixels without keeping the aspect ratio or smoothing.
     */
    private void resetUsersTreeView(ArrayList administratorsSection, ArrayList usersSection) {
        // Root node
        TreeItem rootItem = new TreeItem("All users", new ImageView(new Image(getClass().getResourceAsStream("img/allusers.png"),30,30,false,false)));
        //Administrators node
        TreeItem<String> adminItem = new TreeItem("Administrators", new ImageView(new Image(getClass().getResourceAsStream("img/userF.png"),30,30,false,false)));
        rootItem.getChildren().add(adminItem);
        
        for(int i=0;i<cfs.getAdministratorsSection().size();i++){
            LoginInfo li = cfs.getAdministratorsSection().get(i);
            TreeItem<String> adminUser = new TreeItem(li.getUsernameString());
            adminItem.getChildren().add(adminUser);
        }
        adminItem.setExpanded(true);

        //Users node
        TreeItem<String> userItem = new TreeItem("Users", new ImageView(new Image(getClass().getResourceAsStream("img/userM.png"),30,30,false,false)));
        rootItem.getChildren().add(userItem);
        for(int i=0;i<cfs.getUsersSection().size();i++){
            LoginInfo li = cfs.getUsersSection().get(i);
            TreeItem<String> user = new TreeItem(li.getUsernameString());
            userItem.getChildren().add(user);
        }
        userItem.setExpanded(true);
        
        //Setting ToolTip
        Tooltip toolTip = new Tooltip();
        toolTip.setText("Administrators can log on to the ExampleDB server directly to manage it, while regular users can only connect via a client application and can not modify the server settings.");
        
        rootItem.setExpanded(true);
        UsersTreeView.setRoot(rootItem);
        UsersTreeView.setTooltip(toolTip);
    }

    /**
     * Opens a modal window with a scaled thumbnail and the about text. The label shown is the
     * controller's own injected label, and adding it to this new pane takes it out of its earlier
     * parent, since a JavaFX node has only one parent. show does not wait, so the handler returns
     * while the window stays open.
     */
    @FXML
    void OnClickAbout(ActionEvent event) {
        //Set image thumbnail
        Image image = new Image(getClass().getResourceAsStream( "img/BlueJayDB_thumbnail.jpg" ), 154, 100, false, false );
        ImageView imageview = new ImageView(image);
        imageview.setX(220);
        imageview.setY(20);
        label.setText("The ExampleDB Server\n\n"
                + "Community Edition\n"
                + "(c) Copyright 2003-2022. All rights reserved.\n"
                + "ExampleDB and the ExampleDB logo are trademarks of Example Vendor Ltd.\n"
                + "The ExampleDB logo can not be modified without Example Vendor Ltd.\u2019s permission.\n"
                + "Other names may be trademarks of their respective owners.");
        label.setLayoutX(50);
        label.setLayoutY(160);
        Pane layout = new Pane();
        layout.getChildren().addAll(imageview,label);
        layout.setBackground(Background.EMPTY);
        Scene scene = new Scene(layout, 550, 450, Color.WHITE);
        Stage stage = new Stage(StageStyle.DECORATED);
        stage.setTitle("About ExampleDB");
        stage.setScene(scene);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.show();
    }

    /**
     * Replaces cfs with the chosen file's configuration, refreshes the nodes table, users tree and
     * settings, and then saves to configFileLocation. The imported content thus becomes the
     * default configuration. If loading throws, the previous cfs is kept, shown and saved again.
     */
    @FXML
    private void onClickImport(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        File file = fileChooser.showOpenDialog(mainAnchorPane.getScene().getWindow());
        try{
            cfs = new ConfigFileStructure(file);
        }catch(Exception e){
            this.appendLogText("Could not load selected file");
        }
        resetNodesDisplay(cfs.getNodesSection());
        resetUsersTreeView(cfs.getAdministratorsSection(), cfs.getUsersSection());
        resetSettings(cfs.getGeneralSection());
        portTextField.setText(cfs.getPort() + "");
        this.SaveConfigChangesToFile();
    }

    @FXML
    private void onClickFeedback(ActionEvent event) {
        // Desktop.getDesktop and browse throw on platforms without desktop browsing. The catch
        // covers that case along with any other failure.
        try {
            Desktop.getDesktop().browse(new java.net.URL("http://vendor.example/Contact_Us/").toURI());
        } catch (Exception e) {
            this.appendLogText("Could not open url");
        }
    }

    /**
     * Exits at once, without closing tunnels or the H2 connection as exitButton does.
     */
    @FXML
    private void OnClickExit(ActionEvent event) {
        System.exit(0);
    }

    /**
     * Behaves exactly like OnClickExit.
     */
    @FXML
    private void OnClickClose(ActionEvent event) {
        System.exit(0);
    }

    /**
     * Adds the dialog's LoginInfo as a regular user when confirmed and non-null. The tree is
     * rebuilt and the configuration saved in every case.
     */
    @FXML
    private void addUser(ActionEvent event) throws IOException {
        FXMLLoader Loader = new FXMLLoader();
        Loader.setLocation(getClass().getResource("AddUsers.fxml"));
        Loader.load();
        AddUserController addUser = Loader.getController();
        Parent root = Loader.getRoot();
        Stage stage = new Stage();
        stage.setScene(new Scene(root));
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.showAndWait();
        if (addUser.buttonPressed) {
            LoginInfo li = addUser.getLoginInfo();
            if(li != null){
                cfs.addUser(li);
            }
        }
        this.resetUsersTreeView(cfs.getAdministratorsSection(), cfs.getUsersSection());
        this.SaveConfigChangesToFile();
    }

    /**
     * Inserts the dialog's six values into the H2 correspondence table with bound parameters, then
     * rebuilds the list, table and correspondence file. The node configuration file is not saved
     * here.
     */
    @FXML
    private void addEntry(ActionEvent event) throws SQLException, IOException {
        FXMLLoader Loader = new FXMLLoader();
        Loader.setLocation(getClass().getResource("AddEntry.fxml"));
        Loader.load();
        AddEntryController addEntry = Loader.getController();
        addEntry.setURLs(cfs.getNodesSection());
        Parent root = Loader.getRoot();
        Stage stage = new Stage();
        stage.setScene(new Scene(root));
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.showAndWait();
        if (addEntry.buttonPressed) {
            ArrayList<String> entry = addEntry.getEntry();
            
            // Values are bound as parameters, so quotes in them need no escaping here. Escaping
            // happens only when saveCorrespondenceChanges writes the file.
            String sql = "\nINSERT INTO correspondence (TABLE1,ATTRIBUTE1,NODE2,TABLE2,ATTRIBUTE2,MATCH_PCT) VALUES (?,?,?,?,?,?)"; 
            PreparedStatement statement = globalConn.prepareStatement(sql);
            for(int i=0;i<6;i++){
                statement.setString(i + 1, entry.get(i));
            }
            
            statement.executeUpdate();
            statement.close();
            
            //Now we refresh the Table View and conf file
            try{
                this.updateCorrespondenceChanges();
            }catch(SQLException e){
                this.appendLogText("Refresh failed");
            }
        }
    }

    /**
     * Passes the tree's selected row index straight to cfs.deleteUser. That index counts the root
     * and group rows laid out by resetUsersTreeView. The tree is rebuilt only when the deletion is
     * confirmed, but the file is saved either way.
     */
    @FXML
    private void deleteUser(ActionEvent event) {
        Alert alert = new Alert(AlertType.CONFIRMATION);
        alert.setTitle("Confirmation Dialog");
        alert.setHeaderText("Are you sure you wish to delete this user?");
        Optional<ButtonType> result = alert.showAndWait();
        if (result.get() == ButtonType.OK) {
            cfs.deleteUser(UsersTreeView.getSelectionModel().getSelectedIndex());
            resetUsersTreeView(cfs.getAdministratorsSection(), cfs.getUsersSection());
        }

        this.SaveConfigChangesToFile();
    }

    @FXML
    private void deleteEntry(ActionEvent event) throws SQLException {
        Alert alert = new Alert(AlertType.CONFIRMATION);
        alert.setTitle("Confirmation Dialog");
        alert.setHeaderText("Are you sure you wish to delete this entry?");
        Optional<ButtonType> result = alert.showAndWait();
        if (result.get() == ButtonType.OK) {
            // The selected row index doubles as the correspondenceEntries index, which
            // updateCorrespondenceChanges keeps aligned. With nothing selected the index is -1.
            CorrespondenceEntry ce = correspondenceEntries.get(correspondenceTableView.getSelectionModel().getSelectedIndex());
            
            // Uses the same five-column match as modifyEntry, so every row with equal values in
            // those columns is deleted together.
            String sql = "DELETE FROM correspondence WHERE TABLE1 = ?";
            sql += " AND ATTRIBUTE1 = ?";
            sql += " AND NODE2 = ?";
            sql += " AND TABLE2 = ?";
            sql += " AND ATTRIBUTE2 = ?";
            PreparedStatement statement = globalConn.prepareStatement(sql);
            statement.setString(1, ce.getTable1());
            statement.setString(2, ce.getAttribute1());
            statement.setString(3, ce.getNode2());
            statement.setString(4, ce.getTable2());
            statement.setString(5, ce.getAttribute2());
            statement.executeUpdate();
            statement.close();
            
            //Now we refresh the Table View and conf file 
            this.updateCorrespondenceChanges();

        }
    }
    
    /**
     * Adds an administrator, who can then sign in through Login. The tree is rebuilt and the
     * configuration saved whether or not the dialog was confirmed.
     */
    @FXML
    private void addAdministrator(ActionEvent event) throws IOException {
        FXMLLoader Loader = new FXMLLoader();
        Loader.setLocation(getClass().getResource("AddAdministrator.fxml"));
        Loader.load();
        AddAdministratorController addAdmin = Loader.getController();
        Parent root = Loader.getRoot();
        Stage stage = new Stage();
        stage.setScene(new Scene(root));
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.showAndWait();
        if (addAdmin.buttonPressed) {
            LoginInfo li = addAdmin.getLoginInfo();
            if(li != null){
                cfs.addAdministrator(li);
            }
        }
        this.resetUsersTreeView(cfs.getAdministratorsSection(), cfs.getUsersSection());
        this.SaveConfigChangesToFile();
        
    }
}
