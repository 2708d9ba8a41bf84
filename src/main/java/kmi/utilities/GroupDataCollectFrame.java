package kmi.utilities;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;

import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.GUI;
import kmi.guiutil.ScrollPaneScroller;
import kmi.tools.GMTCalendar;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SCPCom;
import kmi.tools.SimpleSocket;
import kmi.tools.SystemCall;

/**
 * Main window of the group data collection utility.
 */
public class GroupDataCollectFrame extends JFrame {

  JPanel contentPane;

  //----- GUI OBJECTS -----
  ImageIcon image0;
  ImageIcon image1;
  JTextArea textArea = new JTextArea();
  /**
   * Static so the nested worker threads can replace its contents. kScroller below is bound to this
   * pane.
   */
  public static JScrollPane jScrollPane1 = new JScrollPane();
  ScrollPaneScroller kScroller = new ScrollPaneScroller(jScrollPane1);
  JButton setupButton = new JButton();
  JButton aboutButton = new JButton();
  JToolBar toolBar = new JToolBar();
  BorderLayout borderLayout1 = new BorderLayout();
  BorderLayout borderLayout2 = new BorderLayout();
  JPanel lowerPanel = new JPanel();
  JPanel jPanel2 = new JPanel();
  JLabel statusBar = new JLabel();
  FlowLayout flowLayout1 = new FlowLayout(FlowLayout.LEFT);
  public static JButton _discoverButton = new JButton();
  public static JButton _unitConfigButton = new JButton();
  public static JButton _pcConfigButton = new JButton();
  public static JButton _rhStartButton = new JButton();
  public static JButton _triggerButton = new JButton();
  public static JButton _analyzeButton = new JButton();

  //----- STATIC OBJECTS -----
  static final String FTPUSER = "root";
  static final int FTPRETRIES = 2;
  static final int TELNETPORT = 23;
  /**
   * Console port on each unit, and on this PC through 127.0.0.1.
   */
  static final int RHCONSOLEPORT = 9900;
  public static Object _sync = new Object();

  //----- GLOBAL DATA -----
  String _baseDir = null;
  /**
   * This command is sent to the local console in STATE8. The trigger button replaces it with
   * "kbtri <seconds>\r", and the carriage return ends the command.
   */
  String _kbtriCommand = "kbtri\r";
  long _testStartTime = 0L;
  String _newFileName = null;
  public static final int DISPLAY_BUSY = -1;
  public static final int DISPLAY_IDLE = 0;
  public static final int DISPLAY_STATE1 = 1;
  public static final int DISPLAY_STATE2 = 2;
  public static final int DISPLAY_STATE3 = 3;
  public static final int DISPLAY_STATE4 = 4;
  public static final int DISPLAY_STATE5 = 5;
  public static final int DISPLAY_STATE6 = 6;
  public static final int DISPLAY_STATE7 = 7;
  public static final int DISPLAY_STATE8 = 8;
  public static final int DISPLAY_STATE9 = 9;
  public static final int DISPLAY_STATE10 = 10;
  /**
   * Flow: IDLE, then BUSY during discovery. STATE1 waits for the units and STATE2 allows unit
   * config, which runs in BUSY. STATE3 waits for units and GPS, and STATE4 allows PC config.
   * STATE5 allows the start. STATE6 waits for the local console to publish over 120 groups. STATE7
   * allows recording, STATE8 sends the command, STATE9 waits for the file, STATE10 allows
   * analysis, and analysis returns to STATE6. The field is static so the nested worker threads
   * read it directly.
   */
  public static int _displayState = DISPLAY_IDLE;
  String _version = "1.0";

  //----- TEST DATA - ATS -----
  Vector _digitizerTests = null;

  /**
   * Constructor - all goes in jbInit()
   */
  public GroupDataCollectFrame() {
    // Needed so processWindowEvent receives window events without a registered listener.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Component initialization.
   *
   * @throws java.lang.Exception
   */
  //Component initialization
  private void jbInit() throws Exception {

    //---------- setup our window ----------
    GUI.setIconFile("kmilogo.gif");
    GUI.setGUIObject( this );
    setIconImage(Toolkit.getDefaultToolkit().getImage(GroupDataCollectFrame.class.getResource("kmilogo.gif")));
    image0 = new ImageIcon(GroupDataCollectFrame.class.getResource("Wizard.gif"));
    image1 = new ImageIcon(GroupDataCollectFrame.class.getResource("help.gif"));
    contentPane = (JPanel) getContentPane();
    contentPane.setLayout(borderLayout1);
    this.setSize(new Dimension(600, 300));
    this.setTitle("Group Data Collect");
    textArea.setBorder(BorderFactory.createRaisedBevelBorder());
    textArea.setText("");

    //---------- set up the SETUP button ----------
    setupButton.setIcon(image0);
    setupButton.addActionListener(new GroupDataCollectFrame_setupButton_actionAdapter(this));
    setupButton.setToolTipText("Setup Group Data Collect");

    //---------- set up the ABOUT button ----------
    aboutButton.setIcon(image1);
    aboutButton.addActionListener(new GroupDataCollectFrame_aboutButton_actionAdapter(this));
    aboutButton.setToolTipText("Help");

    //---------- set up the stages ----------
    _discoverButton.addActionListener(new GroupDataCollectFrame_discoverButton_actionAdapter(this));
    _discoverButton.setText("Discover");
    _discoverButton.setToolTipText("Discover test units on the test LANs");
    _unitConfigButton.addActionListener(new GroupDataCollectFrame_unitConfigButton_actionAdapter(this));
    _unitConfigButton.setText("Unit Config");
    _unitConfigButton.setToolTipText("Configure units for testing");
    _pcConfigButton.addActionListener(new GroupDataCollectFrame_pcConfigButton_actionAdapter(this));
    _pcConfigButton.setText("PC Config");
    _pcConfigButton.setToolTipText("Configure the PC to collect data");
    _rhStartButton.addActionListener(new GroupDataCollectFrame_rhStartButton_actionAdapter(this));
    _rhStartButton.setText("Rockhound Start");
    _rhStartButton.setToolTipText("Start Rockhound to begin collecting data");
    _triggerButton.addActionListener(new GroupDataCollectFrame_triggerButton_actionAdapter(this));
    _triggerButton.setText("Record Data");
    _triggerButton.setToolTipText("Record some data for analysis");
    _analyzeButton.addActionListener(new GroupDataCollectFrame_analyzeButton_actionAdapter(this));
    _analyzeButton.setText("Analyze");
    _analyzeButton.setToolTipText("Analyze last event");

    //---------- now the status bar ----------
    statusBar.setBackground(Color.black);
    statusBar.setForeground(Color.red);
    statusBar.setText("Ready");

    //---------- add the GUI components -----------
    contentPane.add(toolBar, BorderLayout.NORTH);
    toolBar.add(setupButton);
    toolBar.add(aboutButton);
    contentPane.add(jScrollPane1, BorderLayout.CENTER);
    contentPane.add(lowerPanel, BorderLayout.SOUTH);
    lowerPanel.setLayout(borderLayout2);
    jPanel2.setLayout(flowLayout1);
    jPanel2.add(_discoverButton);
    jPanel2.add(_unitConfigButton);
    jPanel2.add(_pcConfigButton);
    jPanel2.add(_rhStartButton);
    jPanel2.add(_triggerButton);
    jPanel2.add(_analyzeButton);
    jPanel2.add(statusBar);
    lowerPanel.add(jPanel2, BorderLayout.SOUTH);

    //---------- global values ----------
    _baseDir = System.getProperty("user.dir");
    // Setup values are loaded before the display worker or any step reads them.
    GroupDataCollectSetupDlg.readParams();

    //---------- set up the GUI ----------
    setDisplayState(DISPLAY_IDLE);

    //----- start the display update worker -----
    DisplayWorker worker = new DisplayWorker(this, this);
    worker.start();
  }

  //----------------------------------------------------------------------
  // setDisplayState
  //   state - next state
  // - this function only records the state and enables the buttons that
  // 	may be clicked in it
  // - if DISPLAY_BUSY, just disable all buttons
  // - otherwise, set the button states appropriately
  //----------------------------------------------------------------------
  void setDisplayState(int state) {

    //----- set it -----
    _displayState = state;

    //----- DISCOVER -----
    switch (_displayState) {
      // Discover stays enabled in every state except BUSY (and any value outside 0..10), so
      // discovery can restart at any stage.
      case DISPLAY_IDLE:
      case DISPLAY_STATE1:
      case DISPLAY_STATE2:
      case DISPLAY_STATE3:
      case DISPLAY_STATE4:
      case DISPLAY_STATE5:
      case DISPLAY_STATE6:
      case DISPLAY_STATE7:
      case DISPLAY_STATE8:
      case DISPLAY_STATE9:
      case DISPLAY_STATE10:
        _discoverButton.setEnabled(true);
        break;

      default:
        _discoverButton.setEnabled(false);
        break;
    }

    //----- UNIT CONFIG BUTTON -----
    if (_displayState == DISPLAY_STATE2) {
      // Each step button is enabled in exactly one state: Unit Config in STATE2, PC Config in
      // STATE4, start in STATE5, Record in STATE7, Analyze in STATE10.
      _unitConfigButton.setEnabled(true);

    } else {
      _unitConfigButton.setEnabled(false);
    }

    //----- PC CONFIG BUTTON -----
    if (_displayState == DISPLAY_STATE4) {
      _pcConfigButton.setEnabled(true);

    } else {
      _pcConfigButton.setEnabled(false);
    }

    //----- RHSTART BUTTON -----
    if (_displayState == DISPLAY_STATE5) {
      _rhStartButton.setEnabled(true);

    } else {
      _rhStartButton.setEnabled(false);
    }

    //----- TRIGGER BUTTON -----
    if (_displayState == DISPLAY_STATE7) {
      _triggerButton.setEnabled(true);

    } else {
      _triggerButton.setEnabled(false);
    }

    //----- ANALYZE BUTTON -----
    if (_displayState == DISPLAY_STATE10) {
      _analyzeButton.setEnabled(true);

    } else {
      _analyzeButton.setEnabled(false);
    }
  }

  //----------------------------------------------------------------------
  // fileExit_actionPerformed - quit the program!
  //----------------------------------------------------------------------
  public void fileExit_actionPerformed(ActionEvent e) {

    //----- good-bye Charlie! -----
    System.exit(0);
  }

  //----------------------------------------------------------------------
  // processWindowEvent - handle all the standard window events
  //----------------------------------------------------------------------
  //Overridden so we can exit when window is closed
  protected void processWindowEvent(WindowEvent e) {
    // The superclass runs first, so registered window listeners still see the event before the
    // exit.
    super.processWindowEvent(e);

    //----- shut down if a close event -----
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      System.exit(0);
    }
  }

