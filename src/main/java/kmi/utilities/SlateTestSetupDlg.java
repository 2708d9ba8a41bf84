/*
 * Loads the Slate test settings from slatetest.ini in the user's home directory into static
 * fields, lets them be edited in a dialog, and saves them back to the same file. The constructor
 * runs readParams before jbInit, so every widget starts from the values just loaded. OK copies the
 * widget contents back into the statics and calls writeParams. writeParams re-reads the file, sets
 * every key from the statics and writes it out. Static getters let other code read the settings
 * without a dialog instance, while setFilePath and setScriptFile change one value and persist the
 * whole set at once. The Edit button opens a per-interface ini file from the parent frame's base
 * directory.
 */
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

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.LabeledTextField;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;
import kmi.tools.SystemCall;

/**
 * Screen used to configure the Slate test parameters stored in slatetest.ini.
 */
public class SlateTestSetupDlg extends JDialog {
	JPanel parametersPane = new JPanel();
	JPanel innerPane = new JPanel();
	JPanel eth1Pane = new JPanel();
	JPanel eth2Pane = new JPanel();
	JPanel ftpPane = new JPanel();
	JPanel subsPane = new JPanel();
	JPanel chamberPane = new JPanel();
	JPanel mainPane = new JPanel();
	JPanel okCancelPane = new JPanel();
	BorderLayout borderLayout2 = new BorderLayout();
	GridLayout gridLayout1 = new GridLayout();
	GridLayout gridLayout2 = new GridLayout();
	GridLayout gridLayout3 = new GridLayout();
	JButton ftpBrowseButton = new JButton();
	JButton editButton = new JButton();
	JButton cancelButton = new JButton();
	JButton okButton = new JButton();
	LabeledTextField eth1Network = new LabeledTextField("Eth0 Network:", "",
			true, null);
	LabeledTextField eth1Minimum = new LabeledTextField("Eth0 Min:", "", true,
			null);
	LabeledTextField eth1Maximum = new LabeledTextField("Eth0 Max:", "", true,
			null);
	LabeledTextField eth2Network = new LabeledTextField("Eth1 Network:", "",
			true, null);
	LabeledTextField eth2Minimum = new LabeledTextField("Eth1 Min:", "", true,
			null);
	LabeledTextField eth2Maximum = new LabeledTextField("Eth1 Max:", "", true,
			null);
	LabeledTextField ftpFile = new LabeledTextField("FTP File:", "", true, null);
	LabeledTextField rootPassword = new LabeledTextField("Root password:", "",
			true, null);
	JComboBox interfaceSelection = new JComboBox();
	JCheckBox dynamicSerialPorts = new JCheckBox();
	JCheckBox dynamicGPIOs = new JCheckBox();
	JCheckBox ignoreChamber = new JCheckBox();
	BorderLayout borderLayout4 = new BorderLayout();
	BorderLayout borderLayout1 = new BorderLayout();
	VerticalFlowLayout flowLayout1 = new VerticalFlowLayout();
	FlowLayout flowLayout2 = new FlowLayout(FlowLayout.LEFT);
	Border eth1Border;
	Border eth2Border;
	Border subsBorder;
	Border chamberBorder;
	Border ftpBorder;
	/**
	 * The settings are held in static fields, shared by all dialog instances and the static
	 * getters. These initial values stand only until readParams runs, and writeParams saves
	 * whatever the fields hold at the time, so readParams should run before any setter. Fields
	 * named eth1 and eth2 are stored under the file keys eth0 and eth1.
	 */
	static String _eth1Network = "None";
	static int _eth1Minimum = 0;
	static int _eth1Maximum = 0;
	static String _eth2Network = "None";
	static int _eth2Minimum = 0;
	static int _eth2Maximum = 0;
	static String _ftpFile = "";
	static String _rootPassword = "";
	static boolean _dynamicSerialPorts = true;
	static boolean _dynamicGPIOs = true;
	static boolean _ignoreChamber = false;
	static String _filePath = ""; // Current working directory for choosers
	static String _scriptFile = ""; // Latest script name
	/**
	 * Owning frame, used for status-bar messages and for the base directory of the sub-script
	 * files opened by Edit.
	 */
	SlateTestFrame _parent = null;

