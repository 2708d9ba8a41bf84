/*
 * Keeps the association window (in seconds) and the input and output directories as static values
 * shared across the program, loaded from KCombineConfig.ini in the user's home directory and saved
 * back there. The _updateNeeded flag makes readParams load the file at most once, until the
 * constructor or a successful writeParams sets it again. Opening the dialog forces a reload and
 * shows the association window in a text field. OK parses the field, logs to the parent frame,
 * writes all three values and closes, while Cancel closes without touching the stored values.
 */
package kmi.utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;

public class KCombineSetupDlg extends JDialog
{
	Border titledBorder1;
	Border titledBorder2;
	Border associationWindowBorder;
	JPanel parametersPane = new JPanel();
	JPanel innerPane = new JPanel();
	JPanel associationWindowPane = new JPanel();
	JPanel mainPane = new JPanel();
	BorderLayout borderLayout3 = new BorderLayout();
	JPanel okCancelPane = new JPanel();
	BorderLayout borderLayout2 = new BorderLayout();
	GridLayout gridLayout1 = new GridLayout();
	GridLayout gridLayout2 = new GridLayout();
	GridLayout gridLayout3 = new GridLayout();
	JButton cancelButton = new JButton();
	JButton okButton = new JButton();
	FlowLayout flowLayout1 = new FlowLayout();
	JTextField associationWindow = new JTextField();
	BorderLayout borderLayout4 = new BorderLayout();
	BorderLayout borderLayout1 = new BorderLayout();
	
	/**
	 * The fallback of 1 matches the default passed to getInt in readParams.
	 */
	static int _associationWindow = 1; // in seconds
	static String _inputDirectory = ".";
	static String _outputDirectory = ".";
	/**
	 * Starts true so the first associationWindow() call loads the file; readParams clears it, so
	 * later calls return the cached value without reading the disk.
	 */
	static boolean _updateNeeded = true; // set to true to force read of parameters

	KCombineFrame _parent = null;

