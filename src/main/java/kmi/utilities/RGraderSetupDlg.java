/*
 * Lets the user view and edit the program paths stored in RGraderConfig.ini, and hands those
 * settings to the rest of the program through static getters. The settings live in static fields
 * shared by every dialog instance. readParams fills them from the file only while _updateNeeded is
 * set, and a successful writeParams sets the flag again so the next getter rereads the file. The
 * constructor forces a reread, then builds four path rows from the cached values. Browse buttons
 * change only the text fields; only OK copies the fields back into the statics and saves, while
 * Cancel closes and drops the edits.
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
import java.awt.event.ActionListener;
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
import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;

public class RGraderSetupDlg extends JDialog 
{
  Border titledBorder1;
  Border titledBorder2;
  Border qgraderWindowBorder;
  Border zipWindowBorder;
  Border baseWindowBorder;
  Border stationWindowBorder;
  JPanel parametersPane = new JPanel();
  JPanel innerPane = new JPanel();
  JPanel qgraderWindowPane = new JPanel();
  JPanel zipWindowPane = new JPanel();
  JPanel baseWindowPane = new JPanel();
  JPanel stationWindowPane = new JPanel();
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
  JTextField qgraderWindow = new JTextField();
  JTextField zipWindow = new JTextField();
  JTextField baseWindow = new JTextField();
  JTextField stationWindow = new JTextField();
  JButton qgraderBrowse = new JButton();
  JButton zipBrowse = new JButton();
  JButton baseBrowse = new JButton();
  JButton stationBrowse = new JButton();	
  BorderLayout borderLayout4 = new BorderLayout();
  BorderLayout borderLayout1 = new BorderLayout();

  /**
   * Cached copies of the four path settings. They stay empty until readParams loads them, and they
   * take the text fields' contents only when OK is pressed.
   */
  static String _qgraderWindow = "";
  static String _zipWindow = "";
  static String _baseWindow = "";
  static String _stationWindow = "";
  /**
   * These three have no field in the dialog, and their getters never call readParams. They keep
   * these defaults until readParams runs or a setter replaces them.
   */
  static String _inputDirectory = ".";
  static String _outputDirectory = ".";
  static String _unitType = "Granite";
  /**
   * Starts true, so the first getter call loads the file. readParams clears it, and a successful
   * writeParams sets it again.
   */
  static boolean _updateNeeded = true;  // new data needs to be read from config file?
  /**
   * Used only by the OK handler, to post a status message to the owning frame.
   */
  RGraderFrame _parent = null;

  public RGraderSetupDlg(RGraderFrame parent) 
  {
    super(parent);
    _parent = parent;
    // Forces a reread, so the dialog shows what the file holds now even if values were cached
    // earlier.
    _updateNeeded = true;
    // Must run before jbInit, which copies the cached values into the text fields.
    readParams();
    // If building the GUI fails, the stack trace is printed and the dialog is still packed with
    // whatever was built.
    try  {
      jbInit();
    }
    catch(Exception ex)  {
      ex.printStackTrace();
    }
    // Sizes the dialog to the preferred sizes of its contents, which are set mainly by the
    // 60-column text fields.
    pack();
  }

  /**
   *	Build the GUI.
   */
  private void jbInit() throws Exception  {


    this.getContentPane().setBackground(SystemColor.control);
    this.setTitle("RGrader Setup");



    qgraderWindowBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black,1),"QGrader Executable Link",TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", Font.PLAIN, 12),Color.black);
    zipWindowBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black,1),"ZIP Executable Link",TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", Font.PLAIN, 12),Color.black);
    baseWindowBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black,1),"Archival Base Directory",TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", Font.PLAIN, 12),Color.black);
    stationWindowBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black,1),"Base station.ini file",TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", Font.PLAIN, 12),Color.black);

    // Main panel
    mainPane.setLayout(borderLayout2);
    innerPane.setMinimumSize(new Dimension(119,91));
    innerPane.setLayout(borderLayout1);
    // gridLayout2, set to 4 rows by 1 column below, stacks the four titled path rows top to
    // bottom, one row per cell.
    parametersPane.setLayout(gridLayout2);

    // Cancel sits above OK in a two-row grid, placed at the east edge of the bottom panel.
    okCancelPane.setLayout(gridLayout1);
    gridLayout1.setColumns(1);
    gridLayout1.setRows(2);
    gridLayout1.setVgap(5);
    gridLayout2.setColumns(1);
    gridLayout2.setRows(4);
    gridLayout2.setVgap(1);
    gridLayout3.setColumns(2);
    gridLayout3.setRows(2);
    gridLayout3.setVgap(1);
    cancelButton.addActionListener(new RGraderSetupDlg_cancelButton_actionAdapter(this));
    cancelButton.setToolTipText("Exit and discard changes");
    cancelButton.setText("Cancel");
    okButton.addActionListener(new RGraderSetupDlg_okButton_actionAdapter(this));
    okButton.setText("OK");
    okButton.setToolTipText("Save the modified parameters");
    // All four path rows share the one flowLayout1 object, so the LEFT alignment set further down
    // applies to every row.
    qgraderWindowPane.setLayout(flowLayout1);
    qgraderWindowPane.setBorder(qgraderWindowBorder);
    qgraderBrowse.addActionListener(new RGraderSetupDlg_browseButton_actionAdapter(this));
    qgraderBrowse.setText("Browse");
    qgraderBrowse.setToolTipText("QGrader link to the executable image");
    zipWindowPane.setLayout(flowLayout1);
    zipWindowPane.setBorder(zipWindowBorder);
    zipBrowse.addActionListener(new RGraderSetupDlg_zbrowseButton_actionAdapter(this));
    zipBrowse.setText("Browse");
    zipBrowse.setToolTipText("ZIP link to the executable image");
    baseWindowPane.setLayout(flowLayout1);
    baseWindowPane.setBorder(baseWindowBorder);
    baseBrowse.addActionListener(new RGraderSetupDlg_bbrowseButton_actionAdapter(this));
    baseBrowse.setText("Browse");
    baseBrowse.setToolTipText("Base directory for data archival");
    stationWindowPane.setLayout(flowLayout1);
    stationWindowPane.setBorder(stationWindowBorder);
    stationBrowse.addActionListener(new RGraderSetupDlg_sbrowseButton_actionAdapter(this));
    stationBrowse.setText("Browse");
    stationBrowse.setToolTipText("Base station.ini file used during archival");
    flowLayout1.setAlignment(FlowLayout.LEFT);
    getContentPane().setLayout(borderLayout4);
    getContentPane().add(innerPane, BorderLayout.CENTER);
    innerPane.add(parametersPane, BorderLayout.NORTH);
    parametersPane.add(qgraderWindowPane, null);
    parametersPane.add(zipWindowPane, null);
    parametersPane.add(baseWindowPane, null);
    parametersPane.add(stationWindowPane, null);
    qgraderWindowPane.add(qgraderWindow, null);
    qgraderWindowPane.add(qgraderBrowse, null);
    zipWindowPane.add(zipWindow, null);
    zipWindowPane.add(zipBrowse, null);
    baseWindowPane.add(baseWindow, null);
    baseWindowPane.add(baseBrowse, null);
    stationWindowPane.add(stationWindow, null);
    stationWindowPane.add(stationBrowse, null);
    innerPane.add(mainPane, BorderLayout.SOUTH);
    mainPane.add(okCancelPane, BorderLayout.EAST);
    okCancelPane.add(cancelButton, null);
    okCancelPane.add(okButton, null);
    // Each field starts from the value that readParams cached in the constructor.
    qgraderWindow.setText(_qgraderWindow);
    qgraderWindow.setColumns(60);
    zipWindow.setText(_zipWindow);
    zipWindow.setColumns(60);
    baseWindow.setText(_baseWindow);
    baseWindow.setColumns(60);
    stationWindow.setText(_stationWindow);
	stationWindow.setColumns(60);
  }

  public static void readParams() 
  {
    // The flag is cleared before the read, so a failed read is not retried until the constructor
    // or writeParams sets the flag again.
    if (_updateNeeded)  {
      _updateNeeded = false;
      ConfigFile configFile = new ConfigFile("RGraderConfig.ini");
      try {
        // A read failure is ignored, and the lookups below run against whatever the ConfigFile
        // object holds.
        configFile.read();
      } catch (IOException e) {
      }
      // Each second argument matches the initial value of the static field it fills.
      _qgraderWindow = configFile.getValue("QGraderLink", "");
      _zipWindow = configFile.getValue("ZIPLink", "");
      _baseWindow = configFile.getValue("BaseLink", "");
      _stationWindow = configFile.getValue("StationLink", "");
      _inputDirectory = configFile.getValue("InputDirectory", ".");
      _outputDirectory = configFile.getValue("OutputDirectory", ".");
      _unitType = configFile.getValue("UnitType", "Granite");
    }
  }

  public static String qgraderWindow() 
  {
    // Loads the file lazily, so this getter works before any dialog has been shown. It rereads
    // only after the flag has been set again.
    readParams();
    return _qgraderWindow;
  }

  public static String zipWindow() 
  {
    readParams();
    return _zipWindow;
  }

  public static String baseWindow() 
  {
    readParams();
    return _baseWindow;
  }

  public static String stationWindow() 
  {
    readParams();
    return _stationWindow;
  }

  /**
   * Changes only the cached value. It reaches the file on the next writeParams, which the OK
   * button also triggers.
   */
  public static void setInputDirectory(String id)
  {
    _inputDirectory = id;
  }

  public static void setOutputDirectory(String od)
  {
    _outputDirectory = od;
  }

  public static void setUnitType(String ut)
  {
    _unitType = ut;
  }

  /**
   * Returns the cached value without calling readParams, so before the first load this is ".".
   */
  public static String inputDirectory()
  {
    return _inputDirectory;
  }

  public static String outputDirectory()
  {
    return _outputDirectory;
  }

  public static String unitType()
  {
    return _unitType;
  }

  void okButton_actionPerformed(ActionEvent e) 
  {
    // The message is posted before the save is tried.
    _parent.addToGUI("Configuration updated");
    // This is the only place where the field text moves into the shared statics. Cancel and the
    // browse handlers leave the statics unchanged.
    _qgraderWindow = qgraderWindow.getText();
    _zipWindow = zipWindow.getText();
    _baseWindow = baseWindow.getText();
    _stationWindow = stationWindow.getText(); 
    // Writes all seven keys, including the two directories and the unit type, which this dialog
    // does not edit.
    RGraderSetupDlg.writeParams();
    this.dispose();	
  }

  public static void writeParams() 
  {
    // The file is read before the keys are set, and a failed read is ignored. The setValue calls
    // then work on whatever was loaded.
    ConfigFile configFile = new ConfigFile("RGraderConfig.ini");
    try {
      configFile.read();
    } catch (IOException e) {
    }

    // save configuration
    try {
      configFile.setValue("QGraderLink", "" + _qgraderWindow);
      configFile.setValue("ZIPLink", "" + _zipWindow);
      configFile.setValue("BaseLink", "" + _baseWindow);
      configFile.setValue("StationLink", "" + _stationWindow);
      configFile.setValue("InputDirectory", _inputDirectory);
      configFile.setValue("OutputDirectory", _outputDirectory);
      configFile.setValue("UnitType", _unitType);
      configFile.write();
      // Reached only when every setValue and the write return without an IOException. On failure
      // the cache is not marked stale and is not reloaded, and the user is told.
      _updateNeeded = true;
    } catch (IOException e) {
      // Any failure from a setValue or the write ends up here. The statics keep the new values in
      // memory, but the flag stays cleared.
      GUI.error("Can't save RGraderConfig.ini: " + e);
    }
  }

  void browseButton_actionPerformed(ActionEvent e) 
  {
    // The chooser opens in the current working directory each time, not at the path already in the
    // field.
    JFileChooser fch = new JFileChooser(".");
    fch.setFileSelectionMode(JFileChooser.FILES_ONLY);
    fch.setDialogTitle("Select the QGrader executable");
    fch.setFileFilter(new ExtFileFilter(".exe"));
    // Cancelling or closing the chooser leaves the text field as it was.
    if (fch.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
      return;
    String exeFile = fch.getSelectedFile().getPath();
    // The extension check ignores case, so "QG.EXE" is kept as is and "qgrader" becomes
    // "qgrader.exe" on Windows; elsewhere a program has no extension.
    if (Misc.isWindows() && !exeFile.toLowerCase().endsWith(".exe"))
      exeFile = exeFile + ".exe";
    // Only the text field changes. The path is saved only if the user later presses OK.
    qgraderWindow.setText(exeFile);
  }

  void zbrowseButton_actionPerformed(ActionEvent e)
  {
    // Follows the same steps as the QGrader browse, including the Windows-only ".exe" suffix, but
    // fills the ZIP field.
    JFileChooser fch = new JFileChooser(".");
    fch.setFileSelectionMode(JFileChooser.FILES_ONLY);
    fch.setDialogTitle("Select the ZIP executable");
    fch.setFileFilter(new ExtFileFilter(".exe"));
    if (fch.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
      return;
    String exeFile = fch.getSelectedFile().getPath();
    if (Misc.isWindows() && !exeFile.toLowerCase().endsWith(".exe"))
      exeFile = exeFile + ".exe";
    zipWindow.setText(exeFile);
  }

  void bbrowseButton_actionPerformed(ActionEvent e)
  {
    JFileChooser fch = new JFileChooser(".");
    // Only directories can be picked, and no extension filter is set.
    fch.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    fch.setDialogTitle("Select the base directory");
    if (fch.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
      return;
    // A separator is always appended, e.g. C:\data becomes C:\data\ .
    String bFile = fch.getSelectedFile().getPath() + Misc.FILESEP;
    baseWindow.setText(bFile);
  }

  void sbrowseButton_actionPerformed(ActionEvent e) 
  {
    // Like the executable browses, but with an ".ini" filter. The suffix rule below applies on
    // every system.
    JFileChooser fch = new JFileChooser(".");
    fch.setFileSelectionMode(JFileChooser.FILES_ONLY);
    fch.setDialogTitle("Select the base station.ini file");
    fch.setFileFilter(new ExtFileFilter(".ini"));
    if (fch.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
      return;
    String stnFile = fch.getSelectedFile().getPath();
    // The extension check ignores case, and "base" becomes "base.ini" on every system.
    if (!stnFile.toLowerCase().endsWith(".ini"))
      stnFile = stnFile + ".ini";
    stationWindow.setText(stnFile);
  }

  void cancelButton_actionPerformed(ActionEvent e) 
  {
    // Closes without reading the text fields, so typed or browsed paths are dropped and the file
    // is left untouched.
    this.dispose();
  }

  /**
   * Each adapter forwards its button's events to one handler on the dialog it was given. jbInit
   * always passes the dialog itself.
   */
  class RGraderSetupDlg_cancelButton_actionAdapter implements ActionListener
  {
    RGraderSetupDlg adaptee;

    RGraderSetupDlg_cancelButton_actionAdapter(RGraderSetupDlg adaptee) 
    {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
      adaptee.cancelButton_actionPerformed(e);
    }
  }

  /**
   * Routes OK clicks to okButton_actionPerformed, which saves the settings and closes the dialog.
   */
  class RGraderSetupDlg_okButton_actionAdapter implements ActionListener
  {
    RGraderSetupDlg adaptee;

    RGraderSetupDlg_okButton_actionAdapter(RGraderSetupDlg adaptee) 
    {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) 
    {
      adaptee.okButton_actionPerformed(e);
    }
  }

  /**
   * Routes clicks on the QGrader row's Browse button to browseButton_actionPerformed.
   */
  class RGraderSetupDlg_browseButton_actionAdapter implements ActionListener
  {
    RGraderSetupDlg adaptee;

    RGraderSetupDlg_browseButton_actionAdapter(RGraderSetupDlg adaptee) 
    {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) 
    {
      adaptee.browseButton_actionPerformed(e);
    }
  }

  /**
   * Routes clicks on the ZIP row's Browse button to zbrowseButton_actionPerformed.
   */
  class RGraderSetupDlg_zbrowseButton_actionAdapter implements ActionListener
  {
    RGraderSetupDlg adaptee;

    RGraderSetupDlg_zbrowseButton_actionAdapter(RGraderSetupDlg adaptee)
    {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
      adaptee.zbrowseButton_actionPerformed(e);
    }
  }

  /**
   * Routes clicks on the base directory row's Browse button to bbrowseButton_actionPerformed.
   */
  class RGraderSetupDlg_bbrowseButton_actionAdapter implements ActionListener
  {
    RGraderSetupDlg adaptee;

    RGraderSetupDlg_bbrowseButton_actionAdapter(RGraderSetupDlg adaptee)
    {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
      adaptee.bbrowseButton_actionPerformed(e);
    }
  }

  /**
   * Routes clicks on the station file row's Browse button to sbrowseButton_actionPerformed.
   */
  class RGraderSetupDlg_sbrowseButton_actionAdapter implements ActionListener
  {
    RGraderSetupDlg adaptee;

    RGraderSetupDlg_sbrowseButton_actionAdapter(RGraderSetupDlg adaptee) 
    {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) 
    {
      adaptee.sbrowseButton_actionPerformed(e);
    }
  }
}