	/**
	 * Creates SlateTestSetupDlg with the passed in ancestor Frame
	 * 
	 * @param aFrame
	 *            Parent UI
	 */
	public SlateTestSetupDlg(SlateTestFrame aFrame) {
		super(aFrame);
		_parent = aFrame;
		// Must come before jbInit, which copies the static values into the text fields and check
		// boxes. In the other order the widgets would show the values from before this load.
		readParams();
		try {
			jbInit();
		} catch (Exception ex) {
			// A layout failure is only printed, and the dialog is still packed and returned,
			// possibly partly built.
			ex.printStackTrace();
		}
		pack();
	}

	/**
	 * UI layout
	 * 
	 * @throws Exception
	 *             Needed for UI methodology
	 */
	private void jbInit() throws Exception {
		getContentPane().setBackground(SystemColor.control);
		setTitle("Slate Test Setup");
		mainPane.setLayout(borderLayout2);
		innerPane.setMinimumSize(new Dimension(119, 41));
		innerPane.setLayout(borderLayout1);
		parametersPane.setLayout(flowLayout1);
		// gridLayout1 is also given to eth1Pane and eth2Pane, so its single column, three rows and
		// 5-pixel gap shape all three panes at once.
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
		eth1Border = BorderFactory.createTitledBorder(BorderFactory
				.createLineBorder(Color.black), "Eth0 Network",
				TitledBorder.LEFT, TitledBorder.TOP, new Font(
						"Dialog", Font.PLAIN, 12), Color.black);
		eth2Border = BorderFactory.createTitledBorder(BorderFactory
				.createLineBorder(Color.black), "Eth1 Network",
				TitledBorder.LEFT, TitledBorder.TOP, new Font(
						"Dialog", Font.PLAIN, 12), Color.black);
		ftpBorder = BorderFactory.createTitledBorder(BorderFactory
				.createLineBorder(Color.black), "FTP transfer file",
				TitledBorder.LEFT, TitledBorder.TOP, new Font(
						"Dialog", Font.PLAIN, 12), Color.black);
		subsBorder = BorderFactory.createTitledBorder(BorderFactory
				.createLineBorder(Color.black), "Interface sub-scripts",
				TitledBorder.LEFT, TitledBorder.TOP, new Font(
						"Dialog", Font.PLAIN, 12), Color.black);
		chamberBorder = BorderFactory.createTitledBorder(BorderFactory
				.createLineBorder(Color.black), "Chamber", TitledBorder.LEFT,
				TitledBorder.TOP, new Font("Dialog", Font.PLAIN, 12),
				Color.black);
		cancelButton.addActionListener(new SlateTestSetupDlg_cancelButton_actionAdapter(
				this));
		cancelButton.setToolTipText("Exit and discard changes");
		cancelButton.setText("Cancel");
		okButton.addActionListener(new SlateTestSetupDlg_okButton_actionAdapter(
				this));
		okButton.setText("OK");
		okButton.setToolTipText("Save the modified parameters");
		// The items are added in the same order as the interfaces array in
		// editButton_actionPerformed, because Edit maps the selected index to a file name. Adding,
		// removing or reordering an entry here needs the same change there.
		interfaceSelection.removeAllItems();
		interfaceSelection.addItem("Eth 0");
		interfaceSelection.addItem("Eth 1");
		interfaceSelection.addItem("General");
		interfaceSelection.addItem("Serial");
		interfaceSelection.addItem("CF 1");
		interfaceSelection.addItem("CF 2");
		interfaceSelection.addItem("SD Card");
		interfaceSelection.addItem("GPIO");
		interfaceSelection.setSelectedIndex(0);
		interfaceSelection
				.setToolTipText("Select an interface in order to edit its specific sub-script");
		// Replaces the check box created by the field initialiser, before it is added to a pane.
		// The constructor's true state is then overridden by the stored value.
		dynamicSerialPorts = new JCheckBox("Dynamic Serial Ports", true);
		dynamicSerialPorts
				.setToolTipText("Dynamically adjusts serial ports to be tested, else fixed at ttyS0 and ttyS3");
		dynamicSerialPorts.setSelected(_dynamicSerialPorts);
		dynamicGPIOs = new JCheckBox("Dynamic GPIOs", true);
		dynamicGPIOs
				.setToolTipText("Dynamically adjusts GPIOs to be tested, else fixed at only PSU GPIO");
		dynamicGPIOs.setSelected(_dynamicGPIOs);
		ftpBrowseButton
				.addActionListener(new SlateTestSetupDlg_ftpBrowseButton_actionAdapter(
						this));
		ftpBrowseButton.setText("Browse");
		ftpBrowseButton
				.setToolTipText("Select the location of the file used for FTP tests");
		editButton.addActionListener(new SlateTestSetupDlg_editButton_actionAdapter(
				this));
		editButton.setText("Edit");
		editButton.setToolTipText("Edit the script for the selected interface");
		// Recreated the same way as the other check boxes, then set from the stored flag.
		ignoreChamber = new JCheckBox("Ignore Chamber", false);
		ignoreChamber
				.setToolTipText("Ignore the temperature chamber (for Engineering tests)");
		ignoreChamber.setSelected(_ignoreChamber);
		eth1Pane.setLayout(gridLayout1);
		eth2Pane.setLayout(gridLayout1);
		// flowLayout2 is shared by the three left-aligned panes: FTP file, sub-scripts and
		// chamber.
		ftpPane.setLayout(flowLayout2);
		subsPane.setLayout(flowLayout2);
		chamberPane.setLayout(flowLayout2);
		eth1Network
				.setToolTipText("Ethernet 0 network. The three upper numbers of the network that all Eth0's attach to");
		// Integer settings are shown as text through "" + value and parsed back with Misc.atoi on
		// OK.
		eth1Network.setText(_eth1Network);
		eth1Minimum
				.setToolTipText("Ethernet 0 minimum range within the network");
		eth1Minimum.setText("" + _eth1Minimum);
		eth1Maximum
				.setToolTipText("Ethernet 0 maximum range within the network");
		eth1Maximum.setText("" + _eth1Maximum);
		eth2Network
				.setToolTipText("Ethernet 1 network. The three upper numbers of the network that all Eth1's attach to");
		eth2Network.setText(_eth2Network);
		eth2Minimum
				.setToolTipText("Ethernet 1 minimum range within the network");
		eth2Minimum.setText("" + _eth2Minimum);
		eth2Maximum
				.setToolTipText("Ethernet 1 maximum range within the network");
		eth2Maximum.setText("" + _eth2Maximum);
		ftpFile.setToolTipText("FTP File. This file is fransferred back and forth to the unit to test Ethernet and storage");
		ftpFile.setText(_ftpFile);
		rootPassword.setToolTipText("Root account password on remote units");
		rootPassword.setText(_rootPassword);
		this.getContentPane().setLayout(borderLayout4);
		// innerPane stacks the parameter column at NORTH and the button row at SOUTH. Inside
		// mainPane the OK and Cancel buttons sit at EAST, which pushes them to the right edge.
		this.getContentPane().add(innerPane, java.awt.BorderLayout.CENTER);
		innerPane.add(parametersPane, java.awt.BorderLayout.NORTH);
		parametersPane.add(eth1Pane, null);
		parametersPane.add(eth2Pane, null);
		parametersPane.add(rootPassword, null);
		parametersPane.add(ftpPane, null);
		parametersPane.add(subsPane, null);
		parametersPane.add(chamberPane, null);
		eth1Pane.setBorder(eth1Border);
		eth1Pane.add(eth1Network, null);
		eth1Pane.add(eth1Minimum, null);
		eth1Pane.add(eth1Maximum, null);
		eth2Pane.setBorder(eth2Border);
		eth2Pane.add(eth2Network, null);
		eth2Pane.add(eth2Minimum, null);
		eth2Pane.add(eth2Maximum, null);
		subsPane.setBorder(subsBorder);
		subsPane.add(interfaceSelection, null);
		subsPane.add(editButton, null);
		subsPane.add(dynamicSerialPorts, null);
		subsPane.add(dynamicGPIOs, null);
		chamberPane.setBorder(chamberBorder);
		chamberPane.add(ignoreChamber, null);
		ftpPane.setBorder(ftpBorder);
		ftpPane.add(ftpFile, null);
		ftpPane.add(ftpBrowseButton, null);
		innerPane.add(mainPane, java.awt.BorderLayout.SOUTH);
		mainPane.add(okCancelPane, java.awt.BorderLayout.EAST);
		okCancelPane.add(okButton, null);
		okCancelPane.add(cancelButton, null);
	}