  //----------------------------------------------------------------------
  // discoverButton_actionPerformed
  //----------------------------------------------------------------------
  void discoverButton_actionPerformed(ActionEvent e) {

    //----- set up the worker -----
    DiscoveryWorker worker = new DiscoveryWorker(this, this);
    worker.start();
  }

  //----------------------------------------------------------------------
  // unitConfigButton_actionPerformed - send the selected jarfile to all
  // found digitizers and validate it
  //----------------------------------------------------------------------
  void unitConfigButton_actionPerformed(ActionEvent e) {

    //---------- set up a chooser ----------
    JFileChooser chooser = new JFileChooser(GroupDataCollectSetupDlg.getFilePath());
    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    chooser.setDialogTitle("Choose unit configuration file");
    chooser.setFileFilter(new ExtFileFilter(".jar"));

    //----- open the dialog -----
    int status = chooser.showSaveDialog(this);

    //----- file selection made? -----
    if (status != JFileChooser.APPROVE_OPTION) {
      statusMsg("File Selection was aborted");
      return;
    }

    //----- get the results -----
    GroupDataCollectSetupDlg.setFilePath(chooser.getCurrentDirectory().getPath());
    String filename = chooser.getSelectedFile().getPath();
    // A typed name without an extension still gets ".jar" added.
    if (!filename.endsWith(".jar")) {
      filename += ".jar";
    }

    //----- set up the worker thread -----
    UnitConfigWorker worker = new UnitConfigWorker(this, this, filename);
    worker.start();
    // run() also sets BUSY, so the buttons stay disabled while files are sent.
    setDisplayState(DISPLAY_BUSY);
  }