	public KCombineSetupDlg(KCombineFrame parent) 
	{
		super(parent);

		// save parent
		_parent = parent;

		// force read
		_updateNeeded = true;

		// read parameters that were written out earlier
		readParams();
		
		// do the rest
		try  
		{
			jbInit();
		}
		catch(Exception e) 
		{
			// A layout failure is only printed; pack still runs, so the dialog can open partly
			// built.
			e.printStackTrace();
		}
		pack();
	}
	private void jbInit() throws Exception
	{
		getContentPane().setBackground(SystemColor.control);
		
		this.setTitle("KCombine Setup");
		associationWindowBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),"Association Window", TitledBorder.LEFT, TitledBorder.TOP, new Font("Dialog", Font.PLAIN, 12), Color.black);
		mainPane.setLayout(borderLayout2);
		innerPane.setMinimumSize(new Dimension(119, 91));
		innerPane.setLayout(borderLayout1);
		parametersPane.setLayout(gridLayout2);
		// Two rows and one column, so Cancel sits above OK in the order they are added below.
		okCancelPane.setLayout(gridLayout1);
		gridLayout1.setColumns(1);
		gridLayout1.setRows(2);
		gridLayout1.setVgap(5);
		gridLayout2.setColumns(1);
		gridLayout2.setRows(1);
		gridLayout2.setVgap(1);
		gridLayout3.setColumns(2);
		gridLayout3.setRows(2);
		gridLayout3.setVgap(1);
		cancelButton.addActionListener(new KCombineSetupDlg_cancelButton_actionAdapter(this));
		cancelButton.setToolTipText("Exit and discard changes");
		cancelButton.setText("Cancel");
		okButton.addActionListener(new KCombineSetupDlg_okButton_actionAdapter(this));
		okButton.setText("OK");
		okButton.setToolTipText("Save the modified parameters");
		this.associationWindowPane.setLayout(flowLayout1);
		this.associationWindowPane.setBorder(associationWindowBorder);
		this.associationWindow.setToolTipText("Association Window (in seconds) for sorting closely spaced files");
		flowLayout1.setAlignment(java.awt.FlowLayout.LEFT);
		getContentPane().setLayout(borderLayout4);
	    getContentPane().add(innerPane, BorderLayout.CENTER);
	    innerPane.add(parametersPane, BorderLayout.NORTH);
	    parametersPane.add(associationWindowPane, null);
	    associationWindowPane.add(this.associationWindow, null);
	    innerPane.add(mainPane, BorderLayout.SOUTH);
	    mainPane.add(okCancelPane,  BorderLayout.EAST);
	    okCancelPane.add(cancelButton, null);
	    okCancelPane.add(okButton, null);
	    // Relies on readParams having run in the constructor first, otherwise the field would show
	    // the static default.
	    associationWindow.setText("" + _associationWindow);
	    associationWindow.setColumns(20);
	}
	
	/**
	 * reads the parameters from the configuration file in the user's home
	 * directory, but only when an update is needed
	 */
	public static void readParams()
	{
		if (_updateNeeded == true)
		{
			_updateNeeded = false;
			ConfigFile cf = new ConfigFile(System.getProperty("user.home") + File.separatorChar + "KCombineConfig.ini");
			// A missing or unreadable file is ignored, and the lookups below then run with their
			// fallback arguments.
			try { cf.read(); } catch (java.io.IOException e2) { }
			_associationWindow = cf.getInt("AssociationWindow", 1);
			_inputDirectory = cf.getValue("InputDirectory", ".");
			_outputDirectory = cf.getValue("OutputDirectory", ".");
		}
	}

	public static int associationWindow()
	{
		readParams();
		return _associationWindow;
	}
	
	public static void setInputDirectory(String inputDir)
	{
		_inputDirectory = inputDir;
	}

	public static void setOutputDirectory(String outputDir)
	{
		_outputDirectory = outputDir;
	}
	
	/**
	 * Returns the cached value without calling readParams; the setters change only memory until
	 * writeParams saves them.
	 */
	public static String inputDirectory()
	{
		return _inputDirectory;
	}

	public static String outputDirectory()
	{
		return _outputDirectory;
	}

	void okButton_actionPerformed(ActionEvent e)
	{
		_parent.addToGUINormal("Configuration updated");

		// save contents of what user entered
		_associationWindow = Misc.atoi(associationWindow.getText());

		// force overwrite
		writeParams();

		// clean up
	    dispose();
	}

	public static void writeParams()
	{
		// generate configuration file name
		ConfigFile cf = new ConfigFile(System.getProperty("user.home") + File.separatorChar + "KCombineConfig.ini");
		// Loads the current file before setting values so cf starts from its existing contents; a
		// read failure is ignored and the write still proceeds.
		try { cf.read(); } catch (java.io.IOException e) { }

		// write all params to config file object
		try
		{
			// All three static values are written, so directories set through the setters are
			// saved here as well.
			cf.setValue("AssociationWindow", "" + _associationWindow);

			cf.setValue("InputDirectory", _inputDirectory);
			cf.setValue("OutputDirectory", _outputDirectory);
			cf.write();
			// Set only after a successful write; a failed write is shown to the user and the flag
			// stays as it was.
			_updateNeeded = true;
		}
		catch (java.io.IOException e)
		{
			GUI.error("Could not save KCombineConfig.ini: " + e.getMessage());
		}
	}
	
	void cancelButton_actionPerformed(ActionEvent e)
	{
	    // Closes without writing; the field is read only in okButton_actionPerformed, so the
	    // static values stay unchanged.
	    dispose();
	}
	
	/**
	 * Forwards clicks to the dialog's handler; the OK adapter below works the same way.
	 */
	class KCombineSetupDlg_cancelButton_actionAdapter implements java.awt.event.ActionListener
	{
		KCombineSetupDlg adaptee;

		KCombineSetupDlg_cancelButton_actionAdapter(KCombineSetupDlg adaptee)
		{
			this.adaptee = adaptee;
		}
		public void actionPerformed(ActionEvent e)
		{
			adaptee.cancelButton_actionPerformed(e);
		}
	}
	
	class KCombineSetupDlg_okButton_actionAdapter implements java.awt.event.ActionListener
	{
		KCombineSetupDlg adaptee;

		KCombineSetupDlg_okButton_actionAdapter(KCombineSetupDlg adaptee)
		{
			this.adaptee = adaptee;
		}
		public void actionPerformed(ActionEvent e)
		{
			adaptee.okButton_actionPerformed(e);
		}
	}
}