	/**
	 * Reads in the parameters from an ini file
	 */
	public static void readParams() {
		ConfigFile ini;
		ini = new ConfigFile(System.getProperty("user.home")
				+ File.separatorChar + "slatetest.ini");
		try {
			// A missing or unreadable file is ignored, and the defaults passed to the getters
			// below are used in its place.
			ini.read();
		} catch (java.io.IOException e) {
		}
		// The defaults split one network between the two ports: "192.168.1." with 0 to 127 for the
		// first interface and 128 to 255 for the second. Each network string ends in a dot,
		// matching the tooltip's "three upper numbers".
		_eth1Network = ini.getValue("eth0Network", "192.168.1.");
		_eth1Minimum = ini.getInt("eth0Minimum", 0);
		_eth1Maximum = ini.getInt("eth0Maximum", 127);
		_eth2Network = ini.getValue("eth1Network", "192.168.1.");
		_eth2Minimum = ini.getInt("eth1Minimum", 128);
		_eth2Maximum = ini.getInt("eth1Maximum", 255);
		_ftpFile = ini.getValue("ftpFile", "ftptest.dat");
		_rootPassword = ini.getValue("rootPassword", "changeme");
		// The chooser directory defaults to the home directory until a PATH key has been saved.
		_filePath = ini.getValue("PATH", System.getProperty("user.home"));
		_scriptFile = ini.getValue("Script", "None");
		_dynamicSerialPorts = ini.getBoolean("DynamicSerialPorts", true);
		_dynamicGPIOs = ini.getBoolean("DynamicGPIOs", true);
		_ignoreChamber = ini.getBoolean("IgnoreChamber", false); 
	}

