package kmi.utilities;

import com.borland.jbcl.layout.VerticalFlowLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.LabeledTextField;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;

/**
 * A dialog for setting default configuration information to be used in processing <code>Group Data Collect</code> events.
 * Invoked by parent frame.
 */
public class GroupDataCollectSetupDlg extends JDialog {
    // Global variables definitions
    JPanel parametersPane = new JPanel();
    JPanel innerPane = new JPanel();
    JPanel eth1Pane = new JPanel();
    JPanel mainPane = new JPanel();
    JPanel okCancelPane = new JPanel();
    JPanel smartsRootPane = new JPanel();
    JPanel analyzeUtilPane = new JPanel();
    BorderLayout borderLayout2 = new BorderLayout();
    GridLayout gridLayout1 = new GridLayout();
    GridLayout gridLayout2 = new GridLayout();
    GridLayout gridLayout3 = new GridLayout();
    JButton smartsRootBrowseButton = new JButton();
    JButton analyzeUtilBrowseButton = new JButton();
    JButton cancelButton = new JButton();
    JButton okButton = new JButton();
    LabeledTextField eth1Network = new LabeledTextField("Eth0 Network:", "", true, null);
    LabeledTextField eth1Minimum  = new LabeledTextField("Eth0 Min:", "", true, null);
    LabeledTextField eth1Maximum  = new LabeledTextField("Eth0 Max:", "", true, null);
    LabeledTextField channelSelect  = new LabeledTextField("Selected channels:", "", true, null);
	LabeledTextField recordTime = new LabeledTextField("Data record time (sec):", "", true, null);			
	LabeledTextField rootPassword = new LabeledTextField("Root password:", "", true, null);			
    JTextField smartsRoot = new JTextField();
    JTextField analyzeUtil = new JTextField();
    BorderLayout borderLayout4 = new BorderLayout();
    BorderLayout borderLayout1 = new BorderLayout();
    VerticalFlowLayout flowLayout1 = new VerticalFlowLayout();
    FlowLayout flowLayout2 = new FlowLayout(FlowLayout.LEFT);
    FlowLayout flowLayout3 = new FlowLayout();
    Border eth1Border;
    Border smartsRootBorder;
    Border analyzeUtilBorder;
    static String _eth1Network = "None";
    static int _eth1Minimum = 0;
    static int _eth1Maximum = 0;
    static String _selectedChannels = "";		// Channels selected by client
	static int _recordTime = 60;					// Time to record (sec)
	static String _rootPassword = "";			// Root password on SMARTS unit
	static String _smartsRoot = "";				// Root directory of SMARTS program installation
	static String _analyzeUtil = "";				// Name of utility to analyze data files
	static String _filePath = "";					// Current directory on client
	GroupDataCollectFrame _parent = null;					// Ptr to parent window

