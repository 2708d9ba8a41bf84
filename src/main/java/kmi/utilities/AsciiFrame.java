/*
 * Runs a window that converts EVT files through K2Counts.convertOne, either one chosen file or
 * every .evt file in a directory tree, and shows progress in a shared text area and a status bar.
 * A single file is converted directly in the button handler, while a directory starts a
 * ConversionWorker thread that walks the tree with processDir. The worker and the frame share
 * _conversionLoopRunning: run raises it, gracefulExit lowers it, and processDir stops once it is
 * low. Units and the remove-mean toggle live in public static fields, and last-used paths persist
 * in a ConfigFile in the user's home directory.
 */
package kmi.utilities;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.GUI;
import kmi.guiutil.LabeledChoiceField;
import kmi.guiutil.ScrollPaneScroller;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;
import kmi.tools.UserMsg;

public class AsciiFrame
    extends JFrame {
  private static final String VER = " 1.0";
  private static final String DATE = " 15 June 2006";
  private static final String CRYEAR = "2006";

  /**
   * Indexes into unitChoices, in the same order, so the combo box's selected index can be stored
   * straight into units.
   */
  static final int COUNTS = 0, VOLTS = 1, HEX = 2;

  JPanel contentPane;

  ImageIcon image1;
  ImageIcon image2;
  ImageIcon image3;
  ImageIcon image4;

  /**
   * The text area, its scroll pane and its scroller are static so that the static addToGUI can
   * append to them, which means all frames share one log view.
   */
  static JTextArea textArea = new JTextArea(10,85);
  static JScrollPane jScrollPane1 = new JScrollPane();
  static ScrollPaneScroller kScroller = new ScrollPaneScroller(jScrollPane1);
  JButton openButton = new JButton();
  JButton dirButton = new JButton();
  LabeledChoiceField unitsSelect = new LabeledChoiceField();
  JButton meanButton = new JButton("Mean");
  JButton aboutButton = new JButton();
  JToolBar toolBar = new JToolBar();
  BorderLayout borderLayout1 = new BorderLayout();
  JPanel jPanel2 = new JPanel();
  JLabel statusBar = new JLabel();
  BorderLayout borderLayout3 = new BorderLayout();
  ConversionWorker _conversionWorker = null;
  /**
   * True while a directory walk is running; processDir checks it after each entry and returns once
   * it is false.
   */
  boolean _conversionLoopRunning = false;
  ConfigFile _cfg = null;
  String _filePath = null;
  final int MAX_ARRAY = 100000;
  final int RAMSAMPLES = 40000;
  String netWork = "";
  /**
   * Flipped by meanButton_actionPerformed and read through getDoMean; being static, it holds
   * across every conversion until toggled again.
   */
  public static boolean doMean = false;

  String[] unitChoices = { "Counts", "Volts", "Hex counts"};
  /**
   * Holds one of COUNTS, VOLTS or HEX, taken from the combo box index, and is also used to
   * preselect the combo box when a frame is built.
   */
  public static int units = COUNTS;


  //Construct the frame
  public AsciiFrame() {
    // Needed so that processWindowEvent receives the window-closing event that ends the program.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  //Component initialization
  private void jbInit() throws Exception {
    GUI.setIconFile("kmilogo.gif");
    GUI.setGUIObject(this);
    setIconImage(Toolkit.getDefaultToolkit().getImage(AsciiFrame.class.getResource("kmilogo.gif")));

    image1 = new ImageIcon(AsciiFrame.class.getResource("open.gif"));
    image2 = new ImageIcon(AsciiFrame.class.getResource("multi.gif"));
    image3 = new ImageIcon(AsciiFrame.class.getResource("mean.gif"));
    image4 = new ImageIcon(AsciiFrame.class.getResource("help.gif"));
    contentPane = (JPanel) this.getContentPane();
    contentPane.setLayout(borderLayout1);
    this.setSize(new Dimension(500, 300));
    this.setTitle("K2Counts");
    textArea.setBorder(BorderFactory.createRaisedBevelBorder());
    textArea.setText("");
    openButton.setIcon(image1);
    openButton.addActionListener(new AsciiFrame_openButton_actionAdapter(this));
    openButton.setToolTipText("Convert one EVT file");
    dirButton.setIcon(image2);
    dirButton.addActionListener(new AsciiFrame_dirButton_actionAdapter(this));
    dirButton.setToolTipText("Convert ALL EVT files within a directory");
    unitsSelect = new LabeledChoiceField(" Output Units:", unitChoices, false, null, false);
    unitsSelect.getComboBox().addActionListener(new AsciiFrame_units_actionAdapter(this));
    unitsSelect.setToolTipText("Output units");
    unitsSelect.getComboBox().setSelectedIndex(units);
    Dimension d2 = unitsSelect.getMinimumSize();
    unitsSelect.setMaximumSize(d2);
    meanButton.setIcon(image3);
    meanButton.addActionListener(new AsciiFrame_meanButton_actionAdapter(this));
    meanButton.setToolTipText("Subtract mean from channel data");
    aboutButton.setIcon(image4);
    aboutButton.addActionListener(new AsciiFrame_aboutButton_actionAdapter(this));
    aboutButton.setToolTipText("Help/About");
    statusBar.setBackground(Color.black);
    statusBar.setForeground(Color.red);
    statusBar.setText("Ready");
    jPanel2.setLayout(borderLayout3);
    toolBar.add(openButton);
    toolBar.add(dirButton);
    toolBar.add(meanButton);
    toolBar.add(unitsSelect);
    toolBar.addSeparator();
    toolBar.add(aboutButton);
    contentPane.add(toolBar, java.awt.BorderLayout.NORTH);
    contentPane.add(jScrollPane1, java.awt.BorderLayout.CENTER);
    jScrollPane1.getViewport().add(textArea, null);
    contentPane.add(jPanel2, java.awt.BorderLayout.SOUTH);
    jPanel2.add(statusBar, java.awt.BorderLayout.SOUTH);
  }

  //File | Exit action performed
  public void fileExit_actionPerformed(ActionEvent e) {
    // Lowers the running flag and interrupts the worker before exit, but only when a directory
    // walk is in progress.
    if (_conversionWorker != null && _conversionLoopRunning) {
      _conversionWorker.gracefulExit();
    }
    System.exit(0);
  }

  //Overridden so we can exit when window is closed
  protected void processWindowEvent(WindowEvent e) {
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      if (_conversionWorker != null && _conversionLoopRunning) {
        _conversionWorker.gracefulExit();
      }
      System.exit(0);
    }
  }

  /**
   * Reads the config file for the last directory, lets the user pick one EVT file, saves that
   * directory back, and converts the file on the calling thread. A missing or unreadable config
   * file is ignored, so PATH falls back to the user's home directory.
   */
  void openButton_actionPerformed(ActionEvent e) {
    // read config file
    _cfg = new ConfigFile(System.getProperty("user.home") + File.separatorChar + AsciiSetupDlg._configFileName);
    try {
      _cfg.read();
    }
    catch (IOException ee) {
    }
    _filePath = _cfg.getValue("PATH", System.getProperty("user.home"));

    JFileChooser chooser = new JFileChooser(_filePath);
    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    chooser.setDialogTitle("Open an KMI EVT file");
    chooser.setFileFilter(new ExtFileFilter(".evt"));

    int returnVal = chooser.showOpenDialog(this);
    if (returnVal != JFileChooser.APPROVE_OPTION) {
      return;
    }
    String fn = chooser.getSelectedFile().getPath();
    try {
      // write config file
      _filePath = chooser.getCurrentDirectory().getPath();
      _cfg.setValue("PATH", _filePath);
      _cfg.write();
    }
    catch (IOException ee) {
    }

    // A name typed without the extension gets one, e.g. 'quake01' becomes 'quake01.evt'; the check
    // is case-insensitive, so 'A.EVT' is left alone.
    if (! fn.toLowerCase().endsWith(".evt")) {
      fn += ".evt";
    }

    initGUI();
    addToGUI("Processing file... " + fn);
    UserMsg.log("Process file... " + fn);
    boolean success = false;
    success =  K2Counts.convertOne(fn, null);

    if (success) {
      statusMsg("Conversion completed");
      UserMsg.log("Converstion completed");
    }
    else {
      addToGUI("Conversion failed");
      UserMsg.log("Converstion failed");
    }
  }

  /**
   * Each press inverts doMean and logs the new state, so two presses return to the starting state.
   */
  void meanButton_actionPerformed(ActionEvent e) {
    if (doMean) {
      doMean = false;
      addToGUI("Cancel remove mean");
      UserMsg.log("Cancel remove mean");
    }
    else {
      doMean = true;
      addToGUI("Remove mean from files");
      UserMsg.log( "Remove mean from files");
    }
  }

  /**
   * Asks for an input directory and then an output directory, starting each chooser at the value
   * saved under DIRPATHIN or DIRPATHOUT ('.' if absent). Cancelling either dialog returns before
   * anything is cleared, saved or converted.
   */
  void dirButton_actionPerformed(ActionEvent e) {

    _cfg = new ConfigFile(System.getProperty("user.home") + File.separatorChar + AsciiSetupDlg._configFileName);
    try {
      _cfg.read();
    }
    catch (IOException ee) {
    }
    String fnIn = ".";
    String fnOut = ".";
    fnIn = _cfg.getValue("DIRPATHIN", ".");
    fnOut = _cfg.getValue("DIRPATHOUT", ".");

    JFileChooser chooser = new JFileChooser(fnIn);
    chooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY);
    chooser.setDialogTitle("Directory containing EVT files");
    int returnVal1 = chooser.showOpenDialog(this);
    if (returnVal1 != JFileChooser.APPROVE_OPTION) {
      return;
    }

    JFileChooser chooser2 = new JFileChooser(fnOut);
    chooser2.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY);
    chooser2.setDialogTitle("Directory for output files");
    //set starting directory to place output directory under input directory
 		File cStartDir = new File(chooser.getSelectedFile().getAbsolutePath());
    // Overrides the saved output start so that the second dialog opens inside the just-chosen
    // input directory.
    chooser2.setCurrentDirectory(cStartDir);
    int returnVal2 = chooser2.showOpenDialog(this);
    if (returnVal2 != JFileChooser.APPROVE_OPTION) {
      return;
    }

    initGUI();
    statusMsg("Processing...");
    String dir1 = chooser.getSelectedFile().getAbsolutePath();
    String dir2 = chooser2.getSelectedFile().getAbsolutePath();
    addToGUI("Source directory: " + dir1);
    UserMsg.log("Source directory: " + dir1);
    addToGUI("Destination directory: " + dir2);
    UserMsg.log("Destination directory: " + dir2);
    // Each key is written as soon as it is set; a write failure is silently skipped and the
    // conversion still starts.
    try {
      //write config file
      _cfg.setValue("DIRPATHIN", dir1);
      _cfg.write();
      _cfg.setValue("DIRPATHOUT", dir2);
      _cfg.write();
    }
    catch (IOException ee) {
    }

    // fork conversion
    _conversionWorker = new ConversionWorker(this);
    _conversionWorker.setRoot(dir1,dir2);
    // A new worker is made on every run and the field is moved to it, which is why run checks
    // frame._conversionWorker == this.
    _conversionWorker.start();
  }

  void units_actionPerformed(ActionEvent e) {
    units = unitsSelect.getComboBox().getSelectedIndex();
    if (units == COUNTS) {
      addToGUI("Convert to counts");
    }
    else if (units == VOLTS) {
      addToGUI("Convert to Volts");
    }
    else if (units == HEX) {
      addToGUI("Convert to HEX counts");
    }
  }

  void aboutButton_actionPerformed(ActionEvent e) {
    GUI.info("K2Counts - " + VER + "\nCopyright (c) 2006, Example Seismic, Inc.\n" + DATE);
  }

  /**
   * Walks currDir recursively, converting each .evt file into outputRoot and mirroring
   * subdirectories under it. For example, with outputRoot 'out', the file 'in/a/b.evt' is
   * converted with output root 'out/a'. A null listing returns at once.
   */
  void processDir(File currDir, String inputRoot, String outputRoot) {
    String[] files = currDir.list();
    // A folder that cannot be read is skipped.
    if (files == null) {
      return;
    }
    for (int i = 0; i < files.length; i++) {
      File cf2 = new File(currDir.getAbsolutePath() + Misc.FILESEP + files[i]);
      if (cf2.isDirectory()) {
        processDir(cf2, currDir.getAbsolutePath() + Misc.FILESEP + files[i], outputRoot + Misc.FILESEP + files[i]);
      }
      else {
        String sChkEVT = files[i].toLowerCase();
        if (sChkEVT.endsWith(".evt")) {
          addToGUI(" Processing " + files[i]);
          UserMsg.log("Processing  " + files[i]);
          if (!K2Counts.convertOne(currDir.getAbsolutePath() + Misc.FILESEP + files[i], outputRoot)) {
            addToGUI("Conversion of this file -- failed");
            UserMsg.log("Conversion of this file -- failed ");
          }
          else {
            addToGUI("Conversion of this file -- success");
            UserMsg.log("Conversion of this file -- success");
          }
        }
      }
      // Checked after each entry; because every enclosing call checks it again once its recursive
      // call returns, lowering the flag unwinds the whole walk.
      if (!_conversionLoopRunning) {
        return;
      }
    }
    // Reached only when the loop finishes this directory without being stopped; nested calls set
    // it too before their parent continues.
    statusMsg("Processing Complete");
  }

  void statusMsg(String s) {
    statusBar.setText(s);
  }

  void initGUI() {
    textArea.setText("");
  }

  /**
   * Appends one line followed by the platform line separator, then scrolls the view via kScroller.
   */
  static void addToGUI(String s) {
    textArea.append(s);
    textArea.append(System.getProperty("line.separator"));
    kScroller.scroll();
  }

  // get output units
  public static int getUnits() {
    return units;
  }

  // get mean subtract status
  public static boolean getDoMean(){
    return doMean;
  }

  /**
   * Runs a directory walk off the event thread; setRoot must be called before start, since
   * conversionLoop builds a File from _iroot.
   */
  protected static class ConversionWorker
      extends Thread {
    private final AsciiFrame frame;
    String _iroot, _oroot;

    protected ConversionWorker(AsciiFrame f) {
      frame = f;
      _iroot =null;
      _oroot =null;
    }

    /**
     * Lowers the shared flag so processDir stops after its current entry, and interrupts the
     * thread.
     */
    public void gracefulExit() {
      frame._conversionLoopRunning = false;
      interrupt();
    }

    public void setRoot(String iroot, String oroot) {
      _iroot = iroot;
      _oroot = oroot;
    }

    /**
     * Raises the flag, walks the tree, then lowers the flag only if this worker is still the
     * frame's current one; exceptions are passed to UserMsg.error.
     */
    public void run() {
      try {
        frame._conversionLoopRunning = true;
        conversionLoop();
        // A walk started after this one keeps the flag raised.
        if (frame._conversionWorker == this) {
          frame._conversionLoopRunning = false;
        }
      }
      catch (Exception e) {
        UserMsg.error(e);
      }
    }

    /**
     * Starts the recursive walk at the input root, then sets the status text whether or not the
     * walk was stopped early.
     */
    void conversionLoop() {
      File fin = new File(_iroot);
      frame.processDir(fin, _iroot, _oroot);
      frame.statusMsg("Conversion completed");
    }
  }
}