  //----------------------------------------------------------------------
  // pcConfigButton_actionPerformed - set up config files based on the N
  // digitizers we found during discovery
  //----------------------------------------------------------------------
  void pcConfigButton_actionPerformed(ActionEvent e) {

    //----- directories -----
    String IN_DIR = GroupDataCollectSetupDlg.smartsRoot() + Misc.FILESEP + "gdcmconfig" + Misc.FILESEP;
    // Templates in gdcmconfig describe digitizer 1 only, and channel 1 for per-channel entries.
    // Each is expanded to all found digitizers and selected channels, then written under the same
    // name in config, replacing the old file.
    String OUT_DIR = GroupDataCollectSetupDlg.smartsRoot() + Misc.FILESEP + "config" + Misc.FILESEP;

    //----- make sure they're not running rockhound -----
    if (GUI.getYesNo("Is Rockhound already running?", "Rockhound pre-check")) {
      // Answering yes aborts before any config file is rewritten.
      GUI.error("Then stop it before configuring the PC!");
      return;
    }

    //----------------------------------------------------------------------
    // first, set up debug.cfg
    //----------------------------------------------------------------------
    int dCnt = GDCTestUnit.count();
    String selChnls = GroupDataCollectSetupDlg.getSelectedChannels();
    // The selection is split on commas and spaces, so "Z, N,E" gives three channels. An empty
    // selection gives none, which drops all per-channel entries and sets NChannels to 0.
    StringTokenizer ccst = new StringTokenizer(selChnls, ", ");
    String[] selCharray = new String[ccst.countTokens()];
    for (int i = 0; i < selCharray.length; i++) {
      selCharray[i] = ccst.nextToken();
    }

    //----- open the XA file -----
    String strXA = IN_DIR + "debug.cfg";
    String strNew = OUT_DIR + "debug.cfg";
    if (new File(strXA).exists()) {
      try {
        BufferedReader bis = new BufferedReader(new FileReader(strXA));
        BufferedWriter bos = new BufferedWriter(new FileWriter(strNew));

        String strLine;
        while ((strLine = bis.readLine()) != null) {
          //---------- only deal with digitizer lines ----------
          if (strLine.startsWith("_dig1")) {
            StringTokenizer st = new StringTokenizer(strLine, "=");
            if (st.countTokens() == 2) {
              String key = st.nextToken();
              String val = st.nextToken();
              // Only _dig1_1_ entries act as templates. Other _dig1 lines are dropped, as are
              // lines with an empty value or a second '='. With 2 units and 3 channels,
              // "_dig1_1_Gain=4" becomes six lines, _dig1_1_Gain=4 through _dig2_3_Gain=4.
              if (key.startsWith("_dig1_1_")) {
                StringTokenizer st2 = new StringTokenizer(key, "_");
                st2.nextToken();
                st2.nextToken();
                // The property is the third "_" token: "_dig1_1_Gain" gives dig1, 1, Gain.
                String propName = st2.nextToken();
                // The front end exists once per digitizer, so it is written for channel 1 only.
                if (propName.equals("RBFrontEnd")) {
                  for (int i = 0; i < dCnt; i++) {
                    bos.write("_dig" + (i + 1) + "_1_" + propName + "=" + val);
                    bos.newLine();
                  }
                } else {
                  for (int i = 0; i < dCnt; i++) {
                    for (int j = 0; j < selCharray.length; j++) {
                      bos.write("_dig" + (i + 1) + "_" + (j + 1) + "_" + propName + "=" + val);
                      bos.newLine();
                    }
                  }
                }
              }
            }
          } else {
            bos.write(strLine);
            bos.newLine();
          }
        }

        //----- close 'em up -----
        bis.close();
        bos.close();

      } catch (IOException ioe) {
      }
    }

    //----------------------------------------------------------------------
    // next, hardware.cfg
    //----------------------------------------------------------------------
    String hwIN = IN_DIR + "hardware.cfg";
    String hwOUT = OUT_DIR + "hardware.cfg";
    if (new File(hwIN).exists()) {
      try {
        BufferedReader bis = new BufferedReader(new FileReader(hwIN));
        BufferedWriter bos = new BufferedWriter(new FileWriter(hwOUT));

        String strLine;
        while ((strLine = bis.readLine()) != null) {
          //---------- digitizers all start with "dig1." ----------
          if (strLine.startsWith("dig1.")) {
            // Keys take two forms: "dig1.Prop" per digitizer and "dig1.ch1.Prop" per channel.
            // Other shapes, and dig1.chN where N is not 1, are dropped.
            StringTokenizer st = new StringTokenizer(strLine, "=");
            if (st.countTokens() == 2) {
              String key = st.nextToken();
              String val = st.nextToken();
              StringTokenizer st2 = new StringTokenizer(key, ".");
              if (st2.countTokens() == 2) {
                st2.nextToken();
                String propName = st2.nextToken();
                if (propName.equals("Name")) {
                  for (int i = 0; i < dCnt; i++) {
                    // The name is forced to dig<n>, whatever the template says.
                    bos.write("dig" + (i + 1) + "." + propName + "=dig" + (i + 1));
                    bos.newLine();
                  }
                } else if (propName.equals("RBServer")) {
                  for (int i = 0; i < dCnt; i++) {
                    // Each digitizer's RBServer is the address its unit was found at.
                    bos.write("dig" + (i + 1) + "." + propName + "=" + GDCTestUnit.getEth1(i));
                    bos.newLine();
                  }
                } else {
                  for (int i = 0; i < dCnt; i++) {
                    bos.write("dig" + (i + 1) + "." + propName + "=" + val);
                    bos.newLine();
                  }
                }

              } else if (st2.countTokens() == 3) {
                if (key.startsWith("dig1.ch1.")) {
                  StringTokenizer st5 = new StringTokenizer(key, ".");
                  st5.nextToken(); // discard <digName>
                  st5.nextToken(); // discard <ch1>
                  String propName = st5.nextToken();
                  if (propName.equals("Id")) {
                    for (int i = 0; i < dCnt; i++) {
                      for (int j = 0; j < selCharray.length; j++) {
                        // Channel ids follow the selection order, so ch1 is the first selected
                        // channel.
                        bos.write("dig" + (i + 1) + ".ch" + (j + 1) + "." + propName + "=" + selCharray[j]);
                        bos.newLine();
                      }
                    }
                  } else if (propName.equals("Source")) {
                    // A three-part value keeps its first two parts and takes the channel id as the
                    // third. "AA_BB_Z" with channels Z and N gives AA_BB_Z and AA_BB_N. Any other
                    // shape falls back to KM_KMI_<channel>.
                    StringTokenizer masst = new StringTokenizer(val, "_");
                    String ma1 = "KM";
                    String ma2 = "KMI";
                    if (masst.countTokens() == 3) {
                      ma1 = masst.nextToken();
                      ma2 = masst.nextToken();
                    }
                    for (int i = 0; i < dCnt; i++) {
                      for (int j = 0; j < selCharray.length; j++) {
                        bos.write("dig" + (i + 1) + ".ch" + (j + 1) + "." + propName + "=" + ma1 + "_" + ma2 + "_" + selCharray[j]);
                        bos.newLine();
                      }
                    }
                  } else {
                    for (int i = 0; i < dCnt; i++) {
                      for (int j = 0; j < selCharray.length; j++) {
                        bos.write("dig" + (i + 1) + ".ch" + (j + 1) + "." + propName + "=" + val);
                        bos.newLine();
                      }
                    }
                  }
                }
              }
            }
          } else {
            // Outside the digitizer block, a line is rewritten only when it is a single key=value.
            // Everything else is copied as is.
            StringTokenizer st3 = new StringTokenizer(strLine, "=");
            if (st3.countTokens() == 2) {
              String key = st3.nextToken();
              String val = st3.nextToken();
              if (key.equals("NChannels")) {
                // The total channel count: 2 units with 3 channels gives NChannels=6.
                val = "" + (dCnt * selCharray.length);
              }
              bos.write(key + "=" + val);
              bos.newLine();
            } else {
              bos.write(strLine);
              bos.newLine();
            }
          }
        }

        //----- close 'em up -----
        bos.newLine();
        // Two blank lines close the file.
        bos.newLine();
        bis.close();
        bos.close();

      } catch (IOException ioe) {
      }
    }

    //----------------------------------------------------------------------
    // next, smarts.cfg (just gets copied!)
    //----------------------------------------------------------------------
    String smIN = IN_DIR + "smarts.cfg";
    String smOUT = OUT_DIR + "smarts.cfg";
    if (new File(smIN).exists()) {
      try {
        BufferedReader bis = new BufferedReader(new FileReader(smIN));
        BufferedWriter bos = new BufferedWriter(new FileWriter(smOUT));

        String strLine;
        while ((strLine = bis.readLine()) != null) {
          bos.write(strLine);
          bos.newLine();
        }

        //----- close 'em up -----
        bis.close();
        bos.close();

      } catch (IOException ioe) {
      }
    }

    //----------------------------------------------------------------------
    // next, layout.cfg
    //----------------------------------------------------------------------
    String lyIN = IN_DIR + "layout.cfg";
    String lyOUT = OUT_DIR + "layout.cfg";
    if (new File(lyIN).exists()) {
      try {
        String layoutType = "";
        String layoutName = "";
        String layoutSubscribesTo = "";
        BufferedReader bis = new BufferedReader(new FileReader(lyIN));
        BufferedWriter bos = new BufferedWriter(new FileWriter(lyOUT));

        String strLine;
        // Each entry must give Type= and Name= before SubscribesTo=. An entry is written only when
        // its SubscribesTo line is read, using the last Type and Name seen. The Type and Name
        // lines themselves are not copied.
        while ((strLine = bis.readLine()) != null) {
          //---------- type ----------
          if (strLine.startsWith("Type=")) {
            StringTokenizer st = new StringTokenizer(strLine, "=");
            if (st.countTokens() == 2) {
              st.nextToken();
              layoutType = st.nextToken();
            }

            //---------- name ----------
          } else if (strLine.startsWith("Name=")) {
            StringTokenizer st = new StringTokenizer(strLine, "=");
            if (st.countTokens() == 2) {
              st.nextToken();
              layoutName = st.nextToken();
            }

            //---------- subscribes to ----------
          } else if (strLine.startsWith("SubscribesTo=")) {
            StringTokenizer st = new StringTokenizer(strLine, "=");
            if (st.countTokens() == 2) {
              st.nextToken(); // toss the key
              layoutSubscribesTo = st.nextToken();
              StringTokenizer sst = new StringTokenizer(layoutSubscribesTo);
              String[] subList = new String[sst.countTokens()];
              for (int i = 0; i < subList.length; i++) {
                subList[i] = sst.nextToken();
              }

              //---------- name starts with _dig1_? ----------
              if (layoutName.startsWith("_dig1_")) {
                // Names that start with _dig1_ but not _dig1_1_, or that do not split into exactly
                // three parts, drop the whole entry.
                if (layoutName.startsWith("_dig1_1_")) {
                  StringTokenizer st2 = new StringTokenizer(layoutName, "_");
                  if (st2.countTokens() == 3) {
                    st2.nextToken();
                    st2.nextToken();
                    String chName = st2.nextToken();
                    // Front-end entries keep their SubscribesTo unchanged.
                    if (chName.equals("RBFrontEnd")) {
                      for (int i = 0; i < dCnt; i++) {
                        bos.write("Type=" + layoutType);
                        bos.newLine();
                        bos.write("Name=_dig" + (i + 1) + "_1_" + chName);
                        bos.newLine();
                        bos.write("SubscribesTo=" + layoutSubscribesTo);
                        bos.newLine();
                        bos.newLine(); // blank line between entries
                      }
                    } else {
                      // A single subscription _dig1_1_A_B splits into dig1, 1, A, B and is
                      // redirected to the same digitizer and channel. For dig2 channel 3 it
                      // becomes _dig2_3_A_B. Anything else, including a list of several
                      // subscriptions, is copied unchanged.
                      StringTokenizer st3 = new StringTokenizer(layoutSubscribesTo, "_");
                      if (st3.countTokens() == 4) {
                        st3.nextToken();
                        st3.nextToken();
                        String sub1 = st3.nextToken();
                        String sub2 = st3.nextToken();
                        for (int i = 0; i < dCnt; i++) {
                          for (int j = 0; j < selCharray.length; j++) {
                            bos.write("Type=" + layoutType);
                            bos.newLine();
                            bos.write("Name=_dig" + (i + 1) + "_" + (j + 1) + "_" + chName);
                            bos.newLine();
                            bos.write("SubscribesTo=_dig" + (i + 1) + "_" + (j + 1) + "_" + sub1 + "_" + sub2);
                            bos.newLine();
                            bos.newLine(); // blank line between entries
                          }
                        }
                      } else {
                        for (int i = 0; i < dCnt; i++) {
                          for (int j = 0; j < selCharray.length; j++) {
                            bos.write("Type=" + layoutType);
                            bos.newLine();
                            bos.write("Name=_dig" + (i + 1) + "_" + (j + 1) + "_" + chName);
                            bos.newLine();
                            bos.write("SubscribesTo=" + layoutSubscribesTo);
                            bos.newLine();
                            bos.newLine(); // blank line between entries
                          }
                        }
                      }
                    }
                  }
                }
              } else {
                bos.write("Type=" + layoutType);
                bos.newLine();
                bos.write("Name=" + layoutName);
                bos.newLine();
                // For other entries the subscription list is rebuilt. Each _dig1_1_A_B is fanned
                // out to every digitizer (channel 1 only for the front end) or to every digitizer
                // and channel. Other _dig1_ names are dropped and the rest are kept. With 2 units
                // and 2 channels, "_dig1_1_Filt_Out Mix" becomes "_dig1_1_Filt_Out
                // _dig1_2_Filt_Out _dig2_1_Filt_Out _dig2_2_Filt_Out Mix".
                layoutSubscribesTo = "";
                for (int j = 0; j < subList.length; j++) {
                  if (subList[j].startsWith("_dig1_")) {
                    if (subList[j].startsWith("_dig1_1_")) {
                      StringTokenizer st2 = new StringTokenizer(subList[j], "_");
                      // Exactly four "_" tokens are needed: "_dig1_1_Filt_Out" gives dig1, 1,
                      // Filt, Out.
                      if (st2.countTokens() == 4) {
                        st2.nextToken(); // toss _
                        st2.nextToken(); // toss dig1
                        String aa = st2.nextToken();
                        String bb = st2.nextToken();
                        if (aa.equals("RBFrontEnd")) {
                          for (int i = 0; i < dCnt; i++) {
                            if (layoutSubscribesTo.length() > 0) {
                              layoutSubscribesTo += " ";
                            }
                            layoutSubscribesTo += ("_dig" + (i + 1) + "_1_RBFrontEnd" + "_" + bb);
                          }
                        } else {
                          for (int i = 0; i < dCnt; i++) {
                            for (int k = 0; k < selCharray.length; k++) {
                              if (layoutSubscribesTo.length() > 0) {
                                layoutSubscribesTo += " ";
                              }
                              layoutSubscribesTo += ("_dig" + (i + 1) + "_" + (k + 1) + "_" + aa + "_" + bb);
                            }
                          }
                        }
                      }
                    }
                  } else {
                    if (layoutSubscribesTo.length() > 0) {
                      layoutSubscribesTo += " ";
                    }
                    layoutSubscribesTo += (subList[j]);
                  }
                }
                bos.write("SubscribesTo=" + layoutSubscribesTo);
                bos.newLine();
              }
            }

          } else {
            // Blank separator lines and any other lines are copied verbatim.
            bos.write(strLine);
            bos.newLine();
          }
        }

        //----- close 'em up -----
        bos.newLine();
        bos.newLine();
        bis.close();
        bos.close();

      } catch (IOException ioe) {
      }
    }

    //----------------------------------------------------------------------
    // finally, the modules
    //----------------------------------------------------------------------
    IN_DIR += ("modules" + Misc.FILESEP);
    OUT_DIR += ("modules" + Misc.FILESEP);
    new File(OUT_DIR).mkdirs(); // just in case
    // The template modules directory must exist, because listFiles gives null for a missing
    // directory.
    File[] dir = (new File(IN_DIR)).listFiles();
    for (int i = 0; i < dir.length; i++) {

      //---------- get the name ----------
      String fn = dir[i].getName();

      //---------- parse it ----------
      if (fn.startsWith("_dig1_")) {
        if (fn.startsWith("_dig1_1_")) {
          // Dots split too, so "_dig1_1_Filt.cfg" gives dig1, 1, Filt, cfg. Names with more parts
          // are skipped.
          StringTokenizer st2 = new StringTokenizer(fn, "_.");
          if (st2.countTokens() == 4) {
            st2.nextToken();
            st2.nextToken();
            String aa = st2.nextToken();
            if (aa.equals("RBFrontEnd")) {
              // Front-end modules get one file per digitizer; for example, _dig2_1_RBFrontEnd.cfg
              // gets DigitizerId=dig2.
              for (int i2 = 0; i2 < dCnt; i2++) {
                try {
                  BufferedReader bis = new BufferedReader(new FileReader(IN_DIR + fn));
                  BufferedWriter bos = new BufferedWriter(new FileWriter(OUT_DIR + "_dig" + (i2 + 1) + "_1_" + aa + ".cfg"));
                  String strLine;
                  while ((strLine = bis.readLine()) != null) {
                    //---------- here's where we actually muck with it ----------
                    if (strLine.startsWith("NDigitizerChannels")) {
                      strLine = "NDigitizerChannels=" + selCharray.length;

                    } else if (strLine.startsWith("DigitizerId")) {
                      strLine = "DigitizerId=dig" + (i2 + 1);
                    }

                    //---------- transfer to output file ----------
                    bos.write(strLine);
                    bos.newLine();
                  }

                  //---------- close 'em up ----------
                  bis.close();
                  bos.close();

                } catch (IOException ioe) {
                }
              }

            } else {
              // One file per digitizer and channel, with the template reread for each copy.
              // _dig2_3_Filt.cfg gets DigitizerId=dig2 and ChannelNumber=3.
              for (int i2 = 0; i2 < dCnt; i2++) {
                for (int j = 0; j < selCharray.length; j++) {
                  try {
                    BufferedReader bis = new BufferedReader(new FileReader(IN_DIR + fn));
                    BufferedWriter bos = new BufferedWriter(new FileWriter(OUT_DIR + "_dig" + (i2 + 1) + "_" + (j + 1) + "_" + aa + ".cfg"));
                    String strLine;
                    while ((strLine = bis.readLine()) != null) {
                      //---------- here's where we actually muck with it ----------
                      if (strLine.startsWith("NDigitizerChannels")) {
                        strLine = "NDigitizerChannels=" + selCharray.length;

                      } else if (strLine.startsWith("DigitizerId")) {
                        strLine = "DigitizerId=dig" + (i2 + 1);

                      } else if (strLine.startsWith("ChannelNumber")) {
                        strLine = "ChannelNumber=" + (j + 1);
                      }

                      //---------- transfer to output file ----------
                      bos.write(strLine);
                      bos.newLine();
                    }

                    //---------- close 'em up ----------
                    bis.close();
                    bos.close();

                  } catch (IOException ioe) {
                  }
                }
              }
            }
          }
        }
      } else {
        // Modules not named _dig1_ are copied unchanged.
        try {
          BufferedReader bis = new BufferedReader(new FileReader(IN_DIR + fn));
          BufferedWriter bos = new BufferedWriter(new FileWriter(OUT_DIR + fn));
          String strLine;
          while ((strLine = bis.readLine()) != null) {
            bos.write(strLine);
            bos.newLine();
          }

          //---------- close 'em up ----------
          bis.close();
          bos.close();

        } catch (IOException ioe) {
        }
      }
    }

    //----- now we should be ready to try to start RH -----
    setDisplayState(DISPLAY_STATE5);
    // The IOExceptions above are caught and ignored, so the state advances whichever files were
    // actually written.
    statusMsg("Ready to start Rockhound");
  }