	/**
	 * @return Latest name of loaded/current script file
	 */
	public static String getScriptFile() {
		return _scriptFile;
	}

	/**
	 * @return Latest path
	 */
	public static String getFilePath() {
		return _filePath;
	}

	/**
	 * @param aPath
	 *            Latest path to use
	 */
	public static void setFilePath(String aPath) {
		// Saves every setting, not only the path, to the file straight away.
		_filePath = aPath;
		writeParams();
	}

	/**
	 * @param aScript
	 *            Latest name of loaded/current script file
	 */
	public static void setScriptFile(String aScript) {
		_scriptFile = aScript;
		writeParams();
	}

	/**
	 * @return Eth0 network
	 */
	public static String getEth1Network() {
		return _eth1Network;
	}

	/**
	 * @return Eth1 network
	 */
	public static String getEth2Network() {
		return _eth2Network;
	}

	/**
	 * @return Eth0 minimum range within network
	 */
	public static int getEth1Start() {
		return _eth1Minimum;
	}

	/**
	 * @return Eth1 minimum range within network
	 */
	public static int getEth2Start() {
		return _eth2Minimum;
	}

	/**
	 * @return Eth0 maximum range within network
	 */
	public static int getEth1End() {
		return _eth1Maximum;
	}

	/**
	 * @return Eth1 maximum range within network
	 */
	public static int getEth2End() {
		return _eth2Maximum;
	}

	/**
	 * @return Remote root account password
	 */
	public static String getRootPassword() {
		return _rootPassword;
	}