    /**
     * Constructor.
     * @param frame		The owner frame.
     */
    public GroupDataCollectSetupDlg(GroupDataCollectFrame frame) {
        // The owner frame keeps the dialog tied to the group data collect window.
        super(frame);
        // Kept so the OK handler can post a message on the owner's status line.
        _parent = frame;		// Save ptr to parent so we can update status line
        // Must run before jbInit, which copies the static values into the fields; in the other
        // order the dialog would show whatever the statics held before this read.
        readParams();			// Get .ini file info
        // A layout failure is only printed, and the dialog is still packed and returned.
        try {
            jbInit();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        pack();
    }
    /**
     * Private method to initialize GUI components.
     */
    private void jbInit() throws Exception {
        this.getContentPane().setBackground(SystemColor.control);
        this.setTitle("Group Data Collect Setup");

        mainPane.setLayout(borderLayout2);
        
        innerPane.setMinimumSize(new Dimension(119, 41));
        innerPane.setLayout(borderLayout1);
        parametersPane.setLayout(flowLayout1);
        okCancelPane.setLayout(gridLayout1);
        gridLayout1.setColumns(1);
        gridLayout1.setRows(3);
        gridLayout1.setVgap(5);
        gridLayout2.setColumns(1);
        gridLayout2.setRows(1);
        gridLayout2.setVgap(1);
        gridLayout3.setColumns(2);
        gridLayout3.setRows(2);
        gridLayout3.setVgap(5);
        eth1Border = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),"Eth0 Network",TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", Font.PLAIN, 12),Color.black);
        smartsRootBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),"PC Rockhound Root",TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", Font.PLAIN, 12),Color.black);
        analyzeUtilBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),"Analysis Utility",TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", Font.PLAIN, 12),Color.black);
        cancelButton.addActionListener(new GroupDataCollectSetupDlg_cancelButton_actionAdapter(this));
        cancelButton.setToolTipText("Exit and discard changes");
        cancelButton.setText("Cancel");
        okButton.addActionListener(new GroupDataCollectSetupDlg_okButton_actionAdapter(this));
        okButton.setText("OK");
        okButton.setToolTipText("Save the modified parameters");
        // gridLayout1 (3 rows, 1 column, gap 5) lays out both eth1Pane and okCancelPane, so
        // changing its rows or gap changes both panes.
        eth1Pane.setLayout(gridLayout1);
        eth1Network.setToolTipText("Ethernet 0 network. The three upper numbers of the network that all Eth0's attach to");
        eth1Network.setText(_eth1Network);
        eth1Minimum.setToolTipText("Ethernet 0 minimum range within the network");
        eth1Minimum.setText(""+_eth1Minimum);
        eth1Maximum.setToolTipText("Ethernet 0 maximum range within the network");
        eth1Maximum.setText(""+_eth1Maximum);
        channelSelect.setToolTipText("Channels selected from remote units. Comma separated list of available channels IDs");
        channelSelect.setText(_selectedChannels);
        recordTime.setToolTipText("Number of seconds to record data (can be overridden by user)");
        recordTime.setText(""+_recordTime);
        rootPassword.setToolTipText("Root account password on remote units");
        rootPassword.setText(_rootPassword);
        smartsRootPane.setLayout(flowLayout3);
        smartsRootPane.setBorder(smartsRootBorder);
        smartsRoot.setToolTipText("PC Rockhound Root");
        smartsRootBrowseButton.addActionListener(new GroupDataCollectSetupDlg_smartsRootBrowseButton_actionAdapter(this));
        smartsRootBrowseButton.setToolTipText("Browse to locate PC Rockhound root directory");
        smartsRootBrowseButton.setText("Browse Dir");
        // flowLayout3 is shared with smartsRootPane; settings made on it apply to both panes.
        analyzeUtilPane.setLayout(flowLayout3);
        analyzeUtilPane.setBorder(analyzeUtilBorder);
        analyzeUtil.setToolTipText("Analysis Utility");
        analyzeUtilBrowseButton.addActionListener(new GroupDataCollectSetupDlg_analyzeUtilBrowseButton_actionAdapter(this));
        analyzeUtilBrowseButton.setToolTipText("Browse to locate Analysis Utility");
        analyzeUtilBrowseButton.setText("Browse");
        this.getContentPane().setLayout(borderLayout4);
        this.getContentPane().add(innerPane, BorderLayout.CENTER);
        innerPane.add(parametersPane, BorderLayout.NORTH);
        parametersPane.add(eth1Pane, null);
        parametersPane.add(smartsRootPane, null);
        parametersPane.add(analyzeUtilPane, null);
        parametersPane.add(channelSelect, null);
        parametersPane.add(recordTime, null);
        parametersPane.add(rootPassword, null);
        eth1Pane.setBorder(eth1Border);
        eth1Pane.add(eth1Network, null);
        eth1Pane.add(eth1Minimum, null);
        eth1Pane.add(eth1Maximum, null);
        smartsRootPane.add(smartsRoot, null);
        smartsRootPane.add(smartsRootBrowseButton, null);
        analyzeUtilPane.add(analyzeUtil, null);
        analyzeUtilPane.add(analyzeUtilBrowseButton, null);
        innerPane.add(mainPane, BorderLayout.SOUTH);
        mainPane.add(okCancelPane, BorderLayout.EAST);
        okCancelPane.add(okButton, null);
        okCancelPane.add(cancelButton, null);
        // Field texts come from the static values loaded by readParams in the constructor.
        smartsRoot.setText(_smartsRoot);
        smartsRoot.setColumns(50);
        analyzeUtil.setText(_analyzeUtil);
        analyzeUtil.setColumns(50);
    }

    /**
     * Reads the ini parameters.
     */
     public static void readParams() {
        // The ini file lives in the user's home directory; readParams and writeParams must use the
        // same name.
        ConfigFile configFile = new ConfigFile(System.getProperty("user.home")+File.separatorChar+"groupdatacollect.ini");
        try {
            // A missing or unreadable file is ignored, so the lookups below fall back to the
            // defaults passed with each key.
            configFile.read();
        } catch(IOException e) {
        }
        // The keys say eth0 while the fields say eth1; writeParams uses the same keys, and both
        // must change together or saved values stop loading. The default network keeps its
        // trailing dot, matching the tooltip's three upper numbers, and the range defaults to 0
        // through 127.
        _eth1Network = configFile.getValue("eth0Network", "192.168.1.");
        _eth1Minimum = configFile.getInt("eth0Minimum", 0);
        _eth1Maximum = configFile.getInt("eth0Maximum", 127);
        _selectedChannels = configFile.getValue("selectedChannels", "C1, C2, C3");
        _recordTime = configFile.getInt("recordTime", 60);
        _rootPassword = configFile.getValue("rootPassword", "ROOT_PASSWORD");		// lowest level default
        _smartsRoot = configFile.getValue("SMARTSRoot", "");
        _analyzeUtil = configFile.getValue("analyzeUtil","notepad");
        // Without a saved PATH, the client's directory starts at the user's home directory.
        _filePath = configFile.getValue("PATH", System.getProperty("user.home"));
     }

     /**
     * A simple accessor for the directory path that events are stored under.
     * @return A String representing the directory path for events.
     */
	public static String getFilePath() {
		return _filePath;
	}
	/**
	 * Sets the file path and writes it to the ini file.
	 * @param path	A String representing the path to use by default for
	 *				future client invocations
	 */
	public static void setFilePath(String path) {
		// Persisting the path writes every static value, not only PATH.
		_filePath = path;
		writeParams();
	}
    /**
     * Gets the network portion of Ethernet 0 IP address
     * @return String containing the current ethernet 0 default network
     */
	public static String getEth1Network() {
		return _eth1Network;
	}
	/**
	 * Gets the starting number int Eth0's range
	 * @return int Eth0's starting value
	 */
	public static int getEth1Start() {
		return _eth1Minimum;
	}
	/**
	 * Gets the ending number int Eth0's range
	 * @return int Eth0's ending value
	 */
	public static int getEth1End() {
		return _eth1Maximum;
	}
		/**
	 * Returns the channels set for client to use  on SMARTS.
	 * @return String containing the currently configured channels, comma separated.
	 */
	public static String getSelectedChannels() {
		return _selectedChannels;
	}
	/**
	 * Gets the default record time.
	 * @return int The number of seconds to record data
	 */
	public static int getRecordTime() {
		return _recordTime;
	}
	/**
	 * Gets the root password on the remote units.
	 * @return A String containing the password
	 */
	public static String getRootPassword() {
		return _rootPassword;
	}
	/** Gets SMARTS root directory on host PC.
	* @return String path to SMARTS root directory
	*/
	public static String smartsRoot() {
		// Each call reloads every static value from the file, so a browse result not yet saved by
		// OK or setFilePath is replaced by the saved value.
		readParams();
		return _smartsRoot;
	}
	/** Gets analysis utility used to view downloaded data.
	* @return String analysis utility full directory path
	*/
	public static String analyzeUtil() {
		// Reloads all statics from the file, as smartsRoot() does, before returning the utility.
		readParams();
		return _analyzeUtil;
	}
	/** Handler when user presses "OK". Writes values.
	* @param e the action event
	*/
	void okButton_actionPerformed(ActionEvent e) {
		// The message is posted before writeParams runs, and replaced if the file could not be
		// written.
		_parent.statusMsg("Configuration updated");	        
		_eth1Network = eth1Network.getText();
		// Numeric fields go through Misc.atoi; what a blank or non-numeric entry yields is decided
		// there.
		_eth1Minimum = Misc.atoi(eth1Minimum.getText());
		_eth1Maximum = Misc.atoi(eth1Maximum.getText());
		_smartsRoot = smartsRoot.getText();
		_analyzeUtil = analyzeUtil.getText();
		_selectedChannels = channelSelect.getText();
		_recordTime = Misc.atoi(recordTime.getText());
		_rootPassword = rootPassword.getText();
		// Written before dispose so the saved values outlive the dialog.
		if (!writeParams()) {
			_parent.statusMsg("Configuration not saved");
		}
		dispose();
	}
	/** 
	* Writes current parameter values back to file.
	* @return false if the file could not be written
	*/
	static boolean writeParams() {
		// Same file name as readParams.
		ConfigFile configFile = new ConfigFile(System.getProperty("user.home")+File.separatorChar+"groupdatacollect.ini");
		try {
			// The file is read first so the values below are set on the loaded entries before the
			// whole file is written back.
			configFile.read();
		} catch(IOException e) {
		}
		try {
        	configFile.setValue("eth0Network",_eth1Network);
			configFile.setValue("eth0Minimum", ""+_eth1Minimum);
			configFile.setValue("eth0Maximum", ""+_eth1Maximum);
			configFile.setValue("selectedChannels", _selectedChannels);
			configFile.setValue("recordTime", ""+_recordTime);
			configFile.setValue("rootPassword", _rootPassword);
			configFile.setValue("SMARTSRoot", _smartsRoot);
			configFile.setValue("analyzeUtil",_analyzeUtil);
			configFile.setValue("PATH",_filePath);
			// An IOException here is reported to the caller as false.
			configFile.write();
		}
		catch(IOException e) {
			return false;
		}
		return true;
	}
	/** 
	* Handler when user presses "Cancel."
	* @param e The event which triggered this call
	*/
	void cancelButton_actionPerformed(ActionEvent e) {
		// Nothing is written, and the static values changed by either browse button are reloaded
		// from the file.
		readParams();
		dispose();
	}
	/** 
	* Handler when user presses "Browse" for SMARTS root directory.
	* @param e The event which triggered this call
	*/
	void smartsRootBrowseButton_actionPerformed(ActionEvent e) {
		// The chooser starts in the process's working directory.
		JFileChooser fc = new JFileChooser(".");
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setDialogTitle("Open PC Rockhound root directory");
		int returnVal = fc.showOpenDialog(this);
		if(returnVal == JFileChooser.APPROVE_OPTION) {
		   File file = fc.getSelectedFile();
		   // A separator is always appended, so a chosen directory C:\data is stored as C:\data\.
		   smartsRoot.setText(file.getAbsolutePath()+Misc.FILESEP);
		   // Stored in the static at once, before OK; Cancel reloads it.
		   _smartsRoot = smartsRoot.getText();
		}
	}
	/** 
	* Handler when user presses "Browse" for analysis utility.
	* Shows only .exe files.
	* @param e The event which triggered this call
	*/
	void analyzeUtilBrowseButton_actionPerformed(ActionEvent e) {
		// Show only files of type .exe
		final String ext = ".exe";
		// The chooser starts in the process's working directory.
		JFileChooser fc = new JFileChooser(".");
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setDialogTitle("Open Analysis Utility");
		// The filter only limits what the chooser lists; a typed name may have any extension and,
		// on Windows, is fixed below.
		fc.setFileFilter(new ExtFileFilter(ext));
		int returnVal = fc.showOpenDialog(this);
		if(returnVal == JFileChooser.APPROVE_OPTION) {
		   File file = fc.getSelectedFile();
		   String path = file.getPath();
		   // On Windows make sure it ends with proper extension, else add it; elsewhere a program
		   // has no extension
		   if(Misc.isWindows() && !(path.toLowerCase().endsWith(ext)))
		   		path += ext;
		   // Case is ignored in the check: on Windows "view" becomes "view.exe" and "VIEW.EXE" is kept as is.
		   analyzeUtil.setText(path);
		   _analyzeUtil = analyzeUtil.getText();
		}
	}
    /**
     * Adapters forward each button's event to the matching handler of the dialog they were built
     * with.
     */
    class GroupDataCollectSetupDlg_cancelButton_actionAdapter implements ActionListener {
        GroupDataCollectSetupDlg adaptee;

        GroupDataCollectSetupDlg_cancelButton_actionAdapter(GroupDataCollectSetupDlg adaptee) {
            this.adaptee = adaptee;
        }
        public void actionPerformed(ActionEvent e) {
            adaptee.cancelButton_actionPerformed(e);
        }
    }

    class GroupDataCollectSetupDlg_okButton_actionAdapter implements ActionListener {
        GroupDataCollectSetupDlg adaptee;

        GroupDataCollectSetupDlg_okButton_actionAdapter(GroupDataCollectSetupDlg adaptee) {
            this.adaptee = adaptee;
        }
        public void actionPerformed(ActionEvent e) {
            adaptee.okButton_actionPerformed(e);
        }
    }

    class GroupDataCollectSetupDlg_analyzeUtilBrowseButton_actionAdapter implements ActionListener {
        GroupDataCollectSetupDlg adaptee;

        GroupDataCollectSetupDlg_analyzeUtilBrowseButton_actionAdapter(GroupDataCollectSetupDlg adaptee) {
            this.adaptee = adaptee;
        }
        public void actionPerformed(ActionEvent e) {
            adaptee.analyzeUtilBrowseButton_actionPerformed(e);
        }
    }

    class GroupDataCollectSetupDlg_smartsRootBrowseButton_actionAdapter implements ActionListener {
        GroupDataCollectSetupDlg adaptee;

        GroupDataCollectSetupDlg_smartsRootBrowseButton_actionAdapter(GroupDataCollectSetupDlg adaptee) {
            this.adaptee = adaptee;
        }
        public void actionPerformed(ActionEvent e) {
            adaptee.smartsRootBrowseButton_actionPerformed(e);
        }
    }
}
