/*
 * Runs the main window of a sensor-test tool that opens a recorded event file, sorts its channels
 * into EPI (sensorArray 2 or 3) and FBA (sensorArray 1) sensors, and reports on them.
 * fileOpen_actionPerformed loads the file through GenericEvent and fills values. For files with
 * EPI channels and SRT records it finds where each channel's SRT record starts and copies it into
 * _valuesSRT; for other files it computes natural frequency and damping from the FT records into
 * the text panel. TFCompute_actionPerformed turns the SRT records into gain, phase, limit and pass
 * arrays. The TF views, report and reference handlers read those shared fields and static flags,
 * so they depend on those two methods running first.
 */
package kmi.utilities;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import kmi.altus.GenericEvent;
import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.GUI;
import kmi.guiutil.KGraphicPanel;
import kmi.guiutil.KPrintPanel;
import kmi.tools.ConfigFile;
import kmi.tools.DataSet;
import kmi.tools.FBANFDAMPDataSet;
import kmi.tools.GMTCalendar;
import kmi.tools.Language;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;
import kmi.tools.TFDataSet;

/**
 * Holds the state of one opened file at a time: opening another file rebuilds the per-file arrays
 * and clears the static flags. The static fields are shared by every instance of the frame, so
 * they carry values from one file to the next unless a handler resets them.
 */
public class SensorAnalystFrame extends JFrame {

	  private static final String VER = " 1.9 ";
	  private static final String DATE = "28 Apr 2009  10:00";
	  private static final String CRYEAR ="2005..2009";
	  private static final int    PHASE_DISPLAY = 120;
	  /**
	   * Upper index, exclusive, of the phase pass test; TFCompute_actionPerformed sets it to
	   * NtfFreq120 for each EPI channel before scanning phaseDBErr.
	   */
	  private int                 pDisplayLimit = 0;

	  String frameTitle        = "Sensor Analyst";
	  /**
	   * Path of the opened file, with .evt appended when the chosen name lacks it;
	   * determineApplicationTitle builds the window title from it whenever it is not null, and the
	   * report writer declares a local of the same name.
	   */
	  String fstr              = "";
	  /**
	   * The report writer and the debug dump each declare a local BufferedWriter named sfFile, so
	   * this field is not the stream they write to.
	   */
	  BufferedWriter sfFile    = null;

	  static final boolean sadebug  = false;
	  static final boolean makdebug = false;
	  static final boolean pedebug =  false;
	  static final boolean grdebug =  false;
	  static final boolean ftdebug =  false;

	  /**
	   * Preferences read from SensorAnalystPreferences.cfg in the user's home directory; the PATH
	   * key holds the last open directory and the GRID key the grid toggle.
	   */
	  ConfigFile            _cfg       = null;
	  /**
	   * Starting directory of the open dialog, taken from PATH at start and replaced by the
	   * chooser's directory after each approved open.
	   */
	  String                _filePath  = null;

	  JPanel contentPane;
	  private JMenuBar        jMenuBar           = new JMenuBar();
	  private JMenu           jMenuFile          = new JMenu();
	  private JMenuItem       jMenuFileOpen      = new JMenuItem();
	  private JMenuItem       jMenuFilePrint     = new JMenuItem();
	  private JMenuItem       jMenuFileSaveReport = new JMenuItem();
	  private JMenuItem       jMenuFileSaveTFReference = new JMenuItem();
	  private JMenuItem       jMenuFileLoadTFReference = new JMenuItem();
	  private JMenuItem       jMenuFileExit      = new JMenuItem();
	  private JMenu           jMenuView          = new JMenu();
	  private JMenuItem       jMenuViewDataTF    = new JMenuItem();
	  private JMenuItem       jMenuViewGrid      = new JMenuItem();
	  private JMenuItem       jMenuViewDataCursor = new JMenuItem();
	  private JMenuItem       jMenuViewDataDac    = new JMenuItem();
	  private JMenuItem       jMenuViewMultiTF    = new JMenuItem();
	  private JMenuItem       jMenuViewTFRefRemove = new JMenuItem();
	  private JMenu           jMenuHelp          = new JMenu();
	  private JMenuItem       jMenuHelpAbout     = new JMenuItem();


	  private String _snchStr = "";
	  JTextArea            textPanel0        = new JTextArea();
	  KPrintPanel          graphicPanel1     = new KPrintPanel();	  // DATA View
	  KPrintPanel          graphicPanel2     = new KPrintPanel();   // TF View
	  KGraphicPanel        DataArea          = new KGraphicPanel();
	  KGraphicPanel        TFGainArea1       = new KGraphicPanel();
	  KGraphicPanel        TFGainArea2       = new KGraphicPanel();
	  KGraphicPanel        TFPhaseArea1      = new KGraphicPanel();
	  KGraphicPanel        TFPhaseArea2      = new KGraphicPanel();
	  JButton fileOpenButton          = new JButton();
	  JButton filePrintButton         = new JButton();
	  JButton fileSaveReportButton    = new JButton();
	  JButton fileSaveTFReferenceButton    = new JButton();
	  JButton fileLoadTFReferenceButton    = new JButton();
	  JToggleButton viewDataTFButton        = new JToggleButton();
	  JToggleButton viewGridButton        = new JToggleButton();
	  JToggleButton viewDataCursorButton  = new JToggleButton();
	  JToggleButton viewDataDacButton     = new JToggleButton();
	  JButton aboutButton             = new JButton();
	  JButton sensorHeaderButton      = new JButton();
	  JButton upButton                = new JButton("up Ch");
	  JButton downButton              = new JButton("down Ch");
	  JButton allButton               = new JButton("all Ch");
	  JToolBar toolBar                = new JToolBar();
	  BorderLayout borderLayout1      = new BorderLayout();
	  JPanel jPanel2                  = new JPanel();
	  JLabel statusBar                = new JLabel();
	  BorderLayout borderLayout3      = new BorderLayout();
	  GridLayout gridLayout1          = new GridLayout();
	  GridLayout gridLayout2          = new GridLayout();
	  /**
	   * Plot limits shared by the data view and the TF phase view; viewDataTF_actionPerformed and
	   * viewTF_actionPerformed each overwrite them before calling setLinearDataLimits.
	   */
	  static double left            = 0.;
	  static double right           = 0.;
	  static double top             = 0.;
	  static double bottom          = 0.;
	  /**
	   * Toggle states mirrored from the toolbar buttons; fileOpen_actionPerformed clears gridMode
	   * and dacMode for each new file, and dataView decides what filePrint_actionPerformed prints.
	   */
	  static boolean gridMode  = false;
	  static boolean dacMode   = false;
	  static boolean mouseedit = false;
	  static boolean dataView  = false;
	  static boolean viewMultiTF = false;
	  /**
	   * Palette addressed by index everywhere: 0 passing traces and status text, 1 background and
	   * hidden series, 2 axis legends, 3 titles, 4 limit curves, 5 failing traces and zoom box, 6
	   * inactive reference curves. Reordering the assignments in jbInit changes every plot and the
	   * status bar.
	   */
	  Color colors[]           = null;
	  Font titleFont           = new Font("Dialog", Font.PLAIN, 14);
	  Font superFont           = new Font("Dialog", Font.PLAIN, 10);
	  /**
	   * Status-bar pieces: [0] instrument type and serial number, [1] gain summary, [2] phase
	   * summary, [3] per-channel note written by displayCurrentChannel_TF.
	   * filePrint_actionPerformed prints [1] to [3] under the TF plots.
	   */
	  String rlegend[] = new String[4];

	  static final double tfFreq100 =100.;  // TF frequency limit upper
	  static final double tfFreq120 =120.;
	  static final double tfFreq200 =200.;  // TF frequency limit upper
	  static int NtfFreq100 = 0;            // index of the last TF point at or below tfFreq100
	  static int NtfFreq120 = 0;            // index of the last TF point at or below tfFreq120
	  static int NtfFreq200 = 0;            // index of the last TF point at or below tfFreq200
	  static double tfCornerFreq =  200.0;  // TF corner Freq in Hz
	  static double tfOverlap    =  0.63;   // TF overlapping percentage fractional number
	  static  int   tfDB         =  0;      // TF destination buffer

	  static final int      nTheoChannel = 3;   // The number of theoretical gain curves (nominal, upper and lower limit)
	  /**
	   * loadTFRef is set only by viewTFReference_actionPerformed and cleared on each open;
	   * viewTFRefRemove is cleared in both places and decides in displayCurrentChannel_TF and
	   * allButton_actionPerformed whether the reference stays drawn.
	   */
	  static boolean        loadTFRef = false;  // false: not loaded.  true: Reference data loaded
	  static boolean        viewTFRefRemove = false; // false: Reference data is displayed
	  static boolean        sensorSRTCheck = false;  // Initialized at opening the file.  Check if contains sensor records
	  static boolean        sensorFTCheck   = false; // Initialized at opening the file.  Check if it contains FT records
	  static boolean        EpiSensorYes = false;    // Initialized at opening the file.  Possible indication of EPI connected
	  static boolean        FBASensorYes = false;    // Initialized at opening the file.  FBA check
	  /**
	   * Per-channel sensor code set while opening: 0 not analysed, 1 FBA, 2 EPI, 3 EPI on unitType
	   * 4. Eighteen slots match the largest maxChanCount; an EPI channel whose SRT record cannot
	   * be found is set back to 0.
	   */
	  static int []         sensorArray = new int[18]; // Sensor array in the file
	  static boolean        sensitivityAnalysisYes = false;       // Check if the sensitivity test is needed
	  static boolean        debugYes = false;  // Debug mode.
	  static boolean        debugStart = false;
	  /**
	   * Half-width in dB of the gain band below index NtfFreq100; from that index upward
	   * TFCompute_actionPerformed doubles it, so 1.0 widens from plus or minus 1 dB to plus or
	   * minus 2 dB. phaseLimit is the fixed band in degrees around the fitted phase line.
	   */
	  static double         gainLimit = 1.0;   // 1.0 dB conformance limit
	  static double         phaseLimit= 10.0;   // 10.0 deg conformance limit
	  /**
	   * Sensor serial numbers as text per channel; the header value is used when it is not 0,
	   * otherwise the user is asked, and jbInit seeds every slot with 0000.
	   */
	  static String []         scsn = new String[18];
	  double [] NF   = null; // FBA natural frequency
	  double [] Damping  = null; // seismometer harmonic damping factor
	  /**
	   * Raw samples per channel as [chanCount][scanCount], filled from evt.getEvtData; the data
	   * view plots these rows, not the SRT windows.
	   */
	  double [][] values   = null; // the data buffer
	  double[]    _valuesEPIPRN     = null; // the calibration PRN
	  /**
	   * Per-channel SRT record: for EPI channels the samples of values from srtStart onward,
	   * scanCountAdj long; for FT files the whole record of each FBA channel, with other rows left
	   * at 0.
	   */
	  double[][]  _valuesSRT        = null;
	  double[][]  _valuesSRTAdj     = null; // adjusted _valuesSRT by outputScaleFactor
	  /**
	   * Frequency of each TF point as returned by TFDataSet; it is the x axis of every TF plot and
	   * the first column of the report table.
	   */
	  double[]  tfFreq = null;      // TF FilterSpace frequency array
	  double[]  tfPeriod = null;    // TF FilterSpace Period array
	  double[][]  gainDB = null;    // TF Gain array
	  double[][]  gain_theoDB = null; // TF Theoretical Gain array
	  double[][]  gainDBErr  = null;  // TF Measurement Gain error
	  double[][]  phaseDB = null;   // TF Phase array
	  double[][]  phase_theoDBErr = null;  // TF Theoretical Phase error array
	  double[][]  phaseDBErr = null;  // TF Measurement Phase error array
	  double[][]  phase_theoDB_LS = null; // TF Theoretical Phase array Least Squares Fit

	  // These are used for displaying the results
	  double[][]  gainDBRef = null; // TF Gain array reference
	  double[][]  phaseDBRef = null; // TF Phase array reference
	  double[][]  phaseDBErrRef = null;  // TF Phase error array reference
	  double[][]  DBzero = null;
	  double[][]  gainPSD = null;
	  double[][]  phasePSD = null;

	  double[]  gainFactor0   = null;    // Individually computed GainFactor(f=0) (Note gainDBPass[] determines the final result)
	  double[]  sensitivityComputed = null; // Sensitivity computed from gainFactor0
	  double[]  outputScaleFactor = null; // _valuesSRTAdj is _valuesSRT/outputScaleFactor
	  double[]  calCoilSensitivity = null; // CalCoilSensitivity Table
	  double[]  sensitivity = null; // Sensitivity  Table
	  double[]  instFS = null;      // instrument full scale

	  int    chanCount;             // number of used channels in the file
	  int    scanCountAdj;          // the mininum scanCount length of _valuesSRT[chan][scanCountAdj]
	  int    scanCount;             // scan per channel for the file (before adjusting by scanOffset)
	  int    tfPoints;              // number of TF points
	  /**
	   * Zero-based channel shown by the data and TF views, reset to 0 on open and moved by the up
	   * and down buttons within 0..chanCount-1.
	   */
	  int    channelIndex;          // 0=1st channelIndex
	  int    channelIndexDisplay;   // 1=1st Display channelIndex
	  int    serialNumber;         // the platform serial number
	  int    unitType;         // the unitType
	  /**
	   * Loops over header sensor types run to maxChanCount, while loops over data arrays run to
	   * chanCount.
	   */
	  int    maxChanCount;         // 12 or 18.. Determined by header data upon opening the file
	  /**
	   * Raised once for each EPI or FBA channel found and lowered for each EPI channel dropped;
	   * the analysis and view handlers return early when it is below 1.
	   */
	  int    numberChanDisplayed;  //number of channels displayed = sensorArrayCount

	  int [] epiSensorGain = null; // EpiSensor Gain by instrument
	  int [] epiSensorRange = null; // EpiSensor Range by instrument
	  /**
	   * Default only; fileOpen_actionPerformed replaces it with the file's rate, which the FBA
	   * analysis, both TFDataSet passes and the data plot use.
	   */
	  int    sampleRate   = 200; // samples per second
	  /**
	   * Allocated on each run of TFCompute_actionPerformed; entries for channels that are not EPI
	   * stay false.
	   */
	  boolean [] gainDBPass   = null; // true: within limits
	  boolean [] phaseDBPass  = null; // true: within limits
	  String instType         = ""; // instrument Type
	  String _debugLevel = "";      // set by setDebugLevel()
	  String stationID      = "";
	  GenericEvent evt    = null;
	  /**
	   * Sensor type codes accepted from the header: 32 marks an EPI channel and 11 to 16 or 20 an
	   * FBA channel. Code 10 is listed but matches neither branch, so such a channel keeps sensor
	   * code 0.
	   */
	  protected int [] _sensorListInt = { 10, 11, 12, 13, 14, 15, 16, 20, 32 };

	  /**
	   * Directory of the last approved chooser, as text; every file dialog opens there once it is
	   * set.
	   */
	  String       _defaultDir = null;


	  /**
	   * Only -1 or -2, case ignored, turn on debugYes, which adds the debug table to the report
	   * and writes the .asc dump; no level turns it back off.
	   */
	  public void setDebugLevel(String level) {
		    _debugLevel = level;
		    if( (_debugLevel.equalsIgnoreCase("-1")) ||
		        (_debugLevel.equalsIgnoreCase("-2")) ) debugYes = true;
	  }

	  //Construct the frame
	  public SensorAnalystFrame() {
		    super();
		    // Window events must be enabled for processWindowEvent to see WINDOW_CLOSING and shut
		    // the application down.
		    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		    try  {
		      // A failure while building the UI is only printed, so the frame is still created,
		      // possibly with controls missing.
		      jbInit();
		    } catch (Exception e) {
		      e.printStackTrace();
		    }
	  }

	  /**
	   * Looks the image up as a class resource; when it is absent the null return leaves the
	   * button without an icon instead of failing.
	   */
	  ImageIcon loadImage(String name) {
		    URL   url = null;
		    ImageIcon ii = null;

		    url = getClass().getResource(name);
		    if(url != null) ii = new ImageIcon(url);
		    return ii;
	  }