	/**
	 * @return Determines whether serial ports are dymically checked, else fixed
	 *         at ttyS0 and ttyS3
	 */
	public static boolean getDynamicSerialPorts() {
		return _dynamicSerialPorts;
	}

	/**
	 * @return Determines whether GPIOs are dymanically checked, else fixed at
	 *         only PSU GPIO
	 */
	public static boolean getDynamicGPIOs() {
		return _dynamicGPIOs;
	}
	
	/**
	 * @return Determines whether the temperature chamber should be ignored (for Engineering tests only)
	 */
	public static boolean getIgnoreChamber() {
		return _ignoreChamber;
	}

	/**
	 * @return Path and file used for FTP tests
	 */
	public static String getFTPFile() {
		return _ftpFile;
	}

	/**
	 * ok Button. Writes parameters to file and disposes UI
	 * 
	 * @param e
	 *            Action to handle
	 */
	void okButton_actionPerformed(ActionEvent e) {
		// The success message is posted before the write. If saving fails, a second message
		// replaces it.
		_parent.statusMsg("Configuration updated");
		_eth1Network = eth1Network.getText();
		// Numbers are stored as typed. Nothing here checks that the minimum is at or below the
		// maximum, or bounds either to 0 to 255.
		_eth1Minimum = Misc.atoi(eth1Minimum.getText());
		_eth1Maximum = Misc.atoi(eth1Maximum.getText());
		_eth2Network = eth2Network.getText();
		_eth2Minimum = Misc.atoi(eth2Minimum.getText());
		_eth2Maximum = Misc.atoi(eth2Maximum.getText());
		_ftpFile = ftpFile.getText();
		_rootPassword = rootPassword.getText();
		_dynamicSerialPorts = dynamicSerialPorts.isSelected();
		_dynamicGPIOs = dynamicGPIOs.isSelected();
		_ignoreChamber = ignoreChamber.isSelected();
		if (!writeParams()) {
			_parent.statusMsg("Cannot save configuration");
		}
		// The dialog closes whether or not the save worked. The new values stay in the statics for
		// this session in either case.
		dispose();
	}

	/**
	 * Write parameters to file
	 * 
	 * @return false if the file cannot be written
	 */
	static boolean writeParams() {
		ConfigFile ini;
		ini = new ConfigFile(System.getProperty("user.home")
				+ File.separatorChar + "slatetest.ini");
		try {
			// A read failure is ignored, so a first save starts from nothing and still creates the
			// file.
			ini.read();
		} catch (java.io.IOException e) {
		}
		try {
			// The same one-off key mapping as readParams: the _eth1 fields go to the eth0 keys and
			// the _eth2 fields to the eth1 keys.
			ini.setValue("eth0Network", _eth1Network);
			ini.setValue("eth0Minimum", "" + _eth1Minimum);
			ini.setValue("eth0Maximum", "" + _eth1Maximum);
			ini.setValue("eth1Network", _eth2Network);
			ini.setValue("eth1Minimum", "" + _eth2Minimum);
			ini.setValue("eth1Maximum", "" + _eth2Maximum);
			ini.setValue("ftpFile", _ftpFile);
			ini.setValue("rootPassword", _rootPassword);
			ini.setValue("PATH", _filePath);
			ini.setValue("Script", _scriptFile);
			// Booleans are stored as the text true or false through string concatenation.
			ini.setValue("DynamicSerialPorts", "" + _dynamicSerialPorts);
			ini.setValue("DynamicGPIOs", "" + _dynamicGPIOs);
			ini.setValue("IgnoreChamber", "" + _ignoreChamber);
			ini.write();
		} catch (java.io.IOException e) {
			// Only an IOException from setting values or from the final write makes the save
			// report failure.
			return false;
		}
		return true;
	}

	/**
	 * Cancel button. Disposes UI
	 * 
	 * @param e
	 *            Action to handle
	 */
	void cancelButton_actionPerformed(ActionEvent e) {
		// The statics are untouched, so any edits in the fields are dropped.
		dispose();
	}