  //----------------------------------------------------------------------
  // rhStartButton_actionPerformed - do whatever magic is needed to start
  // Rockhound on this PC
  //----------------------------------------------------------------------
  void rhStartButton_actionPerformed(ActionEvent e) {
	  try {
		  String fn = System.getProperty("user.home") + File.separatorChar + "rclaunch.bat";
		  File validateFile = new File(fn);
		  // The launcher is removed and rewritten every time. It changes to the root directory and
		  // runs winrun.bat from there.
		  if (validateFile.exists()) {
			  validateFile.delete();
		  }
		  
		  BufferedWriter bos = new BufferedWriter(new FileWriter(fn));
		  bos.write("@echo off"); bos.newLine();
		  bos.write("cd " + GroupDataCollectSetupDlg.smartsRoot() + Misc.FILESEP); bos.newLine();
		  bos.write("." + Misc.FILESEP + "winrun.bat"); bos.newLine();
		  bos.close(); 
		  validateFile.setExecutable(true);
		  
		  SystemCall.run(fn, false);
		  setDisplayState( DISPLAY_STATE6);
		  statusMsg("Waiting for Rockhound to be ready...");
		  
	  } catch (Exception rce) {
		  String msg = "Whoops: " + rce.toString();
		  GUI.error(msg);
	  }
  }

  //----------------------------------------------------------------------
  // triggerButton_actionPerformed
  // - prepare a "kbtri <record time>" command for Rockhound and let the
  // display worker send it and wait for the recording
  //----------------------------------------------------------------------
  void triggerButton_actionPerformed(ActionEvent e) {
    int rTime = GroupDataCollectSetupDlg.getRecordTime();
    String msg = "Time in Seconds";
    String title = "Record Time";
    String ans = GUI.getString(msg, title, "" + rTime);

    //----- response? -----
    if (ans != null) {
      // Cancel returns null and leaves the state unchanged. An empty answer keeps the configured
      // time.
      if (ans.length() > 0) {
        rTime = Misc.atoi(ans);
      }
      // An answer of 30 gives "kbtri 30\r". The display worker sends it on its next pass in
      // STATE8.
      _kbtriCommand = "kbtri " + rTime + "\r";
      setDisplayState(DISPLAY_STATE8);
      statusMsg("Commanding recording...");
    }
  }

  //----------------------------------------------------------------------
  // analyzeButton_actionPerformed
  //----------------------------------------------------------------------
  void analyzeButton_actionPerformed(ActionEvent e) {
	  try {
		  // The path is the events directory the display worker watched, plus the file it found in
		  // STATE9.
		  String cmd = "\"" + GroupDataCollectSetupDlg.analyzeUtil() + "\" " + Misc.FILESEP +
				  "data" + Misc.FILESEP + "events" + Misc.FILESEP + _newFileName;
		  
		  SystemCall.run(cmd, false);
		  // Back in STATE6, the console check moves straight on to STATE7 if groups are still
		  // being published.
		  setDisplayState( DISPLAY_STATE6);
		  statusMsg("Ready for another event");
		  
	  } catch (Exception rce) {
		  String msg = "Whoops: " + rce.toString();
		  GUI.error(msg);
	  }
  }

  //----------------------------------------------------------------------
  // setupButton_actionPerformed - this function allows the user to
  // enter and modify the system parameters
  //----------------------------------------------------------------------
  void setupButton_actionPerformed(ActionEvent e) {

    //----- make up the dialog -----
    GroupDataCollectSetupDlg dlg = new GroupDataCollectSetupDlg(this);
    Dimension dlgSize = dlg.getPreferredSize();
    Dimension frmSize = this.getSize();
    Point loc = this.getLocation();
    // Centres the dialog on the frame. A 600x300 frame at (100, 50) and a 400x200 dialog give
    // (200, 100).
    dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x,
            (frmSize.height - dlgSize.height) / 2 + loc.y);