	  /**
	   * Builds menus, toolbar and plot areas and reads preferences. Nearly every menu item and
	   * button starts disabled; fileOpen_actionPerformed and the view handlers enable them once
	   * data exist.
	   */
	  private void jbInit() throws Exception {
		    colors = new Color[7];
		    colors[0] = Color.blue;	/* forecolor */
		    colors[1] = Color.white;	/* backcolor */
		    colors[2] = Color.gray;	/* graycolor */
		    colors[3] = Color.black;	/* forecolor */
		    colors[4] = Color.green;	/* trace     */
		    colors[5] = Color.red;      /* failed trace */
		    colors[6] = Color.lightGray; /* loaded reference */

		    GUI.setIconFile("kmilogo.gif");
		    GUI.setGUIObject(this);
		    setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("kmilogo.gif")));
		    contentPane = (JPanel)this.getContentPane();
		    contentPane.setLayout(borderLayout1);
		    this.setSize(new Dimension(800, 600));
		    this.setTitle("ACME Sensor Analyst");
		    _cfg = new ConfigFile(System.getProperty("user.home") + File.separatorChar
		                            + "SensorAnalystPreferences.cfg");
		    // A missing preferences file is ignored, so PATH falls back to the home directory and
		    // GRID to false.
		    try  {  _cfg.read();  } catch (FileNotFoundException e) {  }
		    _filePath = _cfg.getValue("PATH", System.getProperty("user.home"));
		    // The stored grid choice is read here, but fileOpen_actionPerformed sets gridMode to
		    // false for each file; viewGrid_actionPerformed writes the current choice back under
		    // GRID.
		    gridMode = _cfg.getBoolean("GRID", false);
		    // default serial number 0000 for each sensor
		    for(int i=0; i<18; i++) scsn[i] = "0000";

		    jMenuFile.setMnemonic('F');
		    jMenuFile.setText("File");
		    jMenuFileOpen.setMnemonic('O');
		    jMenuFileOpen.setText("Open");
		    // Menu items and toolbar buttons are given the same adapter classes, so both routes
		    // reach the same handler.
		    jMenuFileOpen.addActionListener(new SensorAnalystFrame_fileOpen_actionAdapter(this));
		    jMenuFilePrint.setEnabled(false);
		    jMenuFilePrint.setMnemonic('P');
		    jMenuFilePrint.setText("Print");
		    jMenuFilePrint.addActionListener(new SensorAnalystFrame_filePrint_actionAdapter(this));
		    jMenuFileSaveReport.setEnabled(false);
		    jMenuFileSaveReport.setMnemonic('S');
		    jMenuFileSaveReport.setText("Save Report");
		    jMenuFileSaveReport.addActionListener(new SensorAnalystFrame_fileSaveReport_actionAdapter(this));
		    jMenuFileLoadTFReference.setEnabled(false);
		    jMenuFileLoadTFReference.setMnemonic('L');
		    jMenuFileLoadTFReference.setText("Load TF Reference");
		    jMenuFileLoadTFReference.addActionListener(new SensorAnalystFrame_loadTFReference_actionAdapter(this));
		    jMenuFileSaveTFReference.setEnabled(false);
		    jMenuFileSaveTFReference.setMnemonic('R');
		    jMenuFileSaveTFReference.setText("Save TF Reference");
		    jMenuFileSaveTFReference.addActionListener(new SensorAnalystFrame_saveTFReference_actionAdapter(this));
		    jMenuFileExit.setMnemonic('X');
		    jMenuFileExit.setText("Exit");
		    jMenuFileExit.addActionListener(new SensorAnalystFrame_fileExit_actionAdapter(this));
		    jMenuView.setMnemonic('V');
		    jMenuView.setText("View");
		    jMenuViewDataTF.setEnabled(false);
		    jMenuViewDataTF.setMnemonic('D');
		    jMenuViewDataTF.setText("Data/TF");
		    jMenuViewDataTF.addActionListener(new SensorAnalystFrame_viewDataTFMenu_actionAdapter(this));
		    jMenuViewGrid.setEnabled(false);
		    jMenuViewGrid.setMnemonic('G');
		    jMenuViewGrid.setText("Grid Line");
		    jMenuViewGrid.addActionListener(new SensorAnalystFrame_viewGridMenu_actionAdapter(this));
		    jMenuViewDataCursor.setEnabled(false);
		    jMenuViewDataCursor.setMnemonic('C');
		    jMenuViewDataCursor.setText("Data Cursor");
		    jMenuViewDataCursor.addActionListener(new SensorAnalystFrame_viewDataCursorMenu_actionAdapter(this));
		    jMenuViewDataDac.setEnabled(false);
		    jMenuViewDataDac.setMnemonic('U');
		    jMenuViewDataDac.setText("Data DacMode");
		    jMenuViewDataDac.addActionListener(new SensorAnalystFrame_viewDataDacMenu_actionAdapter(this));
		    jMenuViewMultiTF.setEnabled(false);
		    jMenuViewMultiTF.setMnemonic('M');
		    jMenuViewMultiTF.setText("View Multiple TF");
		    jMenuViewMultiTF.addActionListener(new SensorAnalystFrame_viewMultiTFMenu_actionAdapter(this));
		    jMenuViewTFRefRemove.setEnabled(false);
		    jMenuViewTFRefRemove.setMnemonic('E');
		    jMenuViewTFRefRemove.setText("Remove TF Ref");
		    jMenuViewTFRefRemove.addActionListener(new SensorAnalystFrame_viewTFRefRemoveMenu_actionAdapter(this));
		    jMenuHelp.setMnemonic('H');
		    jMenuHelp.setText("Help");
		    jMenuHelpAbout.setMnemonic('A');
		    jMenuHelpAbout.setText("About");
		    jMenuHelpAbout.addActionListener(new SensorAnalystFrame_about_actionAdapter(this));

		    TFGainArea1.setBorder(BorderFactory.createRaisedBevelBorder());
		    TFGainArea2.setBorder(BorderFactory.createRaisedBevelBorder());
		    TFPhaseArea1.setBorder(BorderFactory.createRaisedBevelBorder());
		    TFPhaseArea2.setBorder(BorderFactory.createRaisedBevelBorder());
		    fileOpenButton.setIcon(loadImage("fileOpen.gif"));
		    fileOpenButton.addActionListener(new SensorAnalystFrame_fileOpen_actionAdapter(this));
		    fileOpenButton.setToolTipText("Open a SRT file");
		    filePrintButton.setEnabled(false);
		    filePrintButton.setIcon(loadImage("filePrint.gif"));
		    filePrintButton.addActionListener(new SensorAnalystFrame_filePrint_actionAdapter(this));
		    filePrintButton.setToolTipText("Print");
		    fileSaveReportButton.setEnabled(false);
		    fileSaveReportButton.setIcon(loadImage("fileSaveReport.gif"));
		    fileSaveReportButton.addActionListener(new SensorAnalystFrame_fileSaveReport_actionAdapter(this));
		    fileSaveReportButton.setToolTipText("Save Report");
		    fileLoadTFReferenceButton.setEnabled(false);
		    fileLoadTFReferenceButton.setIcon(loadImage("fileLoadTFRef.gif"));
		    fileLoadTFReferenceButton.addActionListener(new SensorAnalystFrame_loadTFReference_actionAdapter(this));
		    fileLoadTFReferenceButton.setToolTipText("Load TF Reference");
		    fileSaveTFReferenceButton.setEnabled(false);
		    fileSaveTFReferenceButton.setIcon(loadImage("fileSaveTFRef.gif"));
		    fileSaveTFReferenceButton.addActionListener(new SensorAnalystFrame_saveTFReference_actionAdapter(this));
		    fileSaveTFReferenceButton.setToolTipText("Save TF Reference");
		    viewDataTFButton.setEnabled(false);
		    viewDataTFButton.setSelected(false);
		    viewDataTFButton.setIcon(loadImage("viewDataTF.gif"));
		    viewDataTFButton.addActionListener(new SensorAnalystFrame_viewDataTFButton_actionAdapter(this));
		    viewDataTFButton.setToolTipText("Data/TF");
		    viewGridButton.setEnabled(false);
		    viewGridButton.setSelected(false);
		    viewGridButton.setIcon(loadImage("viewGrid.gif"));
		    viewGridButton.addActionListener(new SensorAnalystFrame_viewGridButton_actionAdapter(this));
		    viewGridButton.setToolTipText("Grid Line");
		    viewDataCursorButton.setEnabled(false);
		    viewDataCursorButton.setSelected(false);
		    viewDataCursorButton.setIcon(loadImage("viewDataCursor.gif"));
		    viewDataCursorButton.addActionListener(new SensorAnalystFrame_viewDataCursorButton_actionAdapter(this));
		    viewDataCursorButton.setToolTipText("Data Cursor View");
		    viewDataDacButton.setEnabled(false);
		    viewDataDacButton.setSelected(false);
		    viewDataDacButton.setIcon(loadImage("viewDataDac.gif"));
		    viewDataDacButton.addActionListener(new SensorAnalystFrame_viewDataDacButton_actionAdapter(this));
		    viewDataDacButton.setToolTipText("DAC View");
		    sensorHeaderButton.setEnabled(false);
		    sensorHeaderButton.setIcon(loadImage("header.gif"));
		    sensorHeaderButton.addActionListener(new SensorAnalystFrame_sensorHeaderButton_actionAdapter(this));
		    sensorHeaderButton.setToolTipText("Sensor Header");
		    upButton.setEnabled(false);
		    upButton.addActionListener(new SensorAnalystFrame_upButton_actionAdapter(this));
		    upButton.setToolTipText("Display next channel up, Page Up");
		    downButton.setEnabled(false);
		    downButton.addActionListener(new SensorAnalystFrame_downButton_actionAdapter(this));
		    downButton.setToolTipText("Display next channel down, Page Down");
		    allButton.setEnabled(false);
		    allButton.addActionListener(new SensorAnalystFrame_allButton_actionAdapter(this));
		    allButton.setToolTipText("Display all channels");
		    aboutButton.setIcon(loadImage("help.gif"));
		    aboutButton.addActionListener(new SensorAnalystFrame_about_actionAdapter(this));
		    aboutButton.setToolTipText("Help");
		    Font myfont= new Font("Dialog", Font.BOLD, 15);
		    statusBar.setBackground(colors[1]);
		    statusBar.setForeground(colors[0]);
		    statusBar.setFont(myfont);
		    statusBar.setText("Ready");
		    jPanel2.setLayout(borderLayout3);
		    contentPane.add(toolBar, BorderLayout.NORTH);
		    toolBar.add(fileOpenButton);
		    toolBar.addSeparator(new Dimension(20,20));
		    toolBar.add(filePrintButton);
		    toolBar.add(fileSaveReportButton);
		    toolBar.addSeparator(new Dimension(20,20));
		    toolBar.add(fileLoadTFReferenceButton);
		    toolBar.add(fileSaveTFReferenceButton);
		    toolBar.addSeparator(new Dimension(20,20));
		    toolBar.add(viewDataTFButton);
		    toolBar.add(viewGridButton);
		    toolBar.add(viewDataCursorButton);
		    toolBar.add(viewDataDacButton);
		    toolBar.addSeparator(new Dimension(20,20));
		    toolBar.add(sensorHeaderButton);
		    toolBar.addSeparator(new Dimension(20,20));
		    toolBar.add(upButton);
		    toolBar.add(downButton);
		    toolBar.add(allButton);
		    toolBar.addSeparator(new Dimension(20,20));
		    toolBar.add(aboutButton);

		    // graphicPanel1 holds only DataArea; graphicPanel2 is a 2x2 grid filled row by row, so
		    // the two gain areas form the top row and the phase-error and phase areas the bottom
		    // row. Neither panel is in the content pane until a view swaps it into CENTER.
		    gridLayout1.setColumns(1);
		    gridLayout1.setRows(1);
		    graphicPanel1.setLayout(gridLayout1);

		    gridLayout2.setColumns(2);
		    gridLayout2.setRows(2);
		    gridLayout2.setHgap(4) ;
		    gridLayout2.setVgap(4);
		    graphicPanel2.setLayout(gridLayout2);
		    graphicPanel1.add(DataArea);
		    graphicPanel2.add(TFGainArea1);
		    graphicPanel2.add(TFGainArea2);
		    graphicPanel2.add(TFPhaseArea1);
		    graphicPanel2.add(TFPhaseArea2);
		    contentPane.add(jPanel2, BorderLayout.SOUTH);
		    jPanel2.add(statusBar, BorderLayout.SOUTH);

		    jMenuFile.add(jMenuFileOpen);
		    jMenuFile.add(jMenuFilePrint);
		    jMenuFile.add(jMenuFileSaveReport);
		    jMenuFile.add(jMenuFileLoadTFReference);
		    jMenuFile.add(jMenuFileSaveTFReference);
		    jMenuFile.add(jMenuFileExit);
		    jMenuBar.add(jMenuFile);
		    jMenuView.add(jMenuViewDataTF);
		    jMenuView.add(jMenuViewGrid);
		    jMenuView.add(jMenuViewDataCursor);
		    jMenuView.add(jMenuViewDataDac);
		    jMenuView.add(jMenuViewMultiTF);
		    jMenuView.add(jMenuViewTFRefRemove);
		    jMenuBar.add(jMenuView);
		    jMenuHelp.add(jMenuHelpAbout);
		    jMenuBar.add(jMenuHelp);
		    this.setJMenuBar(jMenuBar);
		    // The text panel starts in CENTER; later handlers remove and add graphicPanel1,
		    // graphicPanel2 and textPanel0 there, one at a time.
		    contentPane.add(textPanel0, BorderLayout.CENTER);
		    DataArea.setBackground(colors[1]);
		    DataArea.setDataColor(0, colors[4]);
		    // Titles here use colors[1], the same white as the background;
		    // fileOpen_actionPerformed redraws them in colors[3] once a file is loaded.
		    DataArea.setBottomTitle("Time (Second)", titleFont, colors[1]);
		    DataArea.setLeftTitle("Volts", titleFont, colors[1]);
		    DataArea.setAxisLegends(titleFont, superFont,
		                          colors[1], colors[2]);
		    DataArea.setYAxisFormat(.001,6);
		    DataArea.setZoom(true);
		    DataArea.extendedRightLegendFont(titleFont, colors[1]);

		    TFGainArea1.setBackground(colors[1]);
		    TFGainArea1.setDataColor(0, colors[4]);
		    TFGainArea1.setBottomTitle("Frequency (Hz)", titleFont, colors[1]);
		    TFGainArea1.setLeftTitle("Gain", titleFont, colors[1]);
		    TFGainArea1.setSps(1.);
		    TFGainArea1.setAxisLegends(titleFont, superFont,
		                          colors[1], colors[2]);
		    TFGainArea1.setYAxisFormat(1.,2);
		    TFGainArea1.setZoom(true);

		    TFGainArea2.setBackground(colors[1]);
		    TFGainArea2.setDataColor(0, colors[4]);
		    TFGainArea2.setBottomTitle("Frequency (Hz)", titleFont, colors[1]);
		    TFGainArea2.setLeftTitle("Gain", titleFont, colors[1]);
		    TFGainArea2.setSps(1.);
		    TFGainArea2.setAxisLegends(titleFont, superFont,
		                          colors[1], colors[2]);
		    TFGainArea2.setYAxisFormat(1.,2);
		    TFGainArea2.setZoom(true);

		    TFPhaseArea1.setBackground(colors[1]);
		    TFPhaseArea1.setDataColor(0, colors[4]);
		    TFPhaseArea1.setBottomTitle("Frequency (Hz)", titleFont, colors[1]);
		    TFPhaseArea1.setLeftTitle("Phase Error", titleFont, colors[1]);
		    TFPhaseArea1.setSps(1.);
		    TFPhaseArea1.setAxisLegends(titleFont, superFont,
		                          colors[1], colors[2]);
		    TFPhaseArea1.setYAxisFormat(1.,2);
		    TFPhaseArea1.setZoom(true);

		    TFPhaseArea2.setBackground(colors[1]);
		    TFPhaseArea2.setDataColor(0, colors[4]);
		    TFPhaseArea2.setBottomTitle("Frequency (Hz)", titleFont, colors[1]);
		    TFPhaseArea2.setLeftTitle("Phase", titleFont, colors[1]);
		    TFPhaseArea2.setSps(1.);
		    TFPhaseArea2.setAxisLegends(titleFont, superFont,
		                          colors[1], colors[2]);
		    TFPhaseArea2.setYAxisFormat(1.,2);
		    TFPhaseArea2.setZoom(true);
		    TFPhaseArea2.extendedRightLegendFont(titleFont, colors[1]);

	  }

	  /**
	   * Builds the title from the file path, instType and serial number, then adds the serial
	   * numbers of the EPI and FBA channels found, and the record start time as GMT when it
	   * exceeds 1000000. It reads evt, so it must run after a file is loaded.
	   */
	  void determineApplicationTitle() {
		    //Application title determination

		    if(fstr != null) {
		      frameTitle = fstr + "  " + instType + " S/N " + serialNumber;
		      if(EpiSensorYes) {
		        frameTitle += "  EpiSensor ";
		        for(int i=0; i<maxChanCount; i++) {
		          if( (sensorArray[i] == 2) || (sensorArray[i] == 3) ) frameTitle += scsn[i] + "  ";
		        }
		      }
		      if(FBASensorYes) {
		        frameTitle += "  FBA  ";
		        for(int i=0; i<maxChanCount; i++) {
		          if( sensorArray[i] == 1 ) frameTitle += scsn[i] + "  ";
		        }
		      }
		      if(evt.getStartTime() > 1000000) frameTitle += " - " + convertTime(evt.getStartTime(), false);
		    }
		    else {
		      frameTitle = Language.translate("Sensor Analyst");
		    }

		    setTitle( frameTitle );

		    //END Application title determination

	  } //END determineApplicationTitle()

	  /**
	   * Formats a millisecond time as month, day, year and clock time with milliseconds, from a
	   * local or GMT calendar; 0 gives none. The month is cut from a 36-character list:
	   * Calendar.MONTH is zero-based, so March (2) gives index 6 and the slice Mar.
	   */
	  private String convertTime(long time , boolean localTime )
	  {
	    GregorianCalendar t = null;

	    if(time == 0) {
	      return "none";
	    }
	    if(localTime) t = new LocalCalendar(time);
	    else t = new GMTCalendar(time);
	    StringBuffer buffer = new StringBuffer();
	    String months = "JanFebMarAprMayJunJulAugSepOctNovDec";
	    int index = t.get(Calendar.MONTH) * 3;
	    buffer.append(months.substring(index, index+3));
	    buffer.append(" " + t.get(Calendar.DAY_OF_MONTH));
	    buffer.append(", " + t.get(Calendar.YEAR));
	    buffer.append("  " + Misc.itoa(t.get(Calendar.HOUR_OF_DAY), 2));
	    buffer.append(":" + Misc.itoa(t.get(Calendar.MINUTE), 2));
	    buffer.append(":" + Misc.itoa(t.get(Calendar.SECOND), 2));
	    buffer.append("." + Misc.itoa(t.get(Calendar.MILLISECOND), 3));
	    return buffer.toString();
	  }

	  /**
	   * Opens an event file and prepares it for analysis in stages: reset the UI, load and
	   * validate the file, read sensor details and serial numbers, then either extract EPI SRT
	   * records or analyse FBA FT records. Each rejection shows an error and returns with the
	   * later controls still disabled; success leaves _valuesSRT and scanCountAdj ready for
	   * TFCompute_actionPerformed.
	   */
	  void fileOpen_actionPerformed(ActionEvent e)
	  {
	/*
	Three major areas must be handled according to the new data input:

	Handle menu, buttons, and areas
	Handle evt
	Handle sensor parameters including SerialNumber of each sensor
	*/
		    String    infoline = "";
		    // These resets run before the chooser, so even a cancelled open leaves the earlier
		    // file's views removed, its flags cleared and its controls off until a file opens.
		    jMenuFileSaveReport.setEnabled(false);
		    jMenuFilePrint.setEnabled(false);
		    jMenuViewDataTF.setEnabled(false);
		    jMenuViewGrid.setEnabled(false);
		    jMenuViewTFRefRemove.setEnabled(false);

		    filePrintButton.setEnabled(false);
		    fileSaveReportButton.setEnabled(false);
		    viewDataTFButton.setEnabled(false);
		    viewDataTFButton.setSelected(false);
		    viewGridButton.setEnabled(false);
		    viewGridButton.setSelected(false);
		    viewDataCursorButton.setEnabled(false);
		    viewDataCursorButton.setSelected(false);
		    viewDataDacButton.setEnabled(false);
		    viewDataDacButton.setSelected(false);
		    sensorHeaderButton.setEnabled(false);
		    upButton.setEnabled(false);
		    downButton.setEnabled(false);
		    allButton.setEnabled(false);

		    DataArea.setZoom(true);
		    TFGainArea1.setZoom(true);
		    TFGainArea2.setZoom(true);
		    TFPhaseArea1.setZoom(true);
		    TFPhaseArea2.setZoom(true);

		    // Grid and DAC display are forced off for every new file, whatever the stored GRID
		    // preference says.
		    gridMode = false;
		    DataArea.setGridMode(gridMode);
		    TFGainArea1.setGridMode(gridMode);
		    TFGainArea2.setGridMode(gridMode);
		    TFPhaseArea1.setGridMode(gridMode);
		    TFPhaseArea2.setGridMode(gridMode);

		    dacMode = false;
		    DataArea.setDacMode(dacMode);
		    TFGainArea1.setDacMode(dacMode);
		    TFGainArea2.setDacMode(dacMode);
		    TFPhaseArea1.setDacMode(dacMode);
		    TFPhaseArea2.setDacMode(dacMode);

		    Font myfont= new Font("Dialog", Font.BOLD, 15);
		    statusBar.setFont(myfont);

		    // Reference and record-type flags are cleared so the checks below start from nothing
		    // the previous file set.
		    dataView = false;
		    loadTFRef = false;
		    viewTFRefRemove = false;
		    sensorSRTCheck = false;
		    sensorFTCheck = false;
		    EpiSensorYes = false;
		    FBASensorYes = false;
		    // The previous file's plots leave the content pane and the cleared text panel takes
		    // CENTER, so a rejected file leaves an empty panel.
		    contentPane.remove(graphicPanel1);
		    contentPane.remove(graphicPanel2);
		    contentPane.add(textPanel0,BorderLayout.CENTER);
		    textPanel0.setText(""); // clear previous setups if any
		    textPanel0.repaint();
		    StringBuffer error = new StringBuffer(80);

		    JFileChooser filerChooser = new JFileChooser(_filePath);
		    filerChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		    filerChooser.setDialogTitle("Open an EVT file");
		    filerChooser.setFileFilter(new ExtFileFilter(".evt"));
		    if(_defaultDir != null) filerChooser.setCurrentDirectory(new File(_defaultDir) );
		    int retval = filerChooser.showOpenDialog(this);

		    // Cancel returns quietly; only a chooser error is reported.
		    if (retval != JFileChooser.APPROVE_OPTION) {
		      if(retval == JFileChooser.ERROR_OPTION)
		        GUI.error("Can't open input file!");
		      return;
		    }

		    DecimalFormat fiveDp = new DecimalFormat();
		    fiveDp.setMinimumFractionDigits(5);
		    fiveDp.setMaximumFractionDigits(5);
		    fiveDp.setGroupingUsed(false);
		    fstr = filerChooser.getSelectedFile().getPath();
		    // The directory is remembered and stored in preferences before the file is validated,
		    // so a rejected file still moves the starting directory.
		    _defaultDir = "" + filerChooser.getCurrentDirectory();
		    _filePath = filerChooser.getCurrentDirectory().getPath();
		    _cfg.setValue("PATH", _filePath);
		    // The suffix is added after selection, so a chosen name without .evt is loaded from
		    // the path with .evt appended.
		    if(!fstr.toLowerCase().endsWith(".evt")) fstr += ".evt";
		    try  {
		    			                      // PART 1: _cfg; instType, serialNumber; epiSensorYes

		      if(evt != null) {
		          evt.cleanupBeforeExit();
		        evt = null;
		      }
		      evt = new GenericEvent();
		      if(evt.loadFromFile(fstr)) {
		        // PART 2: check if _fstr is in proper format (chanCount is proper, at least one sensor type is EPI)
		        error.setLength(0);
		        chanCount = evt.getUsedChannels();
		        numberChanDisplayed = 0;

		        // check header version only
		        int headerVersion = evt.getHeaderVersion();
		        // Header versions 120 and 150 describe up to 18 channels; any other version is
		        // treated as 12.
		        if((headerVersion == 120) || (headerVersion == 150)) maxChanCount = 18;
		        else maxChanCount = 12;
		        // On a read failure the text that readTimeSeriesFromFile put into error is shown
		        // and the open stops.
		        if(!evt.readTimeSeriesFromFile(fstr, error)) {
		          GUI.error("* " + error.toString());
		          return;
		        }

		        // Stream flag bit 0x0002 marks SRT records and bit 0x0001 FT records; both may be
		        // set, and a file with neither is rejected.
		        if( (evt.getStreamFlags() & 0x0002) == 0x0002) sensorSRTCheck = true;
		        if( (evt.getStreamFlags() & 0x0001) == 0x0001) sensorFTCheck = true;
		        if(!sensorSRTCheck && !sensorFTCheck) {  // => at least one type noted
		                                              // => either or both must have possible Sensor records
		          GUI.error("** " + filerChooser.getSelectedFile().getPath() +
		                                                " is not a SRT or FT record file **");
		          return;
		        }
		        // Unit types 0 to 4 map to named instruments and anything else to Other; later
		        // offset branches test instType, so an Other file gets SRT start offset 0 on every
		        // channel.
		        unitType = evt.getUnitType();
		        if(unitType == 0)                        instType = "K2";
		        else if(unitType == 1)                   instType = "ETNA";
		        else if(unitType == 2)                   instType = "Whitney";
		        else if(unitType == 3)                   instType = "Makalu";
		        else if(unitType == 4)                   instType = "Rock";
		        else                                     instType = "Other";

		                    // Determine EpiSensor(s);
		        EpiSensorYes = false;
		        FBASensorYes = false;
		        // Each header channel is matched against _sensorListInt. For example, type 32 on
		        // unitType 4 gives code 3, type 32 elsewhere code 2, and type 14 code 1, each
		        // adding one to numberChanDisplayed; unlisted types leave code 0.
		        for(int chanPointer=0; chanPointer<maxChanCount; chanPointer++) {
		          int evtSensor = evt.getSensorType(chanPointer);
		          sensorArray[chanPointer] = 0;
		          for(int ic=0; ic<_sensorListInt.length; ic++) {
		            if(evtSensor == _sensorListInt[ic]) {
		              if(evtSensor  == 32) {
		                EpiSensorYes = true;
		                numberChanDisplayed++;
		                if(unitType == 4) sensorArray[chanPointer] = 3; // unitType==4 for Rock
		                else              sensorArray[chanPointer] = 2;
		                break;
		              }
		              else if( ( (evtSensor >= 11) && (evtSensor <= 16) ) ||
		                        (evtSensor  == 20) ) {
		                FBASensorYes = true;
		                numberChanDisplayed++;
		                sensorArray[chanPointer] = 1;
		                break;
		              }
		            }
		          }
		        } // end chanPointer
		        // A file with neither an EPI nor an FBA channel cannot be analysed.
		        if( !EpiSensorYes && !FBASensorYes ) {
		          GUI.error("** " + filerChooser.getSelectedFile().getPath() +
		                                "  is not an EpiSensor or FBA record file **");
		          return;
		        }
		        // chanCount sizes every data array, so values outside 1..18 are refused before
		        // anything is allocated.
		        if((chanCount < 1) ||
		           (chanCount > 18)) {
		          GUI.error("** Number of channels must be within 1 to 18 **");
		          return;
		        }
		      } // END if(evt.loadFromFile(fstr))
		    } // END try
		    catch(IOException e1) {
		          GUI.error("** Can't open input file " + filerChooser.getSelectedFile().getPath() + "! **");
		        return;
		    } // END catch(IOException e1)

		                                        // PART 3: create scsn[], stationId, sampleRate, etc.
		    SensorAnalystDlg.read(evt);
		    sampleRate = evt.getSampleRate();
		    serialNumber = evt.getSerialNumber();
		    scanCount = evt.getScanCount();
		    stationID = evt.getStationID();
		    channelIndex = 0;
		                                        // assign chanCount raw data array
		    values = new double[chanCount][scanCount];
		            // channel numbers range 1..18
		    boolean askMoreSNYes = true;
		    boolean eventPosted = false;
		    String snStr = "";

		    // Asks for a serial number only for channels with a sensor code whose header value is
		    // 0. A cancelled prompt counts as 0000. The first 0000 answer is stored and followed
		    // by a yes/no question; No stores 0000 for the remaining such channels without asking,
		    // while later 0000 answers leave scsn unchanged. Any other answer is stored as typed.
		    for (int channelIndex = 0; channelIndex < maxChanCount; channelIndex++) {
		      if(sensorArray[channelIndex] != 0) {
		        int someSerialNumber = evt.getSensorSN(channelIndex);
		        _snchStr = "Enter Sensor serial number for Ch " + (channelIndex + 1);
		        if( someSerialNumber == 0 ) {
			  	  if(askMoreSNYes) {
			  		snStr = "";
				    snStr = JOptionPane.showInputDialog(this,_snchStr, "0000");
				    if( snStr == null ) snStr = "0000"; // dialog cancelled
					if( snStr.equals("0000") ) {
					  if( eventPosted == false ) {
					    eventPosted = true;
					    scsn[channelIndex] = snStr;      // only the 1st 0000 S/N shall be kept
					    int answer = JOptionPane.showConfirmDialog(this, "Continue entering S/Ns?", "...",
					                                                   JOptionPane.YES_NO_OPTION);
					    if(answer == JOptionPane.NO_OPTION) askMoreSNYes = false;
					  }
					}
					else {
					    scsn[channelIndex] = snStr;
					}
			  	  }
			  	  else {
			  	    scsn[channelIndex] = "0000";
			  	  }
		        }
		        else scsn[channelIndex] =  Misc.itoa(someSerialNumber, 5);
		      }
		    } // end  for (int channelIndex = 0; channelIndex < maxChanCount; channelIndex++)

		    // The title is built after the serial numbers are settled so it can list them.
		    determineApplicationTitle();

		    for (int i = 0; i < chanCount; i++) {
		      for (int j = 0; j < scanCount; j++) {
		        values[i][j] = evt.getEvtData(i, j);
		      }
		    }

		        // Start offset of each channel's SRT record within values; channels not set below
		        // keep 0.
		        int [] srtStart     = new int[chanCount];   // start offset of the SRT record per channel
		        int maxSrtStart    = 0;

		    // The SRT branch runs only for files with EPI channels and SRT records; every other
		    // file goes to the FT branch, which then demands FBA channels and FT records.
		    if(EpiSensorYes && sensorSRTCheck) {
		      if( (instType.equals("K2")) ||
		          (instType.equals("Whitney")) ) {
		            // Unit types 0 and 2 use a fixed offset of 45 samples on every channel.
		            for(int i=0; i<chanCount; i++)  {
		              srtStart[i] = 45;
		            }
		      }
		      else if(instType.equals("ETNA")) {
		          // Unit type 1 looks for a local minimum among samples 38 to 42, testing the
		          // later positions first; the start is 5 before the minimum, plus one when the
		          // next sample rises by 5 or less. Example: samples 40, 41, 42 = 10, 2, 3 fail
		          // the first test and pass the second, giving 36; 3 is not above 2 + 5, so the
		          // start becomes 37. With no minimum the start is 34.
		          maxSrtStart = 0;
		          int ipstart= 35;
		          for (int ni=0; ni<chanCount; ni++) {
		            double yi1 = values[ni][ipstart+0];
		            double yi2 = values[ni][ipstart+1];
		            double yi3 = values[ni][ipstart+2];
		            double yi4 = values[ni][ipstart+3];
		            double yi5 = values[ni][ipstart+4];
		            double yi6 = values[ni][ipstart+5];
		            double yi7 = values[ni][ipstart+6];
		            double yi8 = values[ni][ipstart+7];
		            double yi9 = values[ni][ipstart+8];
		            double yi10 = values[ni][ipstart+9];
		            if( (values[ni][ipstart+6] > values[ni][ipstart+7]) &&
		                (values[ni][ipstart+7] < values[ni][ipstart+8]) ) {
		                srtStart[ni] = 37;
		                if( values[ni][ipstart+8] > values[ni][ipstart+7] + 5.) {}  // bipolar; keep the result
		                else                                                    // unipolar
		                               srtStart[ni] = 38;
		            }
		            else if( (values[ni][ipstart+5] > values[ni][ipstart+6]) &&
		                      (values[ni][ipstart+6] < values[ni][ipstart+7]) ) {
		              srtStart[ni] = 36;
		              if( values[ni][ipstart+7] > values[ni][ipstart+6] + 5.) {}  // bipolar; keep the result
		              else                                                    // unipolar
		                     srtStart[ni] = 37;
		            }
		            else if( (values[ni][ipstart+4] > values[ni][ipstart+5]) &&
		                      (values[ni][ipstart+5] < values[ni][ipstart+6]) ) {
		                srtStart[ni] = 35;
		                if( values[ni][ipstart+6] > values[ni][ipstart+5] + 5.) {}  // bipolar; keep the result
		                else                                                    // unipolar
		                       srtStart[ni] = 36;
		            }
		            else if( (values[ni][ipstart+3] > values[ni][ipstart+4]) &&
		                      (values[ni][ipstart+4] < values[ni][ipstart+5]) ) {
		              srtStart[ni] = 34;
		              if( values[ni][ipstart+5] > values[ni][ipstart+4] + 5.) {}  // bipolar; keep the result
		              else                                                    // unipolar
		                     srtStart[ni] = 35;
		            }
		            else if( (values[ni][ipstart+2] > values[ni][ipstart+3]) &&
		                      (values[ni][ipstart+3] < values[ni][ipstart+4]) ) {
		              srtStart[ni] = 33;
		              if( values[ni][ipstart+4] > values[ni][ipstart+3] + 5.) {}  // bipolar; keep the result
		              else                                                    // unipolar
		                     srtStart[ni] = 34;
		            }
		            else {
		                srtStart[ni] = 34;
		            }
		          }
		      }
		      else if(instType.equals("Makalu")) {
		        // Unit type 3 uses a fixed offset of 158 samples on every channel.
		        for(int i=0; i<chanCount; i++)  {
		          srtStart[i] = 158;
		        }
		      }
		      else if(instType.equals("Rock")) {
		        // Unit type 4 checks each EPI channel at 13 fixed positions for ten samples that
		        // fall three times, rise three times, then fall, with the seventh sample's square
		        // above twice the first's; the start is 2 before the matching position. The
		        // adjustments at the end of the loop give positions 7001, 8001, 12001, 13001,
		        // 13002, 14001, 70001, 71001, 72001, 75001, 75002, 76001 and 77001.
		        for(int ni=0; ni<chanCount; ni++) {
		          if ((sensorArray[ni] == 2) || (sensorArray[ni] == 3)) {
		            int ipstart = 7001;
		            int ipstartPos = 0;
		            int ii;

		            for (ii=0; ii<13; ii++) {
		              double yi1 = values[ni][ipstart+0];
		              double yi2 = values[ni][ipstart+1];
		              double yi3 = values[ni][ipstart+2];
		              double yi4 = values[ni][ipstart+3];
		              double yi5 = values[ni][ipstart+4];
		              double yi6 = values[ni][ipstart+5];
		              double yi7 = values[ni][ipstart+6];
		              double yi8 = values[ni][ipstart+7];
		              double yi9 = values[ni][ipstart+8];
		              double yi10 = values[ni][ipstart+9];
		              if( (yi1 > yi2) &&
		                  (yi2 > yi3) &&
		                  (yi3 > yi4) &&
		                  (yi4 < yi5) &&
		                  (yi5 < yi6) &&
		                  (yi6 < yi7) &&
		                  (yi7 > yi8)   &&
		                  (yi7*yi7 > 2.*yi1*yi1) ) {
		                ipstartPos = ipstart - 2;
		                break;
		              }
		              ipstart += 1000;
		              if(ii ==  1) ipstart +=  3000;
		              if(ii ==  3) { ipstart -=  1000; ipstart++; }
		              if(ii ==  4) { ipstart--; }
		              if(ii ==  5) ipstart +=  55000;
		              if(ii ==  8) ipstart +=  2000;
		              if(ii ==  9) ipstart -=  999;
		              if(ii == 10) ipstart--;
		            }
		            // ii reaches 13 only when no position matched, since a match breaks out
		            // earlier; the channel is then dropped from EPI analysis.
		            if(ii ==  13) {
		              ipstartPos= 0;
		              sensorArray[ni] = 0; // reset this channel as not EPI
		              numberChanDisplayed--;
		            }
		            srtStart[ni] = ipstartPos;
		          }
		          else {
		              // Channels that are not EPI on unit type 4 start at 0.
		              srtStart[ni] = 0;
		          }
		        }
		      }
		          // For Rock, maxSrtStart stays 0 because every channel keeps its own offset and the
		          // window length is fixed below.
		          if(!instType.equals("Rock")) {
		            // The largest offset bounds the common window length computed below.
		            maxSrtStart = 0; // maxima of sensor start
		            for (int ni=0; ni<chanCount; ni++) {
		              if(srtStart[ni] >= maxSrtStart) maxSrtStart = srtStart[ni];
		            }
		          }

		          if(unitType == 4) {
		            // Unit type 4 takes a fixed window of 21600 samples from each channel's own
		            // offset.
		            scanCountAdj = 21600;
		          }
		          else {
		            // Subtracting the largest offset keeps j + srtStart[i] within scanCount-1 for
		            // every channel. For example, scanCount 12000 with offsets 36, 37 and 35 gives
		            // 11963.
		            scanCountAdj = scanCount - maxSrtStart;
		          }

		          // Copies each channel's window, shifted so index 0 of _valuesSRT is the record
		          // start.
		          _valuesSRT = new double[chanCount][scanCountAdj];
		          for (int i = 0; i < chanCount; i++) {
		            for (int j = 0; j < scanCountAdj; j++) {
		              _valuesSRT[i][j] = values[i][j+srtStart[i]];
		            }
		          }

		                  // keep only the channels whose record start has the expected SRT pulse shape
		                  for(int i=0; i<chanCount; i++)  {
		                    // The window must show the expected pulse shape in samples 2 to 7:
		                    // unit type 3 needs three rises then two falls, other types three
		                    // falls then two rises, and unit type 1 also accepts two falls then
		                    // three rises. A channel that fails is set back to code 0 and
		                    // uncounted.
		                    if( (sensorArray[i] == 2) || (sensorArray[i] == 3) ) {
		                      double y1 = _valuesSRT[i][0];
		                      double y2 = _valuesSRT[i][1];
		                      double y3 = _valuesSRT[i][2];
		                      double y4 = _valuesSRT[i][3];
		                      double y5 = _valuesSRT[i][4];
		                      double y6 = _valuesSRT[i][5];
		                      double y7 = _valuesSRT[i][6];
		                      double y8 = _valuesSRT[i][7];
		                      double y9 = _valuesSRT[i][8];
		                      if(instType.equals("Makalu")) {
		                        if( (y3 < y4) &&
		                            (y4 < y5) &&
		                            (y5 < y6) &&
		                            (y6 > y7) &&
		                            (y7 > y8) && true) {} // Makalu SRT pulse
		                            else {
		                              sensorArray[i] = 0; // reset this channel as not EPI
		                              numberChanDisplayed--;
		                            }
		                      }
		                      else {
		                            if( (y3 > y4) &&
		                                (y4 > y5) &&
		                                (y5 > y6) &&
		                                (y6 < y7) &&
		                                (y7 < y8) && true) {} // EpiSensor SRT pulse
		                            else if(instType.equals("ETNA")) {
		                                if( (y3 > y4) &&
		                                    (y4 > y5) &&
		                                    (y5 < y6) &&
		                                    (y6 < y7) &&
		                                    (y7 < y8) && true) {} // ETNA SRT pulse
		                                else {
		                                    sensorArray[i] = 0; // reset this channel as not EPI
		                                    numberChanDisplayed--;
		                                }
		                            }
		                            else {
		                              sensorArray[i] = 0; // reset this channel as not EPI
		                              numberChanDisplayed--;
		                            }
		                      }
		                    }
		                  }
		                  // numberChanDisplayed went up once per detected channel and down once
		                  // per dropped one, so a value below 1 means no usable channel is left.
		                  // FBA channels count there but have no SRT record, so an EpiSensor
		                  // channel must be left as well, or no transfer function can be made.
		                  EpiSensorYes = false;
		                  for(int i=0; i<chanCount; i++) if( (sensorArray[i] == 2) || (sensorArray[i] == 3) ) EpiSensorYes = true;
		                  if( (numberChanDisplayed < 1) || !EpiSensorYes ) {
		                    GUI.error("** File " + filerChooser.getSelectedFile().getPath() + " Unable to identify SRT records **");
		                    return;
		                  }

		                  // Multiple TF view, printing and the header dialog become available only
		                  // for SRT files.
		                  jMenuViewMultiTF.setEnabled(true);
		                  jMenuFilePrint.setEnabled(true);
		                  filePrintButton.setEnabled(true);
		                  sensorHeaderButton.setEnabled(true);
		                  statusBar.setText("Analysing SRT data...");
		    }                  // END case sensorSRTCheck

		    else {                                    // case sensorFTCheck
		              // Reached by FT files and by any file whose SRT branch was not taken; a file
		              // without FBA channels and FT records is rejected here.
		              if(!FBASensorYes || !sensorFTCheck) {
		                GUI.error("** File " + filerChooser.getSelectedFile().getPath() + " does not contain FBA FT records **");
		                return;
		              }
		              // FT results are text only, so printing, TF references, multiple TF view and
		              // the header dialog stay off.
		              jMenuFilePrint.setEnabled(false);
		                  jMenuFileLoadTFReference.setEnabled(false);
		                  jMenuFileSaveTFReference.setEnabled(false);
		                  jMenuViewMultiTF.setEnabled(false);
		                  filePrintButton.setEnabled(false);
		                  fileLoadTFReferenceButton.setEnabled(false);
		                  fileSaveTFReferenceButton.setEnabled(false);
		                  sensorHeaderButton.setEnabled(false);
		                  upButton.setEnabled(true);
		                  downButton.setEnabled(true);
		                  allButton.setEnabled(true);

		          for(int i=0; i<chanCount; i++)  {
		            for(int j=0;j<scanCount; j++) values[i][j] = evt.getEvtData(i, j);
		          }

		                // FT records are used whole, from sample 0, with no start offset.
		                scanCountAdj = scanCount;
		          _valuesSRT = new double[chanCount][scanCountAdj];
		          for (int i = 0; i < chanCount; i++) {
		            if(sensorArray[i] == 1) {
		              numberChanDisplayed++;
		              for (int j = 0; j < scanCountAdj; j++) {
		                _valuesSRT[i][j] = values[i][j];
		              }
		            }
		          }


		                NF            = new double[chanCount];
		                Damping         = new double[chanCount];

		                // Channel 0 is analysed whatever its sensor code; the loop below starts at
		                // 1 and handles FBA channels only, leaving other entries of NF and Damping
		                // at 0.
		                FBANFDAMPDataSet _fbaNFDAMPDataSet1 = new FBANFDAMPDataSet(_valuesSRT[0], scanCountAdj, sampleRate);
		                _fbaNFDAMPDataSet1.sensitivity( 1000.);
		                NF[0]         = _fbaNFDAMPDataSet1.SRTFreq();
		                Damping[0]      = _fbaNFDAMPDataSet1.SRTDamping();

		            for (int ni=1; ni<chanCount; ni++) {
		                if(sensorArray[ni] == 1) {
		                  FBANFDAMPDataSet chanNFDAMPDataSet = new FBANFDAMPDataSet(_valuesSRT[ni], scanCountAdj, sampleRate);
		                  chanNFDAMPDataSet.sensitivity( 1000.);

		                  NF[ni] = chanNFDAMPDataSet.SRTFreq();
		                  Damping[ni] = chanNFDAMPDataSet.SRTDamping();
		                }
		            }
		                textPanel0.append(instType + " " + serialNumber + "\n");
		                textPanel0.append(" " + "Computed Results:" + "\n" + "\n");
		                DecimalFormat twoDp = new DecimalFormat();
		                twoDp.setMinimumFractionDigits(2);
		                twoDp.setMaximumFractionDigits(2);
		                twoDp.setGroupingUsed(false);
		                for(int ni=0; ni<chanCount; ni++) {
		                  if(sensorArray[ni] == 1) {
		                    channelIndexDisplay = ni + 1;
		                    // Only the first three channels list their serial number in the text
		                    // panel.
		                    if (ni<3) {
		                      textPanel0.append(" Channel[" + channelIndexDisplay + "]" +
		                                                    ", S/N " + scsn[ni] +
		                                                    ",  Natural Frequency= " + twoDp.format(NF[ni]) +
		                                                    ", Damping= " + twoDp.format(Damping[ni]) + "\n");
		                    }
		                    else {
		                      textPanel0.append(" Channel[" + channelIndexDisplay + "]" +
		                                                    ", Natural Frequency= " + twoDp.format(NF[ni]) +
		                                                    ", Damping= " + twoDp.format(Damping[ni]) + "\n");
		                    }
		                  }
		                }
		                statusBar.setText("FBA Sensor Check");
		    }
		            //             *** END test sensorSRTCheck or sensorFTCheck

		    if(numberChanDisplayed < 1) {
		      GUI.error("** File " + filerChooser.getSelectedFile().getPath() + " cannot be analyzed **");
		      return;
		    }
		    jMenuFileSaveReport.setEnabled(true);
		    jMenuViewDataTF.setEnabled(true);
		    jMenuViewGrid.setEnabled(true);
		    fileSaveReportButton.setEnabled(true);
		    viewDataTFButton.setEnabled(true);
		    viewGridButton.setEnabled(true);
		    upButton.setEnabled(true);
		    downButton.setEnabled(true);
		    allButton.setEnabled(true);
		                          // PART 4 Initialize graphic areas

		    DataArea.setBackground(colors[1]);
		    DataArea.setZoomColor(colors[5]);
		    DataArea.setBottomTitle("Time (Second)", titleFont, colors[3]);
		    DataArea.setLeftTitle("Volts", titleFont, colors[3]);
		    DataArea.setAxisLegends(titleFont, superFont,
		                            colors[3], colors[2]);

		    DataArea.extendedRightLegendFont(titleFont, colors[3]);

		    TFGainArea1.setBackground(colors[1]);
		    TFGainArea1.setZoomColor(colors[5]);
		    TFGainArea1.setLeftTitle("Gain dB", titleFont, colors[3]);
		    TFGainArea1.setAxisLegends(titleFont, superFont,
		                          colors[3], colors[2]);

		    TFGainArea2.setBackground(colors[1]);
		    TFGainArea2.setZoomColor(colors[5]);
		    TFGainArea2.setLeftTitle("Gain dB", titleFont, colors[3]);
		    TFGainArea2.setAxisLegends(titleFont, superFont,
		                          colors[3], colors[2]);

		    TFPhaseArea1.setBackground(colors[1]);
		    TFPhaseArea1.setZoomColor(colors[5]);
		    TFPhaseArea1.setLeftTitle("Phase Error", titleFont, colors[3]);
		    TFPhaseArea1.setAxisLegends(titleFont, superFont,
		                          colors[3], colors[2]);

		    TFPhaseArea2.setBackground(colors[1]);
		    TFPhaseArea2.setZoomColor(colors[5]);
		    // In debug-start mode the phase title shows the SRT start offsets of the first three
		    // channels instead of the unit.
		    if(debugStart) {
		        infoline = "Phase";
		        for(int i=0; i<3; i++) infoline += " " + Integer.toString(srtStart[i]);
		        TFPhaseArea2.setLeftTitle(infoline, titleFont, colors[3]);
		    }
		    else {
		        TFPhaseArea2.setLeftTitle("Phase deg", titleFont, colors[3]);
		    }
		    TFPhaseArea2.setAxisLegends(titleFont, superFont,
		                          colors[3], colors[2]);
		    TFPhaseArea2.extendedRightLegendFont(titleFont, colors[3]);

		    // validate lays out the content pane again after the panel swaps above.
		    validate();
	  }  // END fileOpen_actionPerformed(ActionEvent e)

	  /**
	   * Computes the transfer function of every EPI channel against a generated reference signal
	   * and decides pass or fail. It rescales by full scale, removes the mean, divides by an
	   * output scale factor, runs TFDataSet once for gainFactor0, redoes the scaling with the
	   * corrected sensitivity, and runs TFDataSet again for gainDB and phaseDB. It then builds
	   * limit curves, fits a line to each phase curve and tests both against their bands.
	   */
	  void TFCompute_actionPerformed(ActionEvent e) {
		  
		  DecimalFormat threeDp = new DecimalFormat();
		    threeDp.setMinimumFractionDigits(3);
		    threeDp.setMaximumFractionDigits(3);
		    threeDp.setGroupingUsed(false);
		    DecimalFormat fiveDp = new DecimalFormat();
		    fiveDp.setMinimumFractionDigits(5);
		    fiveDp.setMaximumFractionDigits(5);
		    fiveDp.setGroupingUsed(false);
		    DecimalFormat sevenDp = new DecimalFormat();
		    sevenDp.setMinimumFractionDigits(7);
		    sevenDp.setMaximumFractionDigits(7);
		    sevenDp.setGroupingUsed(false);

		    // With no usable channel the arrays from any earlier run are left as they were.
		    if(numberChanDisplayed < 1) return;

		    TFDataSet tfDataSet = null;
		    DataSet _dataSet1 = null;

		    outputScaleFactor      = new double[chanCount];
		    calCoilSensitivity     = new double[chanCount];
		    sensitivity            = new double[chanCount];
		    instFS                 = new double[chanCount];
		    epiSensorGain          = new int   [chanCount];
		    epiSensorRange         = new int   [chanCount];
		    gainFactor0            = new double[chanCount];
		    sensitivityComputed    = new double[chanCount];
		    // Every per-channel result array is replaced here, so values from a previous file do
		    // not mix with this one.
		    _valuesSRTAdj          = new double[chanCount][scanCountAdj]; // allocate only once

		    // platform tuning if there is

		    for(int i=0; i<chanCount; i++) { // rescaled according to the instrument full scale
		        // On unit type 4, EPI records at full scale 20 are divided by 8 and at 5.0 by 2.
		        // The division is done in place on _valuesSRT, so each run of this method divides
		        // the stored records again.
		        instFS[i] = evt.getFullScale(i);
		        if( (sensorArray[i] == 2) || (sensorArray[i] == 3) ) {
		                if(instType == "Rock") {
		                    if(instFS[i] == 20.) {
		                      for(int ni=0; ni<scanCountAdj; ni++) _valuesSRT[i][ni] = _valuesSRT[i][ni] / 8.;
		                                    }
		                    else if(instFS[i] == 5.0) {
			                      for(int ni=0; ni<scanCountAdj; ni++) _valuesSRT[i][ni] = _valuesSRT[i][ni] / 2.;
		                    }
		                }
		                else if(instType == "Makalu") {}
		        }
		    } // end for (int i = 0; i < chanCount; i++)

		    // Sensitivity calculation
		    for (int i = 0; i < chanCount; i++) {
		        if( (sensorArray[i] == 2) || (sensorArray[i] == 3) ) {  // Compute if EPI Present
		            // The mean is removed before scaling so the transfer function is computed from
		            // a zero-mean record.
		            DataSet dataSet0 = new DataSet(_valuesSRT[i]);
		            dataSet0.mean();
		            dataSet0.meanType(0);
		            dataSet0.removeMean();

		            // These defaults apply unless the header dialog supplies a value other than 0
		            // for the channel.
		            outputScaleFactor[i]        = 1.0;
		            calCoilSensitivity[i]       = 0.05;  //DEFAULT
		            sensitivity[i]              = 1.25;  //DEFAULT
		            epiSensorGain[i]            = 1;
		            epiSensorRange[i]           = 2;    // DEFAULT

		            _valuesEPIPRN           = new double[scanCountAdj];

		            if(SensorAnalystDlg.getCalCoilSensitivity(i) != 0.)  calCoilSensitivity[i] = SensorAnalystDlg.getCalCoilSensitivity(i);
		            if(SensorAnalystDlg.getSensitivity(i)        != 0.)  sensitivity[i]        = SensorAnalystDlg.getSensitivity(i);
		            if(SensorAnalystDlg.getEpiSensorGain(i)      != 0 )  epiSensorGain[i]     = SensorAnalystDlg.getEpiSensorGain(i);
		            if(SensorAnalystDlg.getSensorRangeCode(i)    != 0 )  epiSensorRange[i]    = SensorAnalystDlg.getSensorRangeCode(i);

		            // With the defaults, 0.05 × 1.25 × (2 / 1 / 4) = 0.03125, and the fixed factor
		            // on the next line brings it to about 0.02849; each sample is divided by the
		            // result.
		            outputScaleFactor[i] = calCoilSensitivity[i] * sensitivity[i] * (2. / epiSensorGain[i] / 4.);
		            outputScaleFactor[i] = outputScaleFactor[i] * .91181556195965417848;

		            for (int j = 0; j < scanCountAdj; j++) {
		                _valuesSRTAdj[i][j] = ( dataSet0.valueAt(j) ) / outputScaleFactor[i];
		            }
		        } // END compute if EPI present
		        else {
		            // Channels that are not EPI get neutral factors and an all-zero record, so
		            // later loops over every channel stay in range.
		            outputScaleFactor[i] = 1.;
		            calCoilSensitivity[i] = 0.05;  //DEFAULT
		            sensitivity[i] = 1.25;  //DEFAULT
		            epiSensorGain[i] = 1;
		            epiSensorRange[i] = 2;    // DEFAULT

		            gainFactor0[i]    = 1.;
		            sensitivityComputed[i] = 1.;
		            outputScaleFactor[i] = 1.;

		            for (int j = 0; j < scanCountAdj; j++) {
		                _valuesSRTAdj[i][j] = 0.;
		            }
		         } // END compute if EPI NOT present
		     } // END Sensitivity

		    // generate EPI
		       EPISRTGenerator _epiSRTGenerator = new EPISRTGenerator(scanCountAdj, instType);
		       _valuesEPIPRN = _epiSRTGenerator.epi_srt();
		        _dataSet1 = new DataSet(_valuesEPIPRN);
		        _dataSet1.mean();
		        _dataSet1.meanType(0);
		        _dataSet1.removeMean();
		        for (int j = 0; j < scanCountAdj; j++) {
		            _valuesEPIPRN[j] = _dataSet1.valueAt(j);
		        }
		            // Rows are TF_PTS long; EPI rows are replaced by the arrays TFDataSet returns,
		            // while other rows stay at zero for the debug table.
		            gainPSD = new double[chanCount][EPITFGainTheoDataSet.TF_PTS];
		            phasePSD = new double[chanCount][EPITFGainTheoDataSet.TF_PTS];
		            for(int i=0; i<chanCount; i++) {
		                if( (sensorArray[i] == 2) || (sensorArray[i] == 3) ) {
		                    // This first pass gives gain_factor0, and the uncorrected curves for the
		                    // debug report. tfPoints is taken from the last EpiSensor channel processed.
		                    tfDataSet = new TFDataSet(_valuesEPIPRN, _valuesSRTAdj[i], scanCountAdj, sampleRate, tfCornerFreq, tfOverlap, tfDB);
		                    gainFactor0[i] = tfDataSet.gain_factor0();
		                    gainPSD[i] = tfDataSet.gain_factor();
		                    phasePSD[i] = tfDataSet.phase_factor();
		                    tfPoints = tfDataSet.tfPoints();
		                }
		            }
		            for(int i=0; i<chanCount; i++) {
		                if( (sensorArray[i] == 2) || (sensorArray[i] == 3) ) {
		                    // Corrects the nominal sensitivity by the first-pass gain at f=0: 1.25
		                    // with gainFactor0 1.02 gives 1.275. Channels that are not EPI keep
		                    // the nominal value.
		                    sensitivityComputed[i] = sensitivity[i] * gainFactor0[i];
		                }
		                else {
		                    sensitivityComputed[i] = sensitivity[i];
		                }
		            }
		                // SRT
		            for(int i=0; i<chanCount; i++) {
		                if( (sensorArray[i] == 2) || (sensorArray[i] == 3) ) {
		                        DataSet dataSet0 = new DataSet(_valuesSRT[i]);
		                        dataSet0.mean();
		                        dataSet0.meanType(0);
		                        dataSet0.removeMean();
		                        outputScaleFactor[i] = calCoilSensitivity[i] * sensitivityComputed[i] * (2. / epiSensorGain[i] / 4.);
		                                                outputScaleFactor[i] = outputScaleFactor[i] * .91181556195965417848;
		                    for (int j = 0; j < scanCountAdj; j++) {
		                        _valuesSRTAdj[i][j] = ( dataSet0.valueAt(j) ) / outputScaleFactor[i];
		                    }
		                }
		            }

		          // tfDataSet is the one from the last EPI channel of the first pass, so its
		          // frequency step and tfPoints size the arrays of every channel.
		          double tfFreqStep   = tfDataSet.tfFreqStep();
		          gainDB      = new double[chanCount][tfPoints];
		          phaseDB         = new double[chanCount][tfPoints];
		          gainDBErr      = new double[chanCount][tfPoints];
		          phaseDBErr      = new double[chanCount][tfPoints];
		          gainDBPass      = new boolean[chanCount];
		          phaseDBPass     = new boolean[chanCount];

		          // The reference arrays start at zero and are filled only by
		          // loadTFReference_actionPerformed, so until then viewTF_actionPerformed plots
		          // flat reference curves.
		          gainDBRef       = new double[chanCount][tfPoints];
		          phaseDBRef      = new double[chanCount][tfPoints];
		          phaseDBErrRef   = new double[chanCount][tfPoints];
		          DBzero          = new double[chanCount][tfPoints];

		          this.tfFreq           = new double[tfPoints];
		          this.tfPeriod         = new double[tfPoints];

		            // Each index ends at the last point at or below its frequency. For example,
		            // with tfFreq[i] = 0.5 × i and 500 points, NtfFreq100 = 200, NtfFreq120 = 240
		            // and NtfFreq200 = 400. The indexes are static, so if no point is at or below
		            // a limit the index keeps its earlier value.
		            for(int i=0; i<tfPoints; i++) {
		                tfFreq[i] = tfDataSet.tfFreqAt(i);
		                tfPeriod[i] = tfDataSet.tfPeriodAt(i);
		                if(tfFreq[i] <= tfFreq100) NtfFreq100 = i;    // This defines not the frequency, but the tfPoints index
		                                                              //   up to the given frequency range
		                if(tfFreq[i] <= tfFreq120) NtfFreq120 = i;
		                if(tfFreq[i] <= tfFreq200) NtfFreq200 = i;
		            }

		                // Pass flags start true and are cleared only by the limit tests below;
		                // channels that are not EPI keep false.
		                for(int i=0; i<chanCount; i++) {
		                    if( (sensorArray[i] == 2) || (sensorArray[i] == 3) ) {
		                            tfDataSet = new TFDataSet(_valuesEPIPRN, _valuesSRTAdj[i], scanCountAdj, sampleRate, tfCornerFreq, tfOverlap, tfDB);
		                        gainDB[i] = tfDataSet.gain_factor();
		                        phaseDB[i] = tfDataSet.phase_factor();
		                        gainDBPass[i] = true;
		                        phaseDBPass[i] = true;
		                    }
		                }

		                EPITFGainTheoDataSet epiTFGainTheoDataSet = new EPITFGainTheoDataSet(tfPoints, tfFreqStep, tfDB);
		                double[] _epiTFGainTheoDataSet = epiTFGainTheoDataSet.gain_theo();

		                gain_theoDB      = new double[nTheoChannel][tfPoints];
		                phase_theoDBErr     = new double[nTheoChannel][tfPoints];
		                phase_theoDB_LS     = new double[chanCount][tfPoints];

		                // Rows are nominal, nominal plus limit and nominal minus limit. Example: a
		                // nominal −3 dB point below NtfFreq100 gets −2 and −4, and a point at or
		                // above it gets −1 and −5.
		                for(int i=0; i<NtfFreq100; i++) {
		                    gain_theoDB[0][i] = _epiTFGainTheoDataSet[i];
		                    gain_theoDB[1][i] = _epiTFGainTheoDataSet[i] + gainLimit;
		                    gain_theoDB[2][i] = _epiTFGainTheoDataSet[i] - gainLimit;
		                }
		                for(int i=NtfFreq100; i<tfPoints; i++) {
		                    gain_theoDB[0][i] = _epiTFGainTheoDataSet[i];
		                    gain_theoDB[1][i] = _epiTFGainTheoDataSet[i] + 2.0*gainLimit;
		                    gain_theoDB[2][i] = _epiTFGainTheoDataSet[i] - 2.0*gainLimit;
		                }
		                // The phase band is flat, plus or minus phaseLimit around zero error.
		                for (int i=0; i<tfPoints; i++) {
		                    phase_theoDBErr[0][i] = 0.;
		                    phase_theoDBErr[1][i] = phaseLimit;
		                    phase_theoDBErr[2][i] = -phaseLimit;
		                }

		                // gainDBErr
		                for(int i=0; i<chanCount; i++)    {
		                    if( (sensorArray[i] == 2) || (sensorArray[i] == 3) ) {
		                        for(int ni=0; ni<tfPoints; ni++) {
		                            gainDBErr[i][ni] = gainDB[i][ni] - gain_theoDB[0][ni];
		                        }
		                    }
		                    else {
		                        for(int ni=0; ni<tfPoints; ni++) {
		                            gainDBErr[i][ni] = 0.;
		                        }
		                    }
		                }

		                // GainPass
		                for(int i=0; i<chanCount; i++)    {
		                    if( (sensorArray[i] == 2) || (sensorArray[i] == 3) ) {
		                        for(int ni=0; ni<NtfFreq200; ni++) {
		                            if( (gainDB[i][ni] > gain_theoDB[1][ni]) ||
		                                (gainDB[i][ni] < gain_theoDB[2][ni]) ) {
		                                gainDBPass[i] = false;
		                                break;
		                            }
		                        }
		                    }
		                }

		                 // Phase
		                 // Least Squares Fit  slope = [ n*Sxy - (Sx)*(Sy) ] / [ n*Sxx - (Sx)*(Sx) ]

		                    for(int i=0; i<chanCount; i++) {
		                        if( (sensorArray[i] == 2) || (sensorArray[i] == 3) ) {
		                            double sumxWithT      = 0.;
		                            double sumxPlusyWithT  = 0.;
		                            double sumxSqWithT    = 0.;
		                            double sumy           = 0.;
		                            double sumyWithT    = 0.;
		                            double slopeWithT      = 0.;
		                            double yinterceptWithT = 0.;
		                            double[] LSFxWithT    = new double[tfPoints];

		                            // The fit runs on x = ni × 200 / tfPoints rather than on
		                            // tfFreq, e.g. steps of 0.5 for 400 points, so the slope is
		                            // per unit of that scale.
		                            for(int ni=0; ni<tfPoints; ni++) {
		                              LSFxWithT[ni] = ni*200.0/tfPoints;
		                              sumxWithT       = sumxWithT       + (LSFxWithT[ni]);
		                              sumxSqWithT     = sumxSqWithT     + (LSFxWithT[ni])*(LSFxWithT[ni]);
		                              sumy          = sumy            + phaseDB[i][ni];
		                              sumyWithT       = sumyWithT       + (LSFxWithT[ni])*(phaseDB[i][ni]);
		                            }

		                            // Example: y = 1, 3, 5 on x = 0, 1, 2 gives Σx = 3, Σy = 9,
		                            // Σxy = 13, Σx² = 5, slope (39 − 27) / (15 − 9) = 2 and
		                            // intercept 9/3 − 2 × 3/3 = 1.
		                            slopeWithT = tfPoints*sumyWithT - sumxWithT*sumy;
		                            slopeWithT = slopeWithT / (tfPoints*sumxSqWithT - sumxWithT*sumxWithT);

		                            yinterceptWithT = sumy/tfPoints - slopeWithT*(sumxWithT/tfPoints);

		                            for(int ni=0; ni<tfPoints; ni++) {
		                              phase_theoDB_LS[i][ni] = slopeWithT*LSFxWithT[ni] + yinterceptWithT;
		                            }
		                            // phaseDBErr is the residual from the fitted line, and it is
		                            // what the phase band tests.
		                            for(int ni=0; ni<tfPoints; ni++) {
		                              phaseDBErr[i][ni] = phaseDB[i][ni] - phase_theoDB_LS[i][ni];
		                            }
		                        }
		                    }
		                // Phase error within limits up to NtfFreq120
		                   for(int i=0; i<chanCount; i++) {
		                        if( (sensorArray[i] == 2) || (sensorArray[i] == 3) ) {
		                            pDisplayLimit = NtfFreq120;
		                            // Tests points below NtfFreq120 only; the break leaves the
		                            // inner loop at the first violation.
		                            for(int ni=0; ni<pDisplayLimit; ni++) {
		                                if( (phaseDBErr[i][ni] > phase_theoDBErr[1][ni]) ||
		                                    (phaseDBErr[i][ni] < phase_theoDBErr[2][ni]) ) {
		                                    phaseDBPass[i] = false;
		                                    break;  // get out of the first loop
		                                }
		                            }
		                        }
		                    }
	  }

	  /**
	   * Shows the four TF plots for all channels. Gain and phase-error areas hold 2×chanCount+2
	   * series: slot i the reference curve, slot i+chanCount the measured curve, slots 2×chanCount
	   * and 2×chanCount+1 the upper and lower limits. The phase area holds slot i the fitted line
	   * and slot i+chanCount the measured phase. It reads the arrays of TFCompute_actionPerformed,
	   * so it must follow it.
	   */
	  void viewTF_actionPerformed(ActionEvent e) {
		  
		  DecimalFormat fiveDp = new DecimalFormat();
		    fiveDp.setMinimumFractionDigits(5);
		    fiveDp.setMaximumFractionDigits(5);
		    fiveDp.setGroupingUsed(false);
		    if(numberChanDisplayed < 1) return;
		    contentPane.remove(textPanel0);
		    contentPane.remove(graphicPanel1);
		    contentPane.add(graphicPanel2,BorderLayout.CENTER);

		    double [] _freqData = new double[tfPoints];

		        // The status text turns red when any EPI channel fails either test, and from six
		        // channels upward its font drops to 12 points.
		        statusBar.setForeground(colors[0]);
		        for(int i=0; i<chanCount; i++) {
		            if( (sensorArray[i] == 2) || (sensorArray[i] == 3) ) {
		                if( (gainDBPass[i] ==  false) ||
		                    (phaseDBPass[i] == false) )
		                {
		                    statusBar.setForeground(colors[5]);
		                    if(chanCount >= 6) {
		                      Font myfont= new Font("Dialog", Font.BOLD, 12);
		                      statusBar.setFont(myfont);
		                    }
		                    break;
		                }
		                else {
		                    statusBar.setForeground(colors[0]);
		                }
		            }
		        }

		            rlegend[0] = instType + " " + serialNumber;
			        rlegend[1] = "";
			        rlegend[2] = "";
			        rlegend[3] = "";

		                // Failing channel numbers are collected one-based: index 1 failing gain
		                // gives rlegend[1] = " 2", shown later as Test Outside Limits: Gain Ch  2.
		                for(int i=0; i<chanCount; i++) {
		                    if( (sensorArray[i] == 2) || (sensorArray[i] == 3) ) {
		                        if(gainDBPass[i] ==  false) {
		                          rlegend[1] += " ";
		                          rlegend[1] += (i+1);  // channel numbers start at 1
		                        }
		                        if(phaseDBPass[i] ==  false) {
		                          rlegend[2] += " ";
		                          rlegend[2] += (i+1);
		                        }
		                    }
		        		}
		         // Summary Line
		                  if(rlegend[1].equals("") &&
		                     rlegend[2].equals("") ) {
		                    rlegend[1] = "Gain";
		                    rlegend[2] = "Phase Within Limits";
		                  }
		                  else if( !rlegend[1].equals("") ) {
		                    rlegend[1] =  "Test Outside Limits: Gain Ch " + rlegend[1];
		                    if( rlegend[2].equals("")) rlegend[2] = "Phase Within Limits";
		                    else                       rlegend[2] = " Phase Ch " + rlegend[2];
		                  }
		                  else {
		                    rlegend[1] =  "Gain Within Limits";
		                    rlegend[2] = " Phase Ch " + rlegend[2] + " Outside Limits";
		                  }
		                  // Lists each EPI channel's one-based number and serial number for the
		                  // status line.
		                  String rlegend3 = new String("");
		                  for(int  i=0; i<chanCount; i++) {
		                      if( (sensorArray[i] == 2) || (sensorArray[i] == 3) ) {
		                          rlegend3 += "  (" + (i+1) + ") " + scsn[i];
		                      }
		                  }
		         // Final Display
		                  statusBar.setText(" " + rlegend[0] + ", " +
		                                          rlegend[1] + ", " +
		                                          rlegend[2] + "  Sensors: " + rlegend3);

		                validate();

		            int numberOfSeries_gainDB = 2*chanCount+2;
		            int numberOfSeries_phaeDB = 2*chanCount;
		            TFGainArea1.numberOfSeries(numberOfSeries_gainDB);
		            TFGainArea2.numberOfSeries(numberOfSeries_gainDB);
		            TFPhaseArea1.numberOfSeries(numberOfSeries_gainDB);
		            TFPhaseArea2.numberOfSeries(numberOfSeries_phaeDB);
		            TFGainArea1.setAlternate(true);
		            TFGainArea2.setAlternate(true);
		            TFPhaseArea1.setAlternate(true);
		            TFPhaseArea2.setAlternate(true);

		            // Every series in the four areas gets the same frequency DataSet as its x
		            // axis.
		            for(int ni=0; ni<tfPoints; ni++)	_freqData[ni] = tfFreq[ni];
		            DataSet _freqDataSet = new DataSet(_freqData);

		        // Frequency for each series
		            for(int i=0; i<numberOfSeries_gainDB; i++) {
		              TFGainArea1.setFrequencyDataSet(i, _freqDataSet);
		              TFGainArea2.setFrequencyDataSet(i, _freqDataSet);
		              TFPhaseArea1.setFrequencyDataSet(i, _freqDataSet);
		            }
		            for(int i=0; i<numberOfSeries_phaeDB; i++) {
		              TFPhaseArea2.setFrequencyDataSet(i, _freqDataSet);
		            }

		        DataSet dataSet = null; // data
		        DataSet _dataSet0 = null; // ref_data
		        Color colorLoop = colors[0]; // blue
		        Color colorGain=colorLoop;
		        Color colorPhase=colorLoop;

		        for(int i=0; i<chanCount; i++) {
		            if( (sensorArray[i] == 2) || (sensorArray[i] == 3) ) {
		                // Each channel's measured curves are red when its test failed and blue
		                // otherwise; reference and fitted-line slots start white, the background
		                // color.
		                if(gainDBPass[i] ==  false)    colorGain = colors[5]; // red
		                else                       		colorGain = colors[0]; // blue
		                if(phaseDBPass[i] ==  false)   colorPhase = colors[5]; // red
		                else                           colorPhase = colors[0]; // blue

		                    for(int tfpLoop=0; tfpLoop<tfPoints; tfpLoop++)   _freqData[tfpLoop] = gainDBRef[i][tfpLoop];
		                        _dataSet0 = new DataSet(_freqData);
		                        TFGainArea1.setAlternateDataSet(i, _dataSet0);
		                        TFGainArea1.setDataSet(i, _dataSet0);
		                        TFGainArea1.setDataColor(i, colors[1]); // white
		                        TFGainArea2.setAlternateDataSet(i, _dataSet0);
		                        TFGainArea2.setDataSet(i, _dataSet0);
		                        TFGainArea2.setDataColor(i, colors[1]); // white

		                    for(int tfpLoop=0; tfpLoop<tfPoints; tfpLoop++)   _freqData[tfpLoop] = phaseDBErrRef[i][tfpLoop];
		                        _dataSet0 = new DataSet(_freqData);
		                        TFPhaseArea1.setAlternateDataSet(i, _dataSet0);
		                        TFPhaseArea1.setDataSet(i, _dataSet0);
		                        TFPhaseArea1.setDataColor(i, colors[1]); // white

		                    for(int tfpLoop=0; tfpLoop<tfPoints; tfpLoop++)   _freqData[tfpLoop] = gainDB[i][tfpLoop];
		                        dataSet = new DataSet(_freqData);
		                        TFGainArea1.setAlternateDataSet(i+chanCount, dataSet);
		                        TFGainArea1.setDataSet(i+chanCount, dataSet);
		                        TFGainArea1.setDataColor(i+chanCount, colorGain);
		                        TFGainArea1.setLineThickness(i+chanCount, 2);
		                        TFGainArea2.setAlternateDataSet(i+chanCount, dataSet);
		                        TFGainArea2.setDataSet(i+chanCount, dataSet);
		                        TFGainArea2.setDataColor(i+chanCount, colorGain);
		                        TFGainArea2.setLineThickness(i+chanCount, 2);

		                    for(int tfpLoop=0; tfpLoop<tfPoints; tfpLoop++)   _freqData[tfpLoop] = phaseDBErr[i][tfpLoop];
		                        dataSet = new DataSet(_freqData);
		                        TFPhaseArea1.setAlternateDataSet(i+chanCount, dataSet);
		                        TFPhaseArea1.setDataSet(i+chanCount, dataSet);
		                        TFPhaseArea1.setDataColor(i+chanCount, colorPhase);
		                        TFPhaseArea1.setLineThickness(i+chanCount, 2);

		                    for(int tfpLoop=0; tfpLoop<tfPoints; tfpLoop++)   _freqData[tfpLoop] = phaseDB[i][tfpLoop];
		                        dataSet = new DataSet(_freqData);
		                        TFPhaseArea2.setAlternateDataSet(i+chanCount, dataSet);
		                        TFPhaseArea2.setDataSet(i+chanCount, dataSet);
		                        TFPhaseArea2.setDataColor(i+chanCount, colorPhase);
		                        TFPhaseArea2.setLineThickness(i+chanCount, 2);

		                    for(int tfpLoop=0; tfpLoop<tfPoints; tfpLoop++)   _freqData[tfpLoop] = phase_theoDB_LS[i][tfpLoop];
		                        dataSet = new DataSet(_freqData);
		                        TFPhaseArea2.setAlternateDataSet(i, dataSet);
		                        TFPhaseArea2.setDataSet(i, dataSet);
		                        TFPhaseArea2.setDataColor(i, colors[1]); // white
		                        TFPhaseArea2.setLineThickness(i, 1);
		              }
		        }

		                 // Limit curves come from rows 1 and 2 only; the nominal row 0 is not
		                 // plotted.
		                 for(int i=0; i<2; i++) {
		                 for(int ni=0; ni<tfPoints; ni++)    _freqData[ni] = gain_theoDB[i+1][ni];
		                     dataSet = new DataSet(_freqData);
		                     TFGainArea1.setAlternateDataSet(i+2*chanCount, dataSet);
		                     TFGainArea1.setDataSet(i+2*chanCount, dataSet);
		                     TFGainArea1.setDataColor(i+2*chanCount, colors[4]);  // green
		                     TFGainArea1.setLineThickness(i+2*chanCount, 2);
		                     TFGainArea2.setAlternateDataSet(i+2*chanCount, dataSet);
		                     TFGainArea2.setDataSet(i+2*chanCount, dataSet);
		                     TFGainArea2.setDataColor(i+2*chanCount, colors[4]);  // green
		                     TFGainArea2.setLineThickness(i+2*chanCount, 2);
		                 for(int ni=0; ni<tfPoints; ni++)  _freqData[ni] = phase_theoDBErr[i+1][ni];
		                         dataSet = new DataSet(_freqData);
		                         TFPhaseArea1.setAlternateDataSet(i+2*chanCount, dataSet);
		                         TFPhaseArea1.setDataSet(i+2*chanCount, dataSet);
		                         TFPhaseArea1.setDataColor(i+2*chanCount, colors[4]); // green
		                         TFPhaseArea1.setLineThickness(i+2*chanCount, 2);
		                 }

		                // Limits are given as left, top, right, bottom: the first gain area spans
		                // 0 to NtfFreq100−4, the second NtfFreq100−2 to 200, both from 3 down to
		                // −10.
		                TFGainArea1.setLinearDataLimits(0., 3., NtfFreq100-4, -10.);
		                TFGainArea2.setLinearDataLimits(NtfFreq100-2, 3., 200., -10.);
		                TFPhaseArea1.setLinearDataLimits(0., 12., NtfFreq120, -12.);

		                double phaseDBLimitMax = 0.;
		                double phaseDBLimitMin = 0.;
		                double phaseDBLimitMaxLimit = 0.;
		                double phaseDBLimitMinLimit = 0.;
		            // The phase plot's y range covers the peaks of every EPI channel's fitted line
		            // and measured phase, read back from the alternate data sets just set.
		            for(int i=0; i<chanCount; i++) {
		                if( (sensorArray[i] == 2) || (sensorArray[i] == 3) ) {
		                  phaseDBLimitMaxLimit = TFPhaseArea2.alternateDataSet(i).maxPeak();
		                  if(phaseDBLimitMaxLimit > phaseDBLimitMax) {
		                    phaseDBLimitMax = phaseDBLimitMaxLimit;
		                  }
		                  phaseDBLimitMinLimit = TFPhaseArea2.alternateDataSet(i).minPeak();
		                  if(phaseDBLimitMinLimit < phaseDBLimitMin) {
		                    phaseDBLimitMin = phaseDBLimitMinLimit;
		                  }
		                  phaseDBLimitMaxLimit = TFPhaseArea2.alternateDataSet(i+chanCount).maxPeak();
		                  if(phaseDBLimitMaxLimit > phaseDBLimitMax) {
		                    phaseDBLimitMax = phaseDBLimitMaxLimit;
		                  }
		                  phaseDBLimitMinLimit = TFPhaseArea2.alternateDataSet(i+chanCount).minPeak();
		                  if(phaseDBLimitMinLimit < phaseDBLimitMin) {
		                    phaseDBLimitMin = phaseDBLimitMinLimit;
		                  }
		                }
		            }

		                // Example: peaks 20 and −30 give top 25 and bottom 0.6 × −30 − 5 = −23.
		                // The minimum starts at 0, so bottom is at most −5.
		                top = phaseDBLimitMax+5.;
		                bottom = 0.6*phaseDBLimitMin-5;
		                TFPhaseArea2.setLinearDataLimits(0., top, NtfFreq120, bottom);
		                    // In the TF view the data-only tools are off and reference save and
		                    // load become available.
		                    jMenuViewDataCursor.setEnabled(false);
		                    jMenuViewDataDac.setEnabled(false);
		                    jMenuFileSaveTFReference.setEnabled(true);
		                    jMenuFileLoadTFReference.setEnabled(true);

		                    viewDataCursorButton.setEnabled(false);
		                    viewDataDacButton.setEnabled(false);
		                    fileSaveTFReferenceButton.setEnabled(true);
		                    fileLoadTFReferenceButton.setEnabled(true);

		                    // Key callbacks are attached again to all four areas and focus goes to
		                    // the first gain area.
		                    TFGainArea1.requestFocus();
		                    TFGainArea1.setKeyPressCallback(
		                    new KeyPressCallback(TFGainArea1, this));
		                    TFGainArea2.setKeyPressCallback(
		                    new KeyPressCallback(TFGainArea2, this));
		                    TFPhaseArea1.setKeyPressCallback(
		                    new KeyPressCallback(TFPhaseArea1, this));
		                    TFPhaseArea2.setKeyPressCallback(
		                    new KeyPressCallback(TFPhaseArea2, this));

		            graphicPanel2.repaint();
		            jPanel2.repaint();
	  }

	  /**
	   * Writes a text report: for EPI files a pass summary, failing channels, per-channel
	   * sensitivity and a table of gain and phase per TF point, plus a debug table when debugYes
	   * is set; otherwise natural frequency and damping per channel. In debug mode it then dumps
	   * the reference signal and scaled records to an .asc file.
	   */
	  void fileSaveReport_actionPerformed(ActionEvent e) {
		  
		    JFileChooser fileChooser = new JFileChooser(".");
		    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		    fileChooser.setDialogTitle("Save Transfer Function to a file");
		    fileChooser.setFileFilter(new ExtFileFilter(".txt"));
		    if(_defaultDir != null) fileChooser.setCurrentDirectory(new File(_defaultDir) );
		    int retval = fileChooser.showSaveDialog(this);
		    // A cancelled save dialog is reported with the same error as a failed one.
		    if (retval != JFileChooser.APPROVE_OPTION) {
		      GUI.error("** Can't open output file! **");
		      return;
		    }
		    String fstr = fileChooser.getSelectedFile().getPath();
		    _defaultDir= "" + fileChooser.getCurrentDirectory();
		    if(!fstr.toLowerCase().endsWith(".txt")) fstr += ".txt";
		    File file = new File(fstr);
		    // An existing file is overwritten only after the user agrees.
		    if(file.isFile()) {
		      if(!GUI.getYesNo(fstr + " exists on destination: Overwrite?", "Overwrite?") )
		    return;
		    }
		    try{
		      BufferedWriter sfFile = new BufferedWriter(new FileWriter(fstr));

		    DecimalFormat oneDp = new DecimalFormat();
		    oneDp.setMinimumFractionDigits(1);
		    oneDp.setMaximumFractionDigits(1);
		    oneDp.setGroupingUsed(false);

		    DecimalFormat twoDp = new DecimalFormat();
		    twoDp.setMinimumFractionDigits(2);
		    twoDp.setMaximumFractionDigits(2);
		    twoDp.setGroupingUsed(false);

		    DecimalFormat fourDp = new DecimalFormat();
		    fourDp.setMinimumFractionDigits(4);
		    fourDp.setMaximumFractionDigits(4);
		    fourDp.setGroupingUsed(false);

		    DecimalFormat fiveDp = new DecimalFormat();
		    fiveDp.setMinimumFractionDigits(5);
		    fiveDp.setMaximumFractionDigits(5);
		    fiveDp.setGroupingUsed(false);

		    String _stringLine = "ACME Sensor Analyst - v" + VER + " " + Misc.EOL;
		    sfFile.write(_stringLine);

		    String _stringLine1 = "";
		    String _stringLine2 = "";
		    String _stringLine3 = "";
		    String _stringLine4 = "";

		      // The EPI branch reads the arrays of TFCompute_actionPerformed; the other branch
		      // prints NF and Damping from the FT analysis.
		      if(EpiSensorYes) {
		        // The summary starts as within limits and switches to outside as soon as one EPI
		        // channel fails gain or phase.
		        _stringLine4 = instType + " Sensor Test Within Limits";
		        // Only EpiSensor channels have pass flags; the others keep the default false.
		        for(int i=0; i<chanCount; i++) {
		                if( ((sensorArray[i] == 2) || (sensorArray[i] == 3)) &&
		                    ((gainDBPass[i] ==  false) ||
		                     (phaseDBPass[i] == false)) )
		                {
		                  _stringLine4 = instType + " Sensor Test Outside Limits";
		                  break;
		                }
		    }
		      _stringLine = _stringLine4 + ", Station ID: " + stationID + ", SerialNumber: " +
		          serialNumber + ", NoChannel: " + chanCount + ", TFPoints: " + tfPoints;
		      sfFile.write(_stringLine + Misc.EOL);

		      // Lists the one-based numbers of EPI channels that failed gain, each followed by a
		      // space, such as "2 5 "; the line is skipped when none failed.
		      _stringLine = "";
		      for(int i=0; i<chanCount; i++) {
		              if( ((sensorArray[i] == 2) || (sensorArray[i] == 3)) && (gainDBPass[i] ==  false) ) {
		            	_stringLine = _stringLine + (i+1);  // channel numbers start at 1
		                _stringLine = _stringLine + " ";
		              }
		      }
		      if(!_stringLine.equals("")) sfFile.write(" Gain Test Outside Limits, Channels: " + _stringLine + Misc.EOL);
		      _stringLine = "";
		      for(int i=0; i<chanCount; i++) {
		              if( ((sensorArray[i] == 2) || (sensorArray[i] == 3)) && (phaseDBPass[i] ==  false) ) {
		                _stringLine = _stringLine + (i+1);  // channel numbers start at 1
		                _stringLine = _stringLine + " ";
		              }
		      }
		      if(!_stringLine.equals("")) sfFile.write(" Phase Test Outside Limits, Channels: " + _stringLine + Misc.EOL);

		      _stringLine4 = "";

		      double sensitivityDifference = 0.;
		            for(int i=0; i<chanCount; i++) {
		                _stringLine4 = "";

		            channelIndexDisplay = i + 1;
		        // delta is the percentage by which the first-pass gain at f=0 falls short of 1:
		        // gainFactor0 0.98 gives 2.0%, and 1.03 gives −3.0%.
		        sensitivityDifference=100.*(1.- gainFactor0[i]);
		                _stringLine = " Channel[" + channelIndexDisplay + "]" +
		                              " Sensitivity: Computed= " + fourDp.format(sensitivityComputed[i]) +
		                              " instType= " + fourDp.format(sensitivity[i]) +
		                              " delta= " + oneDp.format(sensitivityDifference) + "%";
		                sfFile.write(_stringLine + Misc.EOL);
		      }

		            // Column header: a scaled frequency, then one gain column per channel, then
		            // one phase column per channel.
		            _stringLine = " " + "F(100Hz)";
		        _stringLine2 = " ";
		            for(int i=0; i<chanCount; i++) {
		                channelIndexDisplay = i + 1;
		                _stringLine = _stringLine + " " + "GainDB"  + channelIndexDisplay;
		                _stringLine2 = _stringLine2 + "  " + "Phase" + channelIndexDisplay;
		            }
		        _stringLine = _stringLine + _stringLine2;

		        sfFile.write(_stringLine + Misc.EOL);

		      for(int ni=0; ni<tfPoints; ni++)
		        {
		            // Frequency is written divided by 100, so 50 Hz appears as 0.50000; the gain
		            // columns precede the phase columns.
		            _stringLine = " " + fiveDp.format(tfFreq[ni]/100.);
		          _stringLine2 = " ";
		            for(int i=0; i<chanCount; i++)
		            {
		                _stringLine = _stringLine + " " + fiveDp.format(gainDB[i][ni]);
		          _stringLine2 = _stringLine2 + " " + fiveDp.format(phaseDB[i][ni]);
		          }
		          _stringLine = _stringLine + _stringLine2;

		          sfFile.write(_stringLine + Misc.EOL);
		        }
		        // The debug table repeats the layout with the first-pass gainPSD and phasePSD
		        // curves.
		        if(debugYes && (EpiSensorYes)) {
		          _stringLine = " ************************************************************";
		          sfFile.write(_stringLine + Misc.EOL);
		          _stringLine = " *** The following information are for debug purpose only ***";
		          sfFile.write(_stringLine + Misc.EOL);
		          _stringLine = " ************************************************************";
		          sfFile.write(_stringLine + Misc.EOL);

		          _stringLine = " F(100Hz)";
		          _stringLine2 = " ";
		          _stringLine3 = " ";

		      for(int i=0; i<chanCount; i++) {
		                channelIndexDisplay = i + 1;
		                _stringLine += " GainD" + channelIndexDisplay;
		                _stringLine2 += " PhaseD" + channelIndexDisplay;
		      }
		      _stringLine = _stringLine + _stringLine2;

		      sfFile.write(_stringLine + Misc.EOL);

		          for(int ni=0; ni<tfPoints; ni++)
		            {
		                _stringLine = " " + fiveDp.format(tfFreq[ni]/100.);
		              _stringLine2 = " ";
		                for(int i=0; i<chanCount; i++)
		                {
		                    _stringLine += " " + fiveDp.format(gainPSD[i][ni]);
		              _stringLine2 += " " + fiveDp.format(phasePSD[i][ni]);
		                }
		                _stringLine += _stringLine2;

		                sfFile.write(_stringLine + Misc.EOL);
		            }
		        }
		      }
		      else {
		        _stringLine = instType + " " + serialNumber;
		        sfFile.write(_stringLine + Misc.EOL );
		        _stringLine = " " + "Computed Results:";
		        sfFile.write(_stringLine + Misc.EOL );
		        for(int ni=0; ni<chanCount; ni++)
		        {
		            channelIndexDisplay = ni + 1;
		            _stringLine =  " Channel[" + channelIndexDisplay + "]" +
		                                          ", Natural Frequency= " + twoDp.format(NF[ni]) +
		                                          ", Damping= " + twoDp.format(Damping[ni]);
		            sfFile.write(_stringLine + Misc.EOL);
		        }
		      }

		      sfFile.close();
		    }
		     catch(IOException e1) {
		      GUI.error("Unable to write output file: " + fstr + " - " + e1);
		    } // END catch(IOException e1)

		                // The debug dump goes to instType_serialNumber.asc in the working
		                // directory, after its own overwrite check; a refusal returns without
		                // writing it.
		                if(debugYes && EpiSensorYes) {
		                  // EPI
		                  String sfstr = instType + "_" + serialNumber + ".asc";
		                  File file1 = new File(sfstr);
		                  if(file1.isFile()) {
		                    if(!GUI.getYesNo(sfstr + " (To be used for debug purpose) exists on destination: Overwrite?", "Overwrite?") )
		                  return;
		                  }
		                  try {
			                      int     channelIndex = 0;
			                      BufferedWriter sfFile = new BufferedWriter(new FileWriter(sfstr));
			                      DataSet dataSet;
			                      dataSet = new DataSet(_valuesEPIPRN);
			                      dataSet.mean();
			                      dataSet.meanType(0);
			                      dataSet.removeMean();
			                      // Mean removal is repeated and written back into _valuesEPIPRN
			                      // and _valuesSRTAdj, so the shared arrays hold the result
			                      // afterwards.
			                      for (int i = 0; i < scanCountAdj; i++) _valuesEPIPRN[i] = dataSet.valueAt(i);
			                         for (channelIndex = 0; channelIndex < chanCount; channelIndex++) {
			                          dataSet = new DataSet(_valuesSRTAdj[channelIndex]);
			                          dataSet.mean();
			                          dataSet.meanType(0);
			                              dataSet.removeMean();
			                              for (int i = 0; i < scanCountAdj; i++) _valuesSRTAdj[channelIndex][i] = dataSet.valueAt(i);
			                         }

			                      String _stringLine = "";
			                     for(int i=0; i<scanCountAdj; i++)
			                         {
			                             // Each row is one sample: the reference value, then every
			                             // channel's scaled value, each divided by 1000.
			                             _stringLine = " " + (_valuesEPIPRN[i]/1000.) + " ";
			                             for (int j=0; j<chanCount; j++) {
			                                 _stringLine = _stringLine + (_valuesSRTAdj[j][i]/1000.);
			                                 _stringLine = _stringLine + " ";
			                             }

			                        sfFile.write(_stringLine + Misc.EOL);
			                     }
			            sfFile.close();
		                  } // end try
		                 catch(IOException e1) {
		                  GUI.error("Unable to write output file: " + sfstr + " - " + e1);
		                } // end catch(IOException e1)
		                } // end if EPI
	  }

	  /**
	   * Saves this recording's gain, phase and phase-error curves as a reference file. The default
	   * name is instType_serialNumber.ref in the working directory; answering No opens a chooser
	   * instead.
	   */
	  void saveTFReference_actionPerformed(ActionEvent e) {
		  
		    String refstr = instType + "_" + serialNumber + ".ref";
		    if(!GUI.getYesNo("Save as " + refstr + "?", "Yes/No?") ) {
		      JFileChooser fileChooser = new JFileChooser(".");
		      fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		      fileChooser.setDialogTitle("Save an Reference TF file");
		      fileChooser.setFileFilter(new ExtFileFilter(".ref"));
		      if(_defaultDir != null) fileChooser.setCurrentDirectory(new File(_defaultDir) );
		      int retval = fileChooser.showSaveDialog(this);
		      if (retval != JFileChooser.APPROVE_OPTION) {
		              GUI.error("** Can't open TF Reference File! **");
		                  return;
		            }
		      refstr = fileChooser.getSelectedFile().getPath();
		      _defaultDir= "" + fileChooser.getCurrentDirectory();
		      if(!refstr.toLowerCase().endsWith(".ref")) refstr += ".ref";
		    }
		    File file = new File(refstr);
		    if(file.isFile()) {
		      if(!GUI.getYesNo(refstr + " exists on destination: Overwrite?", "Overwrite?") )
		        return;
		    }
		    // Keys are Name.channel.point, e.g. Gain.2.15 for channel index 2 at point 15, plus
		    // NoChannel and TFPoints so a later load can check the shape. Deferred write collects
		    // every value before the single write at the end.
		    try  {
		      ConfigFile refFileConfig = new ConfigFile(refstr);
		      refFileConfig.setDeferredWrite(true);
		      refFileConfig.setValue("NoChannel", "" + chanCount);
		      refFileConfig.setValue("TFPoints", "" + tfPoints);

		                String keyStr = "";
		                for(int i=0; i<chanCount; i++) {
		                  for(int ni=0; ni<tfPoints; ni++) {
		                keyStr = "Gain" + "." + i + "." + ni;
		                    refFileConfig.setValue(keyStr, "" + gainDB[i][ni]);
		                keyStr = "Phase" + "." + i + "." + ni;
		                    refFileConfig.setValue(keyStr, "" + phaseDB[i][ni]);
		                keyStr = "PhaseErr" + "." + i + "." + ni;
		                    refFileConfig.setValue(keyStr, "" + phaseDBErr[i][ni]);
		                  }
		                }

		      refFileConfig.write();
		    } // END try
		    catch(IOException e1) {
		      GUI.error("Unable to save TF Reference File: " + refstr + " - " + e1);
		    } // END catch(IOException e1)
	  }

	  /**
	   * Reads a reference file into gainDBRef, phaseDBRef and phaseDBErrRef, which
	   * TFCompute_actionPerformed allocated at this recording's size. It only fills the arrays;
	   * viewTFReference_actionPerformed draws them.
	   */
	  void loadTFReference_actionPerformed(ActionEvent e)
	  {
		    String refstr = instType + "_" + serialNumber + ".ref";
		    if( !GUI.getYesNo("Load " + refstr + "?", "Yes/No?") ) {
		      JFileChooser fileChooser = new JFileChooser(".");
		      fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		      fileChooser.setDialogTitle("Load an Reference TF file");
		      fileChooser.setFileFilter(new ExtFileFilter(".ref"));
		      if(_defaultDir != null) fileChooser.setCurrentDirectory(new File(_defaultDir) );
		      int retval = fileChooser.showOpenDialog(this);
		      if (retval != JFileChooser.APPROVE_OPTION) {
		        GUI.error("** Can't open TF Reference File! **");
		        return;
		      }
		      refstr = fileChooser.getSelectedFile().getPath();
		      _defaultDir= "" + fileChooser.getCurrentDirectory();
		      if(!refstr.toLowerCase().endsWith(".ref")) refstr += ".ref";
		    }

		ConfigFile refFileConfig= new ConfigFile(refstr);
		    // A read failure returns without a message, leaving the earlier reference values in
		    // place.
		    try {  refFileConfig.read();  }
		    catch (IOException e1) {
		    	return;
		    	}

		// The ref arrays are sized from this recording's counts, so the reference must come from
		// a recording with the same channel count and TF length.
		if( (refFileConfig.getInt("NoChannel", 0) != chanCount) ||
		    (refFileConfig.getInt("TFPoints", 0) != tfPoints) ) {
		  GUI.error("** " + refstr + " does not match this recording's channels and TF points **");
		  return;
		}

		 String keyStr = "";
		 for (int i=0; i<chanCount; i++) {
		  for(int ni=0; ni<tfPoints; ni++) {

		    keyStr = "Gain" + "." + i + "." + ni;
		// A missing key reads as 0.
		gainDBRef[i][ni] = refFileConfig.getDouble(keyStr, 0);
		    keyStr = "Phase" + "." + i + "." + ni;
		phaseDBRef[i][ni] = refFileConfig.getDouble(keyStr, 0);
		    keyStr = "PhaseErr" + "." + i + "." + ni;
		phaseDBErrRef[i][ni] = refFileConfig.getDouble(keyStr, 0);
		              }
		          }
	  }

	  /**
	   * Draws the reference gain and phase-error curves dashed in slots 0 to chanCount−1, colored
	   * by each channel's current pass flags, then sets loadTFRef so displayCurrentChannel_TF
	   * keeps treating those slots as reference curves.
	   */
	  void viewTFReference_actionPerformed(ActionEvent e) {
		  
			 Color colorGain = colors[0];
			 Color colorPhase = colors[0];
			 DataSet _ref_DataSet = null;
			 double[] _freqData = new double[tfPoints];

			 for(int channelIndex=0; channelIndex<chanCount; channelIndex++) {
			            if(gainDBPass[channelIndex] ==  false) {
			              colorGain = colors[5]; // red
			            }
			            else {
			                colorGain = colors[0]; // blue
			            }
			            if(phaseDBPass[channelIndex] ==  false) {
			                colorPhase = colors[5]; // red
			                    }
			            else {
			                colorPhase = colors[0]; // blue
			                  }

			                        for(int tfpLoop=0; tfpLoop<tfPoints; tfpLoop++)   _freqData[tfpLoop] = gainDBRef[channelIndex][tfpLoop];
			                            _ref_DataSet = new DataSet(_freqData);
			                              TFGainArea1.setDataSet(channelIndex, _ref_DataSet);
			                                TFGainArea1.setAlternateDataSet(channelIndex, _ref_DataSet);
			                                TFGainArea1.setDataColor(channelIndex, colorGain);
			                                TFGainArea1.setLineDashing(channelIndex, 5);
			                        TFGainArea1.setLineThickness(channelIndex, 2);
			                              TFGainArea2.setDataSet(channelIndex, _ref_DataSet);
			                                TFGainArea2.setAlternateDataSet(channelIndex, _ref_DataSet);
			                                TFGainArea2.setDataColor(channelIndex, colorGain);
			                                TFGainArea2.setLineDashing(channelIndex, 5);
			                        TFGainArea2.setLineThickness(channelIndex, 2);

			                        for(int tfpLoop=0; tfpLoop<tfPoints; tfpLoop++)   _freqData[tfpLoop] = phaseDBErrRef[channelIndex][tfpLoop];
			                            _ref_DataSet = new DataSet(_freqData);
			                            TFPhaseArea1.setDataSet(channelIndex, _ref_DataSet);
			                            TFPhaseArea1.setAlternateDataSet(channelIndex, _ref_DataSet);
			                            TFPhaseArea1.setDataColor(channelIndex, colorPhase);
			                            TFPhaseArea1.setLineDashing(channelIndex, 5);
			                    TFPhaseArea1.setLineThickness(channelIndex, 2);
			    } // END for loop
			        // Key callbacks are reattached and focus moved to the first gain area, as in
			        // viewTF_actionPerformed.
			        TFGainArea1.requestFocus();
			        TFGainArea1.setKeyPressCallback(
			            new KeyPressCallback(TFGainArea1, this));
			        TFGainArea2.setKeyPressCallback(
			          new KeyPressCallback(TFGainArea2, this));
			        TFPhaseArea1.setKeyPressCallback(
			            new KeyPressCallback(TFPhaseArea1, this));
			            TFPhaseArea2.setKeyPressCallback(
			                 new KeyPressCallback(TFPhaseArea2, this));

			    jMenuViewTFRefRemove.setEnabled(true);
			        graphicPanel2.repaint();
			        loadTFRef = true;
			        viewTFRefRemove = false;
	  }

	  /**
	   * Prints the data plot when the data view is active, otherwise the four TF plots for EPI
	   * files with a legend made of the title and rlegend[1] to [3]. A cancelled print dialog
	   * gives a null job and nothing is printed; an FT file outside the data view prints nothing.
	   */
	  void filePrint_actionPerformed(ActionEvent e)
	  {
	    PrintJob pjob = getToolkit().getPrintJob(this, "SensorAnalyst Print Job", null);
	    if(pjob != null) {
	      if(dataView) {
	            graphicPanel1.printJobSetup(pjob);
	            graphicPanel1.printGraphic(DataArea);
	        graphicPanel1.printLegend(new Font("Dialog", Font.PLAIN, 10), Color.black, frameTitle);
	          graphicPanel1.printJobCompleted(pjob);
	      }
	      else if(EpiSensorYes){
	        graphicPanel2.printJobSetup(pjob);
	        graphicPanel2.printGraphic(TFGainArea1);
	        graphicPanel2.printGraphic(TFGainArea2);
	        graphicPanel2.printGraphic(TFPhaseArea1);
	        graphicPanel2.printGraphic(TFPhaseArea2);

	            String rlegend5 = "";
	            rlegend5 = frameTitle + "    " + rlegend[1] + ", " + rlegend[2] +  "  " + rlegend[3];

	            graphicPanel2.printLegend(new Font("Dialog", Font.PLAIN, 7), Color.black, rlegend5);
	        graphicPanel2.printJobCompleted(pjob);
	      }
	    }

	  } //END filePrint_actionPerformed( ActionEvent e )

	  /**
	   * When select is true the toolbar button is flipped here; either way the button's selected
	   * state becomes the grid setting, applied to every plot and stored under GRID.
	   */
	  void viewGrid_actionPerformed(boolean select, ActionEvent e) {
	    if(select)  viewGridButton.setSelected(!viewGridButton.isSelected());

	    gridMode = viewGridButton.isSelected();
	      _cfg.setValue("GRID", ""+gridMode);
	    DataArea.setGridMode(gridMode);
	        TFGainArea1.setGridMode(gridMode);
	        TFGainArea2.setGridMode(gridMode);
	        TFPhaseArea1.setGridMode(gridMode);
	        TFPhaseArea2.setGridMode(gridMode);

	        DataArea.repaint();
		    TFGainArea1.requestFocus();
		    TFGainArea1.setKeyPressCallback(
		        new KeyPressCallback(TFGainArea1, this));
		    TFGainArea2.setKeyPressCallback(
		      new KeyPressCallback(TFGainArea2, this));
		    TFPhaseArea1.setKeyPressCallback(
		        new KeyPressCallback(TFPhaseArea1, this));
		        TFPhaseArea2.setKeyPressCallback(
		             new KeyPressCallback(TFPhaseArea2, this));

		        graphicPanel2.repaint();
	  }

	  /**
	   * When select is true the button is flipped here; its state switches DataArea to mouse
	   * editing, and turning it off returns DataArea to zoom.
	   */
	  void viewDataCursor_actionPerformed(boolean select, ActionEvent e)  {
	    if(select)  viewDataCursorButton.setSelected(!viewDataCursorButton.isSelected());
	    mouseedit = viewDataCursorButton.isSelected();

	    if (mouseedit)      DataArea.setMouseEdit(true);
	    else                DataArea.setZoom(true);

	    DataArea.repaint();
	  }

	  /**
	   * When select is true the button is flipped here; its state sets DataArea's DAC display and
	   * the key callback is attached again.
	   */
	  void viewDataDac_actionPerformed(boolean select, ActionEvent e) {
	    if (select) viewDataDacButton.setSelected(!viewDataDacButton.isSelected());

	    dacMode = viewDataDacButton.isSelected();
	    DataArea.setDacMode(dacMode);
	        DataArea.requestFocus();
	        DataArea.setKeyPressCallback(
	        new KeyPressCallback(DataArea, this));

	    DataArea.repaint();
	  }

	  /**
	   * Switches CENTER between the raw data plot and the previous view: the TF grid for EPI
	   * files, the text panel otherwise. Entering the data view disables the reference actions and
	   * enables the cursor and DAC tools; leaving it reverses that.
	   */
	  void viewDataTF_actionPerformed(boolean select, ActionEvent e)
	  {
	    if (select) viewDataTFButton.setSelected(!viewDataTFButton.isSelected());

	    dataView = viewDataTFButton.isSelected();
	    if(dataView) {
	          if(EpiSensorYes) {
	            contentPane.remove(graphicPanel2);
	        jMenuFileSaveTFReference.setEnabled(false);
	            jMenuFileLoadTFReference.setEnabled(false);
	            fileSaveTFReferenceButton.setEnabled(false);
	            fileLoadTFReferenceButton.setEnabled(false);
	          }
	          else {
	            contentPane.remove(textPanel0);
	          }
	          contentPane.add(graphicPanel1,BorderLayout.CENTER);

	          jMenuFilePrint.setEnabled(true);
	          filePrintButton.setEnabled(true);
	                  jMenuViewDataCursor.setEnabled(true);
	                  jMenuViewDataDac.setEnabled(true);
	                  viewDataCursorButton.setEnabled(true);
	                  viewDataDacButton.setEnabled(true);
	          DataArea.setSps(sampleRate);

	          // Every channel shares one y range, the overall maximum and minimum of values, so
	          // stepping between channels keeps the same scale.
	          left = 0.;
	          right = scanCountAdj;
	          DataSet someDataSet = new DataSet(values[0]);
	          top = someDataSet.maxPeak();
	          bottom = someDataSet.minPeak();
	          for (int i = 1; i < chanCount; i++) {
	            someDataSet = new DataSet(values[i]);
	            if (top < someDataSet.maxPeak()) {
	              top = someDataSet.maxPeak();
	            }
	            if (bottom > someDataSet.minPeak()) {
	              bottom = someDataSet.minPeak();
	            }
	          }
	          DataArea.setLinearDataLimits(left, top, right, bottom);
	          DataArea.numberOfSeries(1);
	          DataArea.requestFocus();
	          DataArea.setKeyPressCallback(
	            new KeyPressCallback(DataArea, this));
	          displayCurrentChannel();
	          validate();
	     }
	     else {
	          contentPane.remove(graphicPanel1);
	          if(EpiSensorYes) {
	            contentPane.add(graphicPanel2,BorderLayout.CENTER);
	            jMenuFileLoadTFReference.setEnabled(true);
	                  jMenuFileSaveTFReference.setEnabled(true);
	                  fileSaveTFReferenceButton.setEnabled(true);
	                  fileLoadTFReferenceButton.setEnabled(true);
	          }
	          else {
	            contentPane.add(textPanel0,BorderLayout.CENTER);
	                  jMenuFilePrint.setEnabled(false);
	                  filePrintButton.setEnabled(false);
	          }
	                  jMenuViewDataCursor.setEnabled(false);
	                  jMenuViewDataDac.setEnabled(false);
	                  viewDataCursorButton.setEnabled(false);
	                  viewDataDacButton.setEnabled(false);
	          validate();
	                  if(EpiSensorYes) {
	            TFGainArea1.requestFocus();
	            TFGainArea1.setKeyPressCallback(
	                new KeyPressCallback(TFGainArea1, this));
	            TFGainArea2.setKeyPressCallback(
	              new KeyPressCallback(TFGainArea2, this));
	            TFPhaseArea1.setKeyPressCallback(
	                new KeyPressCallback(TFPhaseArea1, this));
	                TFPhaseArea2.setKeyPressCallback(
	                     new KeyPressCallback(TFPhaseArea2, this));

	            graphicPanel2.repaint();
	          }
	          else {
	            textPanel0.repaint();
	          }
	     }
	  }

	  /**
	   * Plots values[channelIndex] as DataArea's single series and labels it with instType and the
	   * one-based channel number.
	   */
	  void displayCurrentChannel() {
	    DataSet dataSet = null;
	    dataSet = new DataSet(values[channelIndex]);
	    DataArea.setDataSet(0, dataSet, false);
	    DataArea.setDataColor(0, colors[0]);

	    String[] extendedLegends = new String[2];
	    extendedLegends[0] = instType;
	    channelIndexDisplay = channelIndex + 1;
	    extendedLegends[1] = " Channel ... " + channelIndexDisplay;
	    DataArea.setExtendedRightLegend(extendedLegends);
	    DataArea.repaint();
	  }

	  /**
	   * Highlights channelIndex in the TF plots. Other channels' measured curves are dimmed to
	   * gray, or hidden and set to DBzero while a reference is shown; the current channel is drawn
	   * thick in red or blue by its pass flags, its fitted phase line green, and its reference
	   * slot black among gray ones. The status line gains a note naming the channel.
	   */
	  void displayCurrentChannel_TF() {
	         Color colorGain = colors[0]; // blue
	         Color colorPhase = colors[0]; // blue
	         Color selectColor = colors[1]; // white
	         Color colorLoop = colors[1];
	         Color backColor = colors[1]; // white

	         double[] _freqData = new double[tfPoints];
	     DataSet _freqDataSet =  new DataSet(_freqData);

	         if(gainDBPass[channelIndex] ==  false)    colorGain = colors[5]; // red
	         else                                      colorGain = colors[0];
	         if(phaseDBPass[channelIndex] ==  false)   colorPhase = colors[5];
	         else                                      colorPhase = colors[0];
	         if( (gainDBPass[channelIndex] == false) ||
	             (phaseDBPass[channelIndex] == false) )
	         {
	           statusBar.setForeground(colors[5]);
	         }

	       // With the reference removed, the reference slots are drawn white, the background
	       // color.
	       if(viewTFRefRemove) {
	             selectColor = colors[1];    // white
	         colorLoop = backColor;      // white
	       }
	       else {
	             selectColor = colors[3];    // black
	                 colorLoop = colors[6];
	       }

	                  // When a reference is loaded, every reference slot gets colorLoop and the
	                  // current one selectColor: gray and black normally, all white once removed.
	                  if(loadTFRef) {
	             for(int i=0; i<chanCount; i++) {
	                     TFGainArea1.setDataColor(i, colorLoop);
	                 TFGainArea2.setDataColor(i, colorLoop);
	                 TFPhaseArea1.setDataColor(i, colorLoop);
	             }
	             TFGainArea1.setDataColor(channelIndex, selectColor);
	             TFGainArea2.setDataColor(channelIndex, selectColor);
	             TFPhaseArea1.setDataColor(channelIndex, selectColor);
	                  }

	                  if(loadTFRef &&
	                     !viewTFRefRemove)       // remove ref and leave the others displayed
	                  {
	             for(int i=0; i<chanCount; i++) {
	                 TFGainArea1.setDataColor(i+chanCount, backColor);
	             TFGainArea2.setDataColor(i+chanCount, backColor);
	             TFPhaseArea1.setDataColor(i+chanCount, backColor);
	                 TFPhaseArea2.setDataColor(i+chanCount, backColor);
	                 TFGainArea1.setLineThickness(i+chanCount, 1);
	             TFGainArea2.setLineThickness(i+chanCount, 1);
	             TFPhaseArea1.setLineThickness(i+chanCount, 1);
	                 TFPhaseArea2.setLineThickness(i+chanCount, 1);

	        TFPhaseArea2.setDataColor(i, backColor);

	         for(int ni=0; ni<tfPoints; ni++)  _freqData[ni] = DBzero[i][ni];
	                 _freqDataSet =  new DataSet(_freqData);
	                 TFGainArea1.setAlternateDataSet(i+chanCount, _freqDataSet);
	                 TFGainArea2.setAlternateDataSet(i+chanCount, _freqDataSet);
	                 TFPhaseArea1.setAlternateDataSet(i+chanCount, _freqDataSet);
	                 TFPhaseArea2.setAlternateDataSet(i+chanCount, _freqDataSet);
	             }
	                  }
	                  else {
		             for(int i=0; i<chanCount; i++) {
		                     TFGainArea1.setDataColor(i+chanCount, colors[6]);
		                 TFGainArea2.setDataColor(i+chanCount, colors[6]);
		                 TFPhaseArea1.setDataColor(i+chanCount, colors[6]);
		                 TFPhaseArea2.setDataColor(i+chanCount, colors[6]);
		                 TFGainArea1.setLineThickness(i+chanCount, 1);
		             TFGainArea2.setLineThickness(i+chanCount, 1);
		             TFPhaseArea1.setLineThickness(i+chanCount, 1);
		                 TFPhaseArea2.setLineThickness(i+chanCount, 1);

		        TFPhaseArea2.setDataColor(i, backColor);
		             }
	                  }

	                 // The current channel's measured curves take its pass color at thickness 2,
	                 // or 3 on the phase plot, and its fitted phase line turns green at thickness
	                 // 3.
	                 TFGainArea1.setDataColor(channelIndex+chanCount, colorGain);
	                 TFGainArea2.setDataColor(channelIndex+chanCount, colorGain);
	                 TFPhaseArea1.setDataColor(channelIndex+chanCount, colorPhase);
	                 TFPhaseArea2.setDataColor(channelIndex+chanCount, colorPhase);
	                 TFPhaseArea2.setDataColor(channelIndex, colors[4]);
	             TFGainArea1.setLineThickness(channelIndex+chanCount, 2);
	             TFGainArea2.setLineThickness(channelIndex+chanCount, 2);
	             TFPhaseArea1.setLineThickness(channelIndex+chanCount, 2);
	                 TFPhaseArea2.setLineThickness(channelIndex+chanCount, 3);

	            TFPhaseArea2.setLineThickness(channelIndex, 3);

	        // The current channel's curves are loaded back into its alternate slots, replacing the
	        // DBzero placeholders set above.
	        for(int ni=0; ni<tfPoints; ni++)  _freqData[ni] = gainDB[channelIndex][ni];
	                  _freqDataSet =  new DataSet(_freqData);
	        TFGainArea1.setAlternateDataSet(channelIndex+chanCount, _freqDataSet);
	                          TFGainArea2.setAlternateDataSet(channelIndex+chanCount, _freqDataSet);

	                          for(int ni=0; ni<tfPoints; ni++)  _freqData[ni] = phaseDBErr[channelIndex][ni];
	                             _freqDataSet =  new DataSet(_freqData);
	                      TFPhaseArea1.setAlternateDataSet(channelIndex+chanCount, _freqDataSet);

	                      for(int ni=0; ni<tfPoints; ni++)  _freqData[ni] = phaseDB[channelIndex][ni];
	                             _freqDataSet =  new DataSet(_freqData);
	                      TFPhaseArea2.setAlternateDataSet(channelIndex+chanCount, _freqDataSet);

	              channelIndexDisplay = channelIndex + 1;
	              // Channels with code 0 or 1 are noted as not EPI; the others show their serial
	              // number.
	              if( (sensorArray[channelIndex] == 0) ||
	                  (sensorArray[channelIndex] == 1) ) {
	                    rlegend[3] = "                     " +
	                                               "[Channel " + channelIndexDisplay +
	                                               "  not EpiSensor]";
	                    statusBar.setText(" " + rlegend[0] + ", " +
	                                            rlegend[1] + ", " +
	                                            rlegend[2] + rlegend[3]);
	              }
	              else {
	                    rlegend[3] = "                     " +
	                                               "[Channel " + channelIndexDisplay +
	                                               " EpiSensor #" + scsn[channelIndex] + "]";
	                    statusBar.setText(" " + rlegend[0] + ", " +
	                                            rlegend[1] + ", " +
	                                            rlegend[2] + rlegend[3]);
	              }  // END sensor status

		              if(EpiSensorYes) viewMultiTF = true;
		              else             viewMultiTF = false;


	         graphicPanel2.repaint();

	  } // END displayCurrentChannel_TF()

	  /**
	   * Releases the event before the application exit hook and System.exit.
	   */
	  void fileExit_actionPerformed(ActionEvent e) {
	    if(evt != null) {
	          evt.cleanupBeforeExit();
	      evt = null;
	    }
	    SensorAnalyst.exitApp();
	    System.exit(0);
	  }

	  /**
	   * Opens the header dialog centred over the frame and modal, so show returns only after it
	   * closes.
	   */
	  void sensorHeaderButton_actionPerformed(ActionEvent e) {
	    SensorAnalystDlg dlg = new SensorAnalystDlg(this);

	    Dimension dlgSize = dlg.getPreferredSize();
	    Dimension frmSize = this.getSize();
	    Point loc = this.getLocation();
	    dlg.setLocation( (frmSize.width - dlgSize.width) / 2 + loc.x,
	                      (frmSize.height - dlgSize.height) / 2 + loc.y);
	    dlg.setModal(true);

	    dlg.show();
	  }

	  /**
	   * Steps one channel up, stopping at chanCount−1; the TF highlight is redrawn only for files
	   * with EPI channels.
	   */
	  void upButton_actionPerformed(ActionEvent e) {
	    if (channelIndex < chanCount - 1) {
	            channelIndex++;
	        displayCurrentChannel();
	        if(EpiSensorYes) {
	              displayCurrentChannel_TF();
	        }
	    }
	  }

	  /**
	   * Steps one channel down, stopping at 0; the TF highlight is redrawn only for files with EPI
	   * channels.
	   */
	  void downButton_actionPerformed(ActionEvent e) {
	    if (channelIndex > 0) {
	        channelIndex--;
	        displayCurrentChannel();
	        if(EpiSensorYes) {
	              displayCurrentChannel_TF();
	        }
	    }
	  }

	  /**
	   * Returns to the all-channel TF plot, clearing the per-channel note, and redraws the
	   * reference when one is loaded and not removed.
	   */
	  void allButton_actionPerformed(ActionEvent e)
	  {
	        viewDataTFButton.setSelected(false);
	        rlegend[3] = "";
	      viewTF_actionPerformed(e);

	      if(loadTFRef && !viewTFRefRemove) {
	              viewTFReference_actionPerformed(e);
	      }
	  }

	  //Overridden so we can exit when window is closed
	  protected void processWindowEvent(WindowEvent e)
	  {
	    // The base class handles the event first; on closing, the event is released and the
	    // process exits.
	    super.processWindowEvent(e);

	    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
	      if(evt != null) {
	            evt.cleanupBeforeExit();
	        evt = null;
	      }
	      SensorAnalyst.exitApp();
	      System.exit(0);
	    }
	  }

	  //Help | About aboutButton_actionPerformed
	  void about_actionPerformed(ActionEvent e)
	  {
	    // Builds the About text from VER, DATE and CRYEAR on three lines.
	    String _infoLine0 = "ACME Sensor Analyst - v" + VER;
	    String _infoLine1 = DATE;
	    String _infoLine2 = "Copyright (c) " + CRYEAR + " ACME Instruments, Inc.";
	    String _infoLine3 = _infoLine0 + "\n" + _infoLine1 + "\n" + _infoLine2;

	    GUI.info(_infoLine3);
	  }

	  void statusMsg(String message)
	  {
	    statusBar.setText(message);
	    }

	  void debuglog(String message, int debugLevel) {
	  }

	} //END public class SensorAnalystFrame extends JFrame