	/**
	 * FTP browse button. File used for FTP transfers
	 * 
	 * @param e
	 *            Action to handle
	 */
	void ftpBrowseButton_actionPerformed(ActionEvent e) {
		// Starts in the shared directory that readParams or an earlier setFilePath call stored.
		JFileChooser d = new JFileChooser(getFilePath());
		d.setFileSelectionMode(JFileChooser.FILES_ONLY);
		d.setDialogTitle("Choose FTP test file");
		d.setFileFilter(new ExtFileFilter(".dat"));
		// A save dialog lets a name that does not exist yet be typed.
		if (d.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		// The directory is saved to the ini file at once, even if the dialog is later cancelled.
		setFilePath(d.getCurrentDirectory().getPath());
		String name = d.getSelectedFile().getPath();
		// The check is case-sensitive. "C:\tmp\test" becomes "C:\tmp\test.dat", but "test.DAT"
		// becomes "test.DAT.dat".
		if (!name.endsWith(".dat"))
			name = name + ".dat"; // Force .dat extension
		// Only the text field changes here. _ftpFile is updated when OK is pressed.
		ftpFile.setText(name);
	}

	/**
	 * Builds the sub-script path from the selected interface and opens it in an editor.
	 */
	void editButton_actionPerformed(ActionEvent e) {
		// Index-aligned with the combo box items. For example, index 4, "CF 1", becomes cf1, and
		// the file opened is cf1.ini in the parent's base directory.
		String[] interfaces = { 
				"eth0", 
				"eth1", 
				"general", 
				"serial", 
				"cf1", 
				"cf2", 
				"sd", 
				"gpio" 
				};
		String iniName = interfaces[interfaceSelection.getSelectedIndex()];
		editFile(_parent.getBaseDir() + File.separatorChar + iniName + ".ini");
	}

	/**
	 * Opens the specified file in an editor (notepad on Windows, else gnp)
	 * 
	 * @param aFilename
	 */
	public static void editFile(String aFilename) {
		try {
			if (Misc.isWindows()) {
				// Runtime.exec splits this command string on whitespace, so a filename containing
				// spaces is passed to the editor as several arguments.
				Runtime.getRuntime().exec("notepad " + aFilename);
			} else {
				SystemCall.run("gnp " + aFilename, true);
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	/**
	 * Each adapter is an inner class that holds the dialog and forwards the button event to its
	 * matching package-private handler.
	 */
	class SlateTestSetupDlg_cancelButton_actionAdapter implements
			java.awt.event.ActionListener {
		SlateTestSetupDlg adaptee;

		SlateTestSetupDlg_cancelButton_actionAdapter(SlateTestSetupDlg adaptee) {
			this.adaptee = adaptee;
		}

		public void actionPerformed(ActionEvent e) {
			adaptee.cancelButton_actionPerformed(e);
		}
	}

	class SlateTestSetupDlg_okButton_actionAdapter implements
			java.awt.event.ActionListener {
		SlateTestSetupDlg adaptee;

		SlateTestSetupDlg_okButton_actionAdapter(SlateTestSetupDlg adaptee) {
			this.adaptee = adaptee;
		}

		public void actionPerformed(ActionEvent e) {
			adaptee.okButton_actionPerformed(e);
		}
	}

	class SlateTestSetupDlg_ftpBrowseButton_actionAdapter implements
			java.awt.event.ActionListener {
		SlateTestSetupDlg adaptee;

		SlateTestSetupDlg_ftpBrowseButton_actionAdapter(SlateTestSetupDlg adaptee) {
			this.adaptee = adaptee;
		}

		public void actionPerformed(ActionEvent e) {
			adaptee.ftpBrowseButton_actionPerformed(e);
		}
	}

	class SlateTestSetupDlg_editButton_actionAdapter implements
			ActionListener {
		SlateTestSetupDlg adaptee;

		SlateTestSetupDlg_editButton_actionAdapter(SlateTestSetupDlg adaptee) {
			this.adaptee = adaptee;
		}

		public void actionPerformed(ActionEvent e) {
			adaptee.editButton_actionPerformed(e);
		}
	}
}