    //----- now run it! -----
    dlg.setModal(true);
    dlg.show();
  }

  //----------------------------------------------------------------------
  // aboutButton_actionPerformed - show the program version
  //----------------------------------------------------------------------
  void aboutButton_actionPerformed(ActionEvent e) {
    GUI.info("Group data Collect - v" + _version + "\nCopyright (c) 2010, Example Instruments Corp.");
  }

  //--------------------------------------------------------------------------
  // validateNumber - return s IFF it contains only digits and decimal points,
  // plus - and + signs if the flag is set; otherwise return null. An empty
  // string is returned unchanged.
  //--------------------------------------------------------------------------
  String validateNumber(String s, boolean allowSign) {

    //----- check each char -----
    for (int i = 0; i < s.length(); i++) {
      // Only the character set is checked, not the form, so "1.2.3" and "+-" pass. Empty input
      // returns "", and null input throws.
      char c = s.charAt(i);
      if (c >= '0' && c <= '9') {
        continue;
      }
      if (c == '.') {
        continue;
      }
      // With allowSign false, "+3.5" returns null.
      if (allowSign) {
        if (c == '-') {
          continue;
        }
        if (c == '+') {
          continue;
        }
      }
      return (null);
    }

    //----- made it through! -----
    return (s);
  }

  //----------------------------------------------------------------------
  // convertTime -- convert the passed time into a readable date/time
  //  string ("Mon d, yyyy  hh:mm:ss.mmm")
  //----------------------------------------------------------------------
  public static String convertTime(long t, boolean lcl) {

    //----- handle the null case -----
    if (t == 0) {
      // Zero is shown as "none", so the epoch instant itself cannot be displayed.
      return ("none");
    }

    //----- get the appropriate calendar object -----
    GregorianCalendar cal = null;
    if (lcl) {
      cal = new LocalCalendar(t);

    } else {
      cal = new GMTCalendar(t);
    }

    //----- now make the display string -----
    StringBuffer s = new StringBuffer();
    // MONTH is 0-based and each name is three characters. March is 2, giving offset 6 and "Mar".
    int n = cal.get(Calendar.MONTH) * 3;
    s.append("JanFebMarAprMayJunJulAugSepOctNovDec".substring(n, n + 3));
    s.append(" " + cal.get(Calendar.DAY_OF_MONTH));
    s.append(", " + cal.get(Calendar.YEAR));
    s.append("  ");
    s.append(Misc.itoa(cal.get(Calendar.HOUR_OF_DAY), 2));
    s.append(":" + Misc.itoa(cal.get(Calendar.MINUTE), 2));
    s.append(":" + Misc.itoa(cal.get(Calendar.SECOND), 2));
    s.append("." + Misc.itoa(cal.get(Calendar.MILLISECOND), 3));
    return (s.toString());
  }


  //----- ATS CALLS -----
  //----------------------------------------------------------------------
  // timeToHHMM - take the time in milliseconds and convert it to an
  // hours:minutes string.
  //----------------------------------------------------------------------
  String timeToHHMM(long ms) {
    DecimalFormat fmt = new DecimalFormat();
    fmt.setMinimumFractionDigits(0);
    fmt.setMaximumFractionDigits(0);
    // Each field has at least two digits and no grouping, so 5 shows as "05" and 123 hours as
    // "123".
    fmt.setMinimumIntegerDigits(2);
    fmt.setGroupingUsed(false);

    //----- take care of negatives -----
    String sign = "";
    // The sign is handled separately so every field is formatted from a positive value.
    if (ms < 0) {
      sign = "-";
      ms = -ms;
    }

    //----- round off to nearest minute -----
    long minutes = ((ms + 500) / 1000 + 30) / 60;
    // The time is rounded half up to the nearest second, then half up to the nearest minute.
    // 89,499 ms becomes 89 s and then 1 min ("00:01"); 90,000 ms becomes 2 min. Hours do not wrap,
    // so 25 hours gives "25:00".
    String s = ":" + fmt.format(minutes % 60);
    long hours = minutes / 60;

    //----- prepend sign and hours -----
    s = sign + fmt.format(hours) + s;
    return (s);
  }

  //----------------------------------------------------------------------
  // timeToHHMMSS - take the time in milliseconds and convert it to an
  // hours:minutes:seconds string.
  //----------------------------------------------------------------------
  String timeToHHMMSS(long ms) {
    DecimalFormat fmt = new DecimalFormat();
    fmt.setMinimumFractionDigits(0);
    fmt.setMaximumFractionDigits(0);
    fmt.setMinimumIntegerDigits(2);
    fmt.setGroupingUsed(false);

    //----- take care of negatives -----
    String sign = "";
    if (ms < 0) {
      sign = "-";
      ms = -ms;
    }

    //----- round off to nearest second -----
    long seconds = ((ms + 500) / 1000);
    // 3,725,499 ms rounds to 3,725 s and gives "01:02:05". -1,500 ms rounds to 2 s and gives
    // "-00:00:02".
    String s = ":" + fmt.format(seconds % 60);
    long minutes = seconds / 60;
    s = ":" + fmt.format(minutes % 60) + s;
    long hours = minutes / 60;

    //----- prepend sign and hours -----
    s = sign + fmt.format(hours) + s;
    return (s);
  }

  //----------------------------------------------------------------------
  // statusMsg - update the little status bar that's always at the bottom
  // of our display
  //----------------------------------------------------------------------
  void statusMsg(String msg) {
    statusBar.setText(msg);
  }

  //----------------------------------------------------------------------
  // initGUIForTest
  // - perform whatever GUI work we need to before starting the test
  //----------------------------------------------------------------------
  void initGUIForTest() {

    //----- initialize the text area -----
    textArea.setText("");
  }

  //----------------------------------------------------------------------
  // addToGUI - print the text in s into the main display
  //----------------------------------------------------------------------
  void addToGUI(String s) {

    //----- shove the message into the main window -----
    textArea.append(s);
    // A line ending follows each message.
    textArea.append(System.getProperty("line.separator"));

    //----- after we've added it, scroll the document so that the text shows -----
    kScroller.scroll();
  }

  //----------------------------------------------------------------------
  // getBaseDir - what is the base directory?
  //----------------------------------------------------------------------
  String getBaseDir() {
    return (_baseDir);
  }

  //----------------------------------------------------------------------
  // updateGUIDisplay - this function builds a grid with a title row and
  // one row per test unit, and advances the display state when the units
  // are ready
  // 	sp - scroll pane we add this to
  // 	statusInfo - if true, query each unit for its runtime parameters
  //----------------------------------------------------------------------
  void updateGUIDisplay(JScrollPane sp, boolean statusInfo) {
    boolean allReady = false;
    boolean gpsReady = false;

    //----- create/get the panel we throw everything into -----
    JPanel p0 = new JPanel();
    p0.setLayout(new FlowLayout(FlowLayout.LEFT));

    //---------- create the grid panel ----------
    JPanel p1 = new JPanel();
    GridLayout gl = new GridLayout();
    Font f = new Font("Dialog", Font.BOLD, 14);
    gl.setHgap(4);
    gl.setVgap(1);
    gl.setColumns(5);
    // Five columns, with one title row plus one row per unit. Cells fill row by row, five per
    // unit.
    gl.setRows(GDCTestUnit.count() + 1);
    p1.setLayout(gl);

    //---------- add titles ----------
    JLabel lab1 = new JLabel("Eth0");
    lab1.setFont(f);
    p1.add(lab1);
    lab1 = new JLabel("");
    p1.add(lab1);
    lab1 = new JLabel("S/N");
    lab1.setFont(f);
    p1.add(lab1);
    lab1 = new JLabel("Status");
    lab1.setFont(f);
    p1.add(lab1);
    lab1 = new JLabel("GPS");
    lab1.setFont(f);
    p1.add(lab1);

    //---------- for each test unit... ----------
    if (GDCTestUnit.count() > 0) {
      allReady = true;
      gpsReady = true;
    }
    for (int i = 0; i < GDCTestUnit.count(); i++) {

      //---------- some display items only matter if statusInfo ----------
      long thisNGP = 0L;
      long newNGP = 0L;
      // newNGP stays 0 when statusInfo is false or the query fails. That row then shows "Starting"
      // and holds back allReady.
      if (statusInfo == true) {

        //----- connect up and get the runtime parameters -----
        Parameters par = getRTParams(GDCTestUnit.getEth1(i), i);
        if (par != null) {

          //----- update  GDCTestUnit stuff -----
          GDCTestUnit u = GDCTestUnit.getUnit(i);
          if (u != null) {

            //----- watch NGP -----
            thisNGP = GDCTestUnit.getNGP(i);
            // A missing count reads as 0.
            newNGP = par.getInt("DataIntegrator.NGroupsPublished", 0);

            //----- record our last time of new-found groups -----
            if (thisNGP != newNGP) {
              // Any change, up or down, restarts the 30 s window checked below.
              u.setLastNGPChange();
            }
            u.setNGP(newNGP);

            //----- update GPS -----
            u.setGps(par.getValue("dig1.LocalClockQuality", "N/A"));
          }
        }
      }

      //---------- Eth0 ----------
      lab1 = new JLabel(GDCTestUnit.getEth1(i));
      p1.add(lab1);

      //---------- spacer ----------
      lab1 = new JLabel("");
      p1.add(lab1);

      //---------- S/N ----------
      lab1 = new JLabel(GDCTestUnit.getSN(i));
      p1.add(lab1);

      //---------- status (STARTING/OK/NONE) ----------
      JTextField tf = new JTextField();
      // Below 120 published groups the unit is still starting. At 120 or more it is OK, unless its
      // count has not changed for 30 s.
      if (newNGP < 120L) {
        tf.setText("Starting");
        tf.setBackground(Color.yellow);
        tf.setForeground(Color.black);
        allReady = false;

      } else if (System.currentTimeMillis() > GDCTestUnit.getLastNGPChange(i) + 30000) {
        tf.setText("None");
        tf.setBackground(Color.red);
        tf.setForeground(Color.white);
        allReady = false;

      } else {
        tf.setText("OK");
        tf.setBackground(Color.green);
        tf.setForeground(Color.black);
      }
      p1.add(tf);

      //---------- GPS ----------
      JTextField tfGPS = new JTextField();
      String gstr = GDCTestUnit.getGps(i);
      // "N/A" means never queried or dig1.LocalClockQuality was missing. Any value under 100 also
      // holds back gpsReady.
      if (gstr.equals("N/A")) {
        tfGPS.setText(gstr);
        gpsReady = false;

      } else {
        int quality = Misc.atoi(gstr);
        tfGPS.setText("" + quality + "%");
        if (quality < 100) {
          tfGPS.setBackground(Color.yellow);
          gpsReady = false;

        } else {
          tfGPS.setBackground(Color.green);
        }
      }
      p1.add(tfGPS);
    }

    //----- add this panel to the dialog -----
    p0.add(p1);

    //----- and finally shove this into the scrollpane -----
    sp.getViewport().add(p0, null);

    //---------- next, either prompt for config or enable next step ----------
    if (_displayState == DISPLAY_STATE1
            || _displayState == DISPLAY_STATE2) {
      // The state changes only when the verdict flips, so the status text is not rewritten on
      // every refresh. STATE1/2 look at unit status only.
      if (allReady) {
        if (_displayState != DISPLAY_STATE2) {
          setDisplayState(DISPLAY_STATE2);
          statusMsg("Ready to configure units");
        }

      } else {
        if (_displayState != DISPLAY_STATE1) {
          setDisplayState(DISPLAY_STATE1);
          statusMsg("Waiting for units to be ready...");
        }
      }
    }

    //---------- add PC config step if also ready ----------
    if (_displayState == DISPLAY_STATE3
            || _displayState == DISPLAY_STATE4) {
      // STATE3/4 additionally require every GPS reading to be at 100.
      if (allReady && gpsReady) {
        if (_displayState != DISPLAY_STATE4) {
          setDisplayState(DISPLAY_STATE4);
          statusMsg("Ready to configure PC");
        }

      } else {
        if (_displayState != DISPLAY_STATE3) {
          setDisplayState(DISPLAY_STATE3);
          statusMsg("Waiting for units to be ready...");
        }
      }
    }
  }

  //----------------------------------------------------------------------
  // sendRHCommand - send a command to a remote unit's console port
  //  host - IP address of the unit
  //	unitIndex - index of the GDCTestUnit (used for socket
  // 		caching), OR -1 (-1 means build a new socket)
  // 	command - string to send as is
  //----------------------------------------------------------------------
  boolean sendRHCommand(String host, int unitIndex, String command) {
    long WAITTILLDONE = 3000;

    SimpleSocket sock = null;
    OutputStream os;

    //----- get/create socket -----
    if (unitIndex >= 0) {
      // The cached socket is taken out of the unit's slot and is closed, not put back, here. The
      // next getRTParams for this unit therefore logs in on a new connection. Index -1 always
      // builds a fresh socket.
      sock = GDCTestUnit.getRHSocket(unitIndex);
    }
    if (sock == null) {
      sock = new SimpleSocket(host, RHCONSOLEPORT);
    }
    if (unitIndex >= 0) {
      GDCTestUnit.setRHSocket(unitIndex, null);
    }

    //----- connect to the console -----
    for (int pass = 0; pass < 3; pass++) {
      // Up to three attempts. Any exception while connecting, logging in or writing moves on to
      // the next pass. A socket that is still connected skips the login.
      try {

        //---------- only connect if needed ----------
        if (!sock.isConnected()) {

          //---------- first, connect ----------
          sock.connect();

          //---------- next, read the first byte ----------
          sock.getInputStream().read();
          // The first byte of the banner was read and discarded. The 2 s pause lets the rest
          // arrive before sendPassword drains it.
          Misc.sleep(2000);

          //---------- send the password ----------
          if (!sendPassword(sock)) {
            throw new Exception("Can't send password");
          }
        }

        //----- send the string -----
        os = sock.getOutputStream();
        os.write(command.getBytes());
        os.flush();

        //----- allow time for the command to do its thing -----
        Misc.sleep(WAITTILLDONE);
        // True means the bytes were written and WAITTILLDONE has passed. The console's reply is
        // never read, so true does not mean the command succeeded.
        sock.disconnect();
        return (true);

      } catch (Exception e) {

        //----- don't give up yet! -----
      }
    }

    //----- made it to the bottom? gotta be an error -----
    sock.disconnect();
    return (false);
  }

  //----------------------------------------------------------------------
  // getRTParams - connect to a remote unit's console port, issue a
  // "rtparams" command, parse the results and return a Parameters object
  //----------------------------------------------------------------------
  Parameters getRTParams(String eth1, int unitIndex) {
    long TOTALWAIT = 3000; // # ms to wait for the string of parameters...
    long LINEWAIT = 1000; // # ms to wait for each line...

    String command = "rtparams\r";

    // Returns par only if an attempt read at least one parameter. Only then is the socket stored
    // back in the unit's slot for the next call; otherwise, or for index -1, it is closed.
    Parameters par = new Parameters();
    SimpleSocket sock = null;
    int numPar;
    long t1, t2;

    //----- get/create socket -----
    if (unitIndex >= 0) {
      sock = GDCTestUnit.getRHSocket(unitIndex);
    }
    if (sock == null) {
      sock = new SimpleSocket(eth1, RHCONSOLEPORT);
    }
    GDCTestUnit.setRHSocket(unitIndex, null);
    String line;
    OutputStream os;

    //----- connect to the console -----
    for (int pass = 0; pass < 3; pass++) {
      try {

        //---------- only connect if needed ----------
        if (!sock.isConnected()) {

          //---------- first, connect ----------
          sock.connect();

          //---------- next, read the first byte ----------
          sock.getInputStream().read();
          Misc.sleep(2000);

          //---------- send the password ----------
          if (!sendPassword(sock)) {
            throw new Exception("Can't send password");
          }
        }

        //----- send the contents of the buffer -----
        os = sock.getOutputStream();
        os.write(command.getBytes());
        os.flush();

        //----- now read/process the response -----
        numPar = 0;
        t1 = System.currentTimeMillis() + TOTALWAIT;
        // Reading stops once TOTALWAIT passes with no non-empty line. t1 moves forward after every
        // such line. t2 gives each line up to LINEWAIT.
        while (true) {
          if (System.currentTimeMillis() >= t1) {
            break;
          }

          //---------- got anything? ----------
          t2 = System.currentTimeMillis() + LINEWAIT;
          line = getLine(sock, t2);
          if (line == null) {
          } else {
            if (line.length() > 0) {

              //---------- break down the line ----------
              StringTokenizer st = new StringTokenizer(line, "=", true);
              if (st.countTokens() >= 3) {
                String key = st.nextToken();
                String val = "";
                String eq = st.nextToken();
                if (!eq.equals("=")) {
                } else {
                  while (st.hasMoreTokens()) {
                    val = val + st.nextToken();
                  }

                  //---------- stuff the Parameters object ----------
                  par.setValue(key, val);
                  numPar++;
                }

              } else {
                // A '>' prompt ends the reply only after at least one parameter was read. A prompt
                // that arrives before the output therefore does not cut it short.
                if (numPar > 0) {
                  if (line.startsWith(">")) {
                    break;
                  }
                }
              }

              //----- reset the timer -----
              t1 = System.currentTimeMillis() + TOTALWAIT;
            }
          }
        }

        //----- got some data? -----
        if (numPar > 0) {

          //----- save the socket! (index -1 is not cached, so close it) -----
          if (unitIndex >= 0) {
            GDCTestUnit.setRHSocket(unitIndex, sock);
          } else {
            sock.disconnect();
          }

          //----- and return the configuration -----
          return (par);
        }

      } catch (Exception e) {

        //----- oops! -----
      }
    }

    //----- made it to the bottom? gotta be an error -----
    sock.disconnect();
    return (null);
  }

  //----------------------------------------------------------------------
  // sendPassword - log in to the console.
  // returns true once the prompt is seen, false if nothing comes back
  //----------------------------------------------------------------------
  public boolean sendPassword(SimpleSocket sock)
          throws IOException {
    int byteCount;
    OutputStream os;
    boolean foundPrompt;
    int b;

    //---------- main loop - we do it until we succeed ----------
    String pw = "CONSOLE_PASSWORD\r";
    // There is no cap on rounds. It returns false only when a whole round gets no bytes at all. It
    // returns true when a '>' arrives anywhere in a burst. Otherwise the password is sent again
    // and the loop repeats.
    while (true) {

      //----- reset the counters -----
      foundPrompt = false;
      byteCount = 0;

      //----- loop for a while -----
      while (true) {

        //---------- anything for us? ----------
        if (sock.getInputStream().available() > 0) {
          // Input is drained until one second passes with nothing available.
          b = sock.getInputStream().read();
          byteCount++;
          if (b == '>') {
            foundPrompt = true;
          }
          continue;
        }

        //---------- data hasn't come in yet ----------
        Misc.sleep(1000);
        if (sock.getInputStream().available() > 0) {
          continue;
        }

        //---------- data isn't coming - reset! ----------
        break;
      }

      //---------- got nothing? connection ain't happening! ----------
      if (byteCount == 0) {
        return (false);
      }

      //---------- found the prompt? ----------
      if (foundPrompt) {
        return (true);
      }

      //---------- need to send the password ----------
      os = sock.getOutputStream();
      os.write(pw.getBytes());
      os.flush();
      Misc.sleep(1000); // and hope for the response...
    }
  }

  //----------------------------------------------------------------------
  // getLine - return the next line from the passed socket
  //----------------------------------------------------------------------
  public String getLine(SimpleSocket sock, long timeToDie)
          throws IOException {
    int lastByte, thisByte, availByte;
    StringBuffer sb = new StringBuffer();
    sb.setLength(0);
    InputStream str = sock.getInputStream();
    // Returns null for a missing stream or end of stream. On timeout or a lost connection, the
    // text gathered so far is returned instead. Once timeToDie has passed, the call returns ""
    // without reading.
    if (str == null) {
      return (null);
    }
    thisByte = lastByte = 0;

    //----- think, wait for socket to start returning stuff -----
    while (true) {

      //----- have we exceeded the loop time? -----
      if (System.currentTimeMillis() >= timeToDie) {
        break;
      }

      //----- is the socket there? -----
      if (!sock.isConnected()) {
        break;
      }

      //----- end of line reached? -----
      if (thisByte == '\r') {
        // The terminator is checked before the next read, so it is consumed but never stored. For
        // "ab\r\n" the first call returns "ab". The next call reads only the '\n' and returns "",
        // which getRTParams skips as empty.
        break;
      }
      if (thisByte == '\n') {
        break;
      }

      //----- is there a byte to read? -----
      availByte = str.available();
      if (availByte > 0) {
        thisByte = str.read();
        if (thisByte == -1) {
          return (null);
        }

        //----- only add printable characters -----
        if (thisByte == '\n' && lastByte == '\r') {
          thisByte = 0;
        } else if (thisByte < 0x20 || thisByte > 0x7e) {
        } else {
          // Bytes outside 0x20..0x7e are dropped, so tabs and other control characters never reach
          // the text.
          sb.append((char) (0xff & thisByte));
        }
        continue;
      }

      //---------- wait for more output ----------
      Misc.sleep(10);
    }

    //----- end of line, timeout or lost connection: return what we got -----
    return (sb.toString());
  }

  //======================================================================
  // UnitConfigWorker - separate thread that handles sending the .jar file
  // to all discovered test units.
  //======================================================================
  static class UnitConfigWorker extends Thread {

    boolean _done = false;
    GroupDataCollectFrame _stf = null;
    String _configFile = null;

    //----------------------------------------------------------------------
    // constructor
    //----------------------------------------------------------------------
    UnitConfigWorker(GroupDataCollectFrame stf, GroupDataCollectFrame t1,
            String cf) {
      _done = false;
      _stf = stf;
      _configFile = cf;
    }

    //----------------------------------------------------------------------
    // interrupt - stop the worker
    //----------------------------------------------------------------------
    public void interrupt() {
      // Only the first call interrupts the thread. Setting _done also ends the run loop where
      // there is one.
      if (!_done) {
        _done = true;
        super.interrupt();
      }
    }

    //----------------------------------------------------------------------
    // run
    //----------------------------------------------------------------------
    public void run() {

      //----- disable all buttons -----
      _stf.setDisplayState(DISPLAY_BUSY);

      //----- for each unit -----
      for (int i = 0; i < GDCTestUnit.count(); i++) {
        _stf.statusMsg("Sending configuration to " + GDCTestUnit.getEth1(i));

        //----- send it -----
        int sendFlag = SCPCom.put(30000,
                GDCTestUnit.getEth1(i),
                22,
                FTPUSER,
                GroupDataCollectSetupDlg.getRootPassword(),
                _configFile,
                "/usr/rock/SMARTSDist/injar",
                "ftpconfig.jar",
                "0644");

        //----- handle a failure -----
        String msg = null;
        // Only 1, 2 and 3 count as failures. Any other return value is treated as a completed
        // transfer.
        switch (sendFlag) {
          default:
            break;
          case 1:
            msg = "Failed to connect";
            break;
          case 2:
            msg = "Failed to authenticate";
            break;
          case 3:
            msg = "Failed transfer";
            break;
        }

        //----- probably can't go on -----
        if (msg != null) {
          // The first failure ends the whole run. Units earlier in the list have already received
          // the file.
          _stf.statusMsg(msg + ": " + GDCTestUnit.getEth1(i));
          _stf.setDisplayState(DISPLAY_IDLE);
          return;
        }

        //----- send the "validate update" command to the unit -----
        if (!_stf.sendRHCommand(GDCTestUnit.getEth1(i), i, "validate update\r")) {
          _stf.statusMsg("Can't send validate command: " + GDCTestUnit.getEth1(i));
          _stf.setDisplayState(DISPLAY_IDLE);
          return;
        }
      }

      //----- we sent all the data -----
      _stf.statusMsg("Waiting for all units to restart");
      // In STATE3 the rows show "Starting" until each unit publishes 120 groups again. STATE4 also
      // needs every GPS reading at 100.
      _stf.setDisplayState(DISPLAY_STATE3);
    }
  }

  //======================================================================
  // DiscoveryWorker - separate thread that polls the test LAN for units
  //======================================================================
  static class DiscoveryWorker extends Thread {

    boolean _done = false;
    GroupDataCollectFrame _stf = null;

    //----------------------------------------------------------------------
    // constructor
    //----------------------------------------------------------------------
    DiscoveryWorker(GroupDataCollectFrame stf, GroupDataCollectFrame t1) {
      _done = false;
      _stf = stf;
    }

    //----------------------------------------------------------------------
    // interrupt - stop the worker
    //----------------------------------------------------------------------
    public void interrupt() {
      if (!_done) {
        _done = true;
        super.interrupt();
      }
    }

    //----------------------------------------------------------------------
    // run
    //----------------------------------------------------------------------
    public void run() {

      //----- disable all buttons -----
      _stf.setDisplayState(DISPLAY_BUSY);

      // The display worker polls the units under _sync and skips BUSY, so the list is reset
      // only once a running pass has ended.
      synchronized (_sync) {
        //---------- init the units ----------
        GDCTestUnit.init(_stf);

        //---------- remove old units from display ----------
        GroupDataCollectFrame.jScrollPane1.getViewport().removeAll();
      }

      // Runs a single pass, because _done is set at the end of the body.
      while (!_done) {
        String tmpDir = System.getProperty("java.io.tmpdir");
        if (!tmpDir.endsWith(File.separator)) {
          tmpDir += File.separator;
        }

        //---------- build the network prefix ----------
        String network = GroupDataCollectSetupDlg.getEth1Network();
        if (!network.endsWith(".")) {
          network += ".";
        }

        //---------- poll each address in the range ----------
        for (int host = GroupDataCollectSetupDlg.getEth1Start(); host <= GroupDataCollectSetupDlg.getEth1End(); host++) {
          String addr = network + host;
          _stf.statusMsg("Polling " + addr + "...");
          try {
            // One echo request with a short reply timeout, in the platform's ping options. Exit
            // status 0 is taken as reachable.
            if (SystemCall.run((Misc.isWindows() ? "ping -n 1 -w 500 " : "ping -c 1 -W 1 ") + addr, true) == 0) {
              // Index -1 means a fresh connection that is never cached. A host counts as a unit
              // only if its rtparams include SerialNumber.
              Parameters par = _stf.getRTParams(addr, -1);
              if (par != null) {
                String sn = par.getValue("SerialNumber");
                if (sn != null) {
                  GDCTestUnit unit = new GDCTestUnit();
                  unit.setEth1(addr);
                  unit.setSN(sn);
                  unit.setNGP(0L);
                  unit.setGps("N/A");
                  // Called with statusInfo false, so no unit is queried and every row shows
                  // "Starting".
                  _stf.updateGUIDisplay(GroupDataCollectFrame.jScrollPane1, false);
                }
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        //---------- report the results ----------
        if (GDCTestUnit.count() <= 0) {
          _stf.statusMsg("Discovery completed - No units found");
          _stf.setDisplayState(DISPLAY_IDLE);
        } else {
          _stf.statusMsg("Discovery completed");
          // STATE1 hands the found units to the display worker, which polls them until they are
          // ready.
          _stf.setDisplayState(DISPLAY_STATE1);
        }
        _done = true;
      }
    }

    public void error(String s) {
    }

    boolean dataAvailable(SimpleSocket sock) {
      try {
        if (sock.getInputStream().available() <= 0) {
          return false;
        }
        return true;
      } catch (IOException e) {
        return false;
      }
    }

    int getTelnetByte(SimpleSocket sock) {
      try {
        if (sock.getInputStream().available() <= 0) {
          return -1;
        }
        return sock.getInputStream().read();
      } catch (IOException e) {
        return -1;
      }
    }

    boolean sendTelnetByte(SimpleSocket sock, int b) {
      try {
        sock.getOutputStream().write(b);
        return true;
      } catch (IOException e) {
        return false;
      }
    }

    boolean sendTelnetBuf(SimpleSocket sock, String buf) {
      if (!buf.equals("\r")) {
        DateFormat fmt = new SimpleDateFormat("HH:mm:ss");
        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        fmt.format(new Date());
      }
      try {
        sock.getOutputStream().write(buf.getBytes());
        return true;
      } catch (IOException e) {
        return false;
      }
    }

    //----------------------------------------------------------------------
    // wait - wait for the given byte; the timeout restarts whenever any
    // other byte arrives
    //----------------------------------------------------------------------
    boolean wait(SimpleSocket sock, int target, int timeoutMs) {
      int remaining = timeoutMs;
      while (remaining > 0) {
        int b = getTelnetByte(sock);
        // Any other byte restarts the full timeout, so a steady stream of other data keeps it
        // waiting. Time runs in 100 ms steps, so 250 ms allows three empty polls.
        if (b >= 0) {
          DateFormat fmt = new SimpleDateFormat("HH:mm:ss");
          fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
          fmt.format(new Date());
          if (b == target) {
            return true;
          }
          remaining = timeoutMs;
          continue;
        }
        Misc.sleep(100L);
        remaining -= 100;
      }
      return false;
    }

    //----------------------------------------------------------------------
    // waitIdle - read until nothing has arrived for idleMs
    //----------------------------------------------------------------------
    void waitIdle(SimpleSocket sock, int idleMs) {
      int remaining = idleMs;
      while (remaining > 0) {
        if (getTelnetByte(sock) >= 0) {
          // Every byte received restarts the idle window.
          remaining = idleMs;
          continue;
        }
        Misc.sleep(100L);
        remaining -= 100;
      }
    }

    //----------------------------------------------------------------------
    // waitSomething - wait up to the given # of seconds for any data
    //----------------------------------------------------------------------
    boolean waitSomething(SimpleSocket sock, int seconds) {
      // Polls are 100 ms apart, so 3 seconds allows up to 30 polls.
      for (int i = 0; i < seconds * 10; i++) {
        if (dataAvailable(sock)) {
          return true;
        }
        Misc.sleep(100L);
      }
      return false;
    }
  }

  //======================================================================
  // DisplayWorker - separate thread that runs the display
  //======================================================================
  static class DisplayWorker extends Thread {

    boolean _done = false;
    GroupDataCollectFrame _stf = null;

    //----------------------------------------------------------------------
    // constructor
    //----------------------------------------------------------------------
    DisplayWorker(GroupDataCollectFrame stf, GroupDataCollectFrame t1) {
      _done = false;
      _stf = stf;
    }

    //----------------------------------------------------------------------
    // interrupt - stop the worker
    //----------------------------------------------------------------------
    public void interrupt() {
      if (!_done) {
        _done = true;
        super.interrupt();
      }
    }

    //----------------------------------------------------------------------
    // run
    //----------------------------------------------------------------------
    public void run() {
      long oldFileSize = 0L;
      int numSame = 0;
      File[] fl = null;
      // Stays null until STATE9 finds a new file; the analyze step uses this name.
      _stf._newFileName = null;

      //---------- init the units ----------
      GDCTestUnit.init(_stf);

      //---------- remove old tests from display ----------
      GroupDataCollectFrame.jScrollPane1.getViewport().removeAll();

      //---------- until stopped... ----------
      while (!_done) {

        //---------- do what, for what state??? ----------
        switch (_displayState) {
          case DISPLAY_STATE1:
          case DISPLAY_STATE2:
          case DISPLAY_STATE3:
          case DISPLAY_STATE4:
          case DISPLAY_STATE5:
          case DISPLAY_STATE6:
          case DISPLAY_STATE7:
          case DISPLAY_STATE8:
          case DISPLAY_STATE9:
          case DISPLAY_STATE10:

            //---------- update, then pause for 5 sec ----------
            long sleepIntervalTime = System.currentTimeMillis() + 5000L;
            // The deadline was taken before this refresh. A refresh that itself takes 5 s or more
            // is followed by no extra wait. Otherwise a pass lasts about 5 s, checked in 1 s
            // steps.
            synchronized (_sync) {
              // Discovery sets BUSY before it resets the units
              if (_displayState != DISPLAY_BUSY) {
                _stf.updateGUIDisplay(GroupDataCollectFrame.jScrollPane1, true);
              }
            }
            while (true) {
              if (System.currentTimeMillis() >= sleepIntervalTime) {
                break;
              }

              Misc.sleep(1000L);
            }
            break;

          // IDLE and BUSY land here. No unit is queried, so a running UnitConfigWorker has the
          // consoles to itself.
          default:

            //---------- not in a "live" state so slower ----------
            Misc.sleep(2000L);
            break;
        }

        //---------- we're running RH? get RTParams to see if NGP ----------
        if (_displayState == DISPLAY_STATE6) {
          // Index -1 opens a new local connection on each pass and closes it; it is never cached.
          Parameters par = _stf.getRTParams("127.0.0.1", -1);
          if (par != null) {
            long ngroups = par.getInt("DataIntegrator.NGroupsPublished", 0);
            // This needs strictly more than 120 groups, while updateGUIDisplay shows a unit as OK
            // from 120.
            if (ngroups > 120) {
              _stf.setDisplayState(DISPLAY_STATE7);
              _stf.statusMsg("Ready to record data");
            }
          }
        }

        //---------- sending a command in case of trigger order ----------
        if (_displayState == DISPLAY_STATE8) {

          //---------- remember the data files that exist before recording ----------
          String dir = Misc.FILESEP + "data" + Misc.FILESEP + "events" + Misc.FILESEP;
          // Snapshot of the event files before recording. STATE9 treats any name missing from it
          // as the new recording. If sending fails, the state stays STATE8 and both the snapshot
          // and the send are repeated next pass. A missing directory holds no files yet.
          fl = (new File(dir)).listFiles();
          if (fl == null) {
            fl = new File[0];
          }

          //----- now send the command ------
          boolean success = _stf.sendRHCommand("127.0.0.1", -1, _stf._kbtriCommand);

          //----- sent? -----
          if (success) {
            _stf._newFileName = null;
            // Clearing the name and the size makes STATE9 search afresh.
            oldFileSize = 0;

            //---------- now set up to modify our waiting ----------
            _stf.setDisplayState(DISPLAY_STATE9);
            _stf.statusMsg("Waiting for recording to finish...");
          }
        }

        //---------- if we have sent trigger order but don't have new filename ----------
        if (_displayState == DISPLAY_STATE9) {

          //---------- the data file directory ----------
          String dir = Misc.FILESEP + "data" + Misc.FILESEP + "events" + Misc.FILESEP;

          //---------- this isn't set up yet, so look for it ----------
          if (_stf._newFileName == null) {

            //----- get all the current data files -----
            File[] files = (new File(dir)).listFiles();

            //----- test every one against the files from before -----
            for (int i = 0; files != null && i < files.length; i++) {
              boolean found = false;
              String fileName = files[i].getName();
              for (int j = 0; j < fl.length; j++) {
                if (fileName.equals(fl[j].getName())) {
                  found = true;
                  break;
                }
              }

              //----- found a new file? -----
              if (found == false) {
                // The first unseen name wins. Its size is compared only from the next pass on.
                _stf._newFileName = fileName;
                // At about one pass per 5 s in a live state, six equal sizes in a row take about
                // 30 s.
                numSame = 6; // passes the size must stay unchanged
                break;
              }
            }

          } else {

            //----- get the current file size -----
            long hereFileSize = (new File(dir + _stf._newFileName)).length();

            //----- no mo'? done! -----
            if (hereFileSize == oldFileSize) {
            	// The first comparison is against 0, so a file that is still empty when found
            	// already counts as unchanged. Sizes 0, 4096, 4096 reset the counter to 6 at the
            	// first 4096, and six more equal readings are needed after that.
            	numSame--;
            	if (numSame <= 0) {
            		_stf.setDisplayState(DISPLAY_STATE10);
            		_stf.statusMsg("Recording completed. Ready to analyze");
            	}

              //----- file still growing - reset the counter -----
            } else {
              // Any growth restarts the six-pass count from the new size.
              numSame = 6; // passes the size must stay unchanged
              oldFileSize = hereFileSize;
            }
          }
        }
      }
    }

    public void error(String s) {
    }
  }

}
