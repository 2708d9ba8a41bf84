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
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.GUI;
import kmi.guiutil.ScrollPaneScroller;
import kmi.tools.FileUtil;
import kmi.tools.GMTCalendar;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;
import kmi.tools.SimpleSocket;
import kmi.tools.SystemCall;
import kmi.tools.UserMsg;

public class SlateTestFrame extends JFrame {
	JPanel contentPane;
    JTextArea textArea = new JTextArea();
    /**
     * Static so the worker threads and the table redraws share one pane. Its viewport is cleared
     * when discovery starts and replaced on each redraw.
     */
    static public JScrollPane jScrollPane1 = new JScrollPane();
    ScrollPaneScroller kScroller = new ScrollPaneScroller(jScrollPane1);
    ImageIcon image0;
    ImageIcon image1;
    JButton setupButton = new JButton();
    JButton aboutButton = new JButton();
    JButton selectButton = new JButton();
    JButton editButton = new JButton();
    JButton scanButton = new JButton();
    JToolBar toolBar = new JToolBar();
    BorderLayout borderLayout1 = new BorderLayout();
    BorderLayout borderLayout2 = new BorderLayout();
    JPanel lowerPanel = new JPanel();
    JPanel jPanel1 = new JPanel();
    JPanel jPanel2 = new JPanel();
    JLabel statusBar = new JLabel();
    JLabel scriptBar = new JLabel();
    FlowLayout flowLayout1 = new FlowLayout(FlowLayout.LEFT);
    /**
     * Set by the Start handler before the thread starts, and cleared by the worker at the end of
     * run(). Non-null means a batch run is active, which disables Discover, Start, and the
     * per-unit Test and Reset buttons.
     */
    static public BatchTestWorker _batchTestWorker = null;
    static public JButton _discoverButton = new JButton();
    static public JButton _startButton = new JButton();
    static public JButton _abortButton = new JButton();
    
    /**
     * Constructor to use for the class.
     */
    public SlateTestFrame() {
        // Needed so processWindowEvent receives window events without a registered listener.
        // Without it, closing the window would not reach System.exit.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try {
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /*
     * Component initialization.
     */
    private void jbInit() throws Exception {
        GUI.setIconFile("kmilogo.gif");
        GUI.setGUIObject(this);
        // getResource resolves the image names relative to this class's package, so the gif files
        // must sit beside the class.
        this.setIconImage(Toolkit.getDefaultToolkit().getImage(SlateTestFrame.class.getResource("kmilogo.gif")));
        image0 = new ImageIcon(SlateTestFrame.class.getResource("Wizard.gif"));
        image1 = new ImageIcon(SlateTestFrame.class.getResource("help.gif"));
        contentPane = (JPanel)this.getContentPane();
        contentPane.setLayout(borderLayout1);
        this.setSize(new Dimension(600, 300));
        this.setTitle("SlateTest");
        textArea.setBorder(BorderFactory.createRaisedBevelBorder());
        textArea.setText("");
        setupButton.setIcon(image0);
        setupButton.addActionListener(new SlateTestFrame_setupButton_actionAdapter(this));
        setupButton.setToolTipText("Setup Slate Test");
        aboutButton.setIcon(image1);
        aboutButton.addActionListener(new SlateTestFrame_aboutButton_actionAdapter(this));
        aboutButton.setToolTipText("Help");
        selectButton.addActionListener(new SlateTestFrame_selectButton_actionAdapter(this));
        selectButton.setText("Test Select");
        selectButton.setToolTipText("Select test cycle script file");
        editButton.addActionListener(new SlateTestFrame_editButton_actionAdapter(this));
        editButton.setText("Edit");
        editButton.setToolTipText("Edit the selected test cycle script file");
        scanButton.addActionListener(new SlateTestFrame_scanButton_actionAdapter(this));
        scanButton.setText("Scan");
        scanButton.setToolTipText("Scan the selected test cycle script file");
        _discoverButton.addActionListener(new SlateTestFrame_discoverButton_actionAdapter(this));
        _discoverButton.setText("Discover");
        _discoverButton.setToolTipText("Discover test units on the test LANs");
        _startButton.addActionListener(new SlateTestFrame_startButton_actionAdapter(this));
        _startButton.setText("Start");
        _startButton.setToolTipText("Start test cycle on all selected units");
        // Start stays disabled until a discovery finds at least one unit, and Abort stays disabled
        // until a batch run begins.
        _startButton.setEnabled(false);
        _abortButton.addActionListener(new SlateTestFrame_abortButton_actionAdapter(this));
        _abortButton.setText("Abort");
        _abortButton.setToolTipText("Abort the test cycle");
        _abortButton.setEnabled(false);
        statusBar.setBackground(Color.black);
        statusBar.setForeground(Color.red);
        statusBar.setText("Ready");
        scriptBar.setBackground(Color.black);
        scriptBar.setForeground(Color.blue);
        scriptBar.setText("");
        contentPane.add(toolBar, BorderLayout.NORTH);
        toolBar.add(setupButton);
        toolBar.add(aboutButton);
        contentPane.add(jScrollPane1, BorderLayout.CENTER);
        contentPane.add(lowerPanel, BorderLayout.SOUTH);
        lowerPanel.setLayout(borderLayout2);
        jPanel1.setLayout(flowLayout1);
        jPanel1.add(selectButton);
        jPanel1.add(editButton);
        jPanel1.add(scanButton);
        jPanel1.add(scriptBar);
        jPanel2.setLayout(flowLayout1);
        jPanel2.add(_discoverButton);
        jPanel2.add(_startButton);
        jPanel2.add(_abortButton);
        jPanel2.add(statusBar);
        lowerPanel.add(jPanel1, BorderLayout.NORTH);
        lowerPanel.add(jPanel2, BorderLayout.SOUTH);
        // Report folders are created under the working directory captured here, not under the
        // script file's folder.
        _baseDir = System.getProperty("user.dir");
        // The saved parameters must be loaded before the script bar can show the stored script
        // file name.
        SlateTestSetupDlg.readParams();
        scriptMsg(SlateTestSetupDlg.getScriptFile());
    }
    
    /**
     * File | Exit action performed.
     * 
     * @param e action event
     */
    public void fileExit_actionPerformed(ActionEvent e) {
        System.exit(0);
    }
    
    /**
     * Overridden so we can exit when window is closed.
     * 
     * @param e window event
     */
    protected void processWindowEvent(WindowEvent e) {
        super.processWindowEvent(e);
        // super is called first so normal window handling still happens. Closing then ends the
        // whole VM, including a worker thread mid-run, without writing reports.
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            System.exit(0);
        }
    }
    
    /**
     * Button handler to select a new script file
     * 
     * @param e action event
     */
    void selectButton_actionPerformed(ActionEvent e) {
        // The chooser opens in the last saved folder. A save dialog is used so a name not yet on
        // disk can be typed.
        JFileChooser chooser = new JFileChooser(SlateTestSetupDlg.getFilePath());
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setDialogTitle("Choose test sequence script");
        chooser.setFileFilter(new ExtFileFilter(".seq"));
        
        // Show the dialog and get the user response
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION ) {
            // User canceled
            statusMsg("File Selection was aborted");
            return;
        }
        
        // Store the path and then use the file name selected
        SlateTestSetupDlg.setFilePath(chooser.getCurrentDirectory().getPath());
        // The suffix check is case-sensitive. "test" becomes "test.seq", while "test.SEQ" gets a
        // second suffix.
        String fileName = chooser.getSelectedFile().getPath();
        if (!fileName.endsWith(".seq")) {
            fileName += ".seq";
        }
        
        // Generate a message to display the file name
        statusMsg("Ready");
        // The choice is kept in the setup dialog's static state, which both Scan and the batch
        // worker read.
        SlateTestSetupDlg.setScriptFile(fileName);
        scriptMsg(fileName);
    }
    
    /**
     * Button handler to allow script file editing.
     * 
     * @param e action event
     */
    void editButton_actionPerformed(ActionEvent e) {
        SlateTestSetupDlg.editFile(SlateTestSetupDlg.getScriptFile());
    }
    
    /**
     * Button handler to scan the selected script file and return
     * the total run time.
     * 
     * @param e action event
     */
    void scanButton_actionPerformed(ActionEvent e) {
        // Dry run of the script. It applies the same command rules as BatchTestWorker.run but
        // sends nothing, and it sums the time each line will take. It stops at the first invalid
        // line. SLEEP adds its h:m, SUBTEST adds only its test time (its delay runs inside that
        // time), and RHCOMMAND adds its maximum seconds. TEMP and limit lines add nothing.
        BufferedReader reader = null;
        String inLine = null;
        String command = null;
        String token = null;
        String subToken = null;
        // totalScan drops to false at the first bad line, which ends the loop. lastLine stays true
        // unless the command itself was unknown, in which case the message has already been shown.
        boolean totalScan = true;
        boolean lastLine = true;
        // Summed in milliseconds. Example: SLEEP 1:30, SUBTEST 0:45 and RHCOMMAND 120 give
        // 5,400,000 + 2,700,000 + 120,000 = 8,220,000 ms, shown as 02:17.
        long runSleepTime = 0;
        
        // Attempt to open the file as read-only
        try {
            reader = new BufferedReader(new FileReader( new File(
            SlateTestSetupDlg.getScriptFile())));
        }
        catch (FileNotFoundException fex) {
            statusMsg("Script file not found at scan!");
            return;
        }
        
        // Try reading a line until the end of file or an exception
        while (totalScan) {
            try {
                // Read a line in
                inLine = reader.readLine();
            }
            catch (IOException ioex) {
                break;
            }
            
            // '#' or ';' marks a comment only in the first column. Indented markers are parsed as
            // commands.
            if (inLine != null) {
                // Check for valid line section
                if (inLine.length() > 0) {
                    // Ignore comment lines (first character is # or ;)
                    switch (inLine.getBytes()[0]) {
                        case '#':
                        case ';':
                            continue;
                        
                        default:
                            // Fall out and process line
                            break;
                    }
                }
                else {
                    // Empty line, continue on through exit
                    continue;
                }
            }
            else {
                // End of file
                break;
            }
            
            // If at this point, parse the line
            StringTokenizer lineTok = new StringTokenizer(inLine);
            
            // Get the test sequence command
            command = lineTok.nextToken();
            
            // Check each command for number of arguments
            // Start with TEMP. There should be exactly 1 number token
            if (inLine.toUpperCase().indexOf("TEMP ") == 0) {
                // Must have exactly 1 token
                if (lineTok.countTokens() == 1) {
                    // Commands match by a case-insensitive prefix that includes the trailing
                    // space, so a tab after the command word is not recognised. "MEASTEMP " never
                    // matches "TEMP " because the prefix must start at column 0.
                    token = validateNumber(lineTok.nextToken(), true);
                    if (token == null) {
                        // Invalid template in line
                        totalScan = false;
                    }
                }
                else {
                    totalScan = false;
                }
            }
            else if (inLine.toUpperCase().indexOf("MEASTEMP ") == 0) {
                // Must have exactly 2 tokens
                if (lineTok.countTokens() == 2) {
                    // Each limit command takes two numbers that may be signed and given in either
                    // order. Only the format is checked here; the low/high swap happens in the
                    // batch run.
                    String token0 = validateNumber(lineTok.nextToken(), true);
                    String token1 = validateNumber(lineTok.nextToken(), true);
                    if (token0 == null || token1 == null) {
                        // Invalid template in line
                        totalScan = false;
                    }
                }
                else {
                    totalScan = false;
                }
            }
            else if (inLine.toUpperCase().indexOf("HUMIDITY ") == 0) {
                // Must have exactly 2 tokens
                if (lineTok.countTokens() == 2) {
                    String token0 = validateNumber(lineTok.nextToken(), true);
                    String token1 = validateNumber(lineTok.nextToken(), true);
                    if (token0 == null || token1 == null) {
                        // Invalid template in line
                        totalScan = false;
                    }
                }
                else {
                    totalScan = false;
                }
            }
            else if (inLine.toUpperCase().indexOf("VOFSC ") == 0) {
                // Must have exactly 2 tokens
                if (lineTok.countTokens() == 2) {
                    String token0 = validateNumber(lineTok.nextToken(), true);
                    String token1 = validateNumber(lineTok.nextToken(), true);
                    if (token0 == null || token1 == null) {
                        // Invalid template in line
                        totalScan = false;
                    }
                }
                else {
                    totalScan = false;
                }
            }
            else if (inLine.toUpperCase().indexOf("VOF1_8VCORE ") == 0) {
                // Must have exactly 2 tokens
                if (lineTok.countTokens() == 2) {
                    String token0 = validateNumber(lineTok.nextToken(), true);
                    String token1 = validateNumber(lineTok.nextToken(), true);
                    if (token0 == null || token1 == null) {
                        // Invalid template in line
                        totalScan = false;
                    }
                }
                else {
                    totalScan = false;
                }
            }
            else if (inLine.toUpperCase().indexOf("VOFVCC ") == 0) {
                // Must have exactly 2 tokens
                if (lineTok.countTokens() == 2) {
                    String token0 = validateNumber(lineTok.nextToken(), true);
                    String token1 = validateNumber(lineTok.nextToken(), true);
                    if (token0 == null || token1 == null) {
                        // Invalid template in line
                        totalScan = false;
                    }
                }
                else {
                    totalScan = false;
                }
            }
            else if (inLine.toUpperCase().indexOf("VOFVBOOST ") == 0) {
                // Must have exactly 2 tokens
                if (lineTok.countTokens() == 2) {
                    String token0 = validateNumber(lineTok.nextToken(), true);
                    String token1 = validateNumber(lineTok.nextToken(), true);
                    if (token0 == null || token1 == null) {
                        // Invalid template in line
                        totalScan = false;
                    }
                }
                else {
                    totalScan = false;
                }
            }
            else if (inLine.toUpperCase().indexOf("VOF12VPOE ") == 0) {
                // Must have exactly 2 tokens
                if (lineTok.countTokens() == 2) {
                    String token0 = validateNumber(lineTok.nextToken(), true);
                    String token1 = validateNumber(lineTok.nextToken(), true);
                    if (token0 == null || token1 == null) {
                        // Invalid template in line
                        totalScan = false;
                    }
                }
                else {
                    totalScan = false;
                }
            }
            else if (inLine.toUpperCase().indexOf("VOF12EXTDC ") == 0) {
                // Must have exactly 2 tokens
                if (lineTok.countTokens() == 2) {
                    String token0 = validateNumber(lineTok.nextToken(), true);
                    String token1 = validateNumber(lineTok.nextToken(), true);
                    if (token0 == null || token1 == null) {
                        // Invalid template in line
                        totalScan = false;
                    }
                }
                else {
                    totalScan = false;
                }
            }
            else if (inLine.toUpperCase().indexOf("VOFBATT ") == 0) {
                // Must have exactly 2 tokens
                if (lineTok.countTokens() == 2) {
                    String token0 = validateNumber(lineTok.nextToken(), true);
                    String token1 = validateNumber(lineTok.nextToken(), true);
                    if (token0 == null || token1 == null) {
                        // Invalid template in line
                        totalScan = false;
                    }
                }
                else {
                    totalScan = false;
                }
            }
            else if (inLine.toUpperCase().indexOf("VOFV12BATT ") == 0) {
                // Must have exactly 2 tokens
                if (lineTok.countTokens() == 2) {
                    String token0 = validateNumber(lineTok.nextToken(), true);
                    String token1 = validateNumber(lineTok.nextToken(), true);
                    if (token0 == null || token1 == null) {
                        // Invalid template in line
                        totalScan = false;
                    }
                }
                else {
                    totalScan = false;
                }
            }
            else if (inLine.toUpperCase().indexOf("VOFSYSPWR ") == 0) {
                // Must have exactly 2 tokens
                if (lineTok.countTokens() == 2) {
                    String token0 = validateNumber(lineTok.nextToken(), true);
                    String token1 = validateNumber(lineTok.nextToken(), true);
                    if (token0 == null || token1 == null) {
                        // Invalid template in line
                        totalScan = false;
                    }
                }
                else {
                    totalScan = false;
                }
            }
            else if (inLine.toUpperCase().indexOf("IOFSYSPWR ") == 0) {
                // Must have exactly 2 tokens
                if (lineTok.countTokens() == 2) {
                    String token0 = validateNumber(lineTok.nextToken(), true);
                    String token1 = validateNumber(lineTok.nextToken(), true);
                    if (token0 == null || token1 == null) {
                        // Invalid template in line
                        totalScan = false;
                    }
                }
                else {
                    totalScan = false;
                }
            }
            else if (inLine.toUpperCase().indexOf("VOFVXSCORE ") == 0) {
                // Must have exactly 2 tokens
                if (lineTok.countTokens() == 2) {
                    String token0 = validateNumber(lineTok.nextToken(), true);
                    String token1 = validateNumber(lineTok.nextToken(), true);
                    if (token0 == null || token1 == null) {
                        // Invalid template in line
                        totalScan = false;
                    }
                }
                else {
                    totalScan = false;
                }
            }
            else if (inLine.toUpperCase().indexOf("BATTERYCHECK ") == 0) {
                // Must have exactly 2 tokens
                if (lineTok.countTokens() == 2) {
                    String token0 = validateNumber(lineTok.nextToken(), true);
                    String token1 = validateNumber(lineTok.nextToken(), true);
                    if (token0 == null || token1 == null) {
                        // Invalid template in line
                        totalScan = false;
                    }
                }
                else {
                    totalScan = false;
                }
            }
            else if (inLine.toUpperCase().indexOf("SLEEP ") == 0) {
                // Must have exactly 1 token of two hhmm tokens
                if (lineTok.countTokens() == 1) {
                    // The single argument must be h:m, with exactly two colon-separated parts and
                    // no sign. "1:30" is 90 minutes, while "-1:30" or "1:30:00" fail.
                    StringTokenizer timeTok = 
                            new StringTokenizer(lineTok.nextToken(), ":");
                    if (timeTok.countTokens() == 2) {
                        token = validateNumber(timeTok.nextToken(), false);
                        subToken = validateNumber(timeTok.nextToken(), false);
                        // (h*60+m)*60*1000 is computed in int before it is added to the long
                        // total, so one line must stay below about 596 hours.
                        if (token == null || subToken == null) {
                            // Invalid template in line
                            totalScan = false;
                        }
                        else {
                            // Running total for all sleeps
                            runSleepTime += (Misc.atoi(token)*60 + 
                                    Misc.atoi(subToken))*60*1000;
                        }
                    }
                    else {
                        // Not hhmm
                        totalScan = false;
                    }
                }
                else {
                    // More than 1 token on line
                    totalScan = false;
                }
            }
            else if (inLine.toUpperCase().indexOf("SUBTEST ") == 0) {
                // Allow 1 or 2 tokens with them in hhmm format
                if (lineTok.countTokens() == 1 || lineTok.countTokens() == 2) {
                    // The first argument is the test time and the optional second is the delay
                    // between cycle starts, both in h:m. Only the test time counts, because the
                    // run never lets a delay pass the end of the test time.
                    StringTokenizer timeTok = 
                            new StringTokenizer(lineTok.nextToken(), ":");
                    if (timeTok.countTokens() == 2) {
                        String testTime0 = validateNumber(timeTok.nextToken(), 
                                false);
                        String testTime1 = validateNumber(timeTok.nextToken(), 
                                false);
                        if (testTime0 == null || testTime1 == null) {
                            // Invalid template in line
                            totalScan = false;
                        }
                        else {
                            // Save test duration as part of the sleep total
                            runSleepTime += (Misc.atoi(testTime0)*60 + 
                                    Misc.atoi(testTime1))*60*1000;
                        }
                        
                        // If more tokens, they must be the same time format
                        if (lineTok.hasMoreTokens()) {
                            StringTokenizer delayTok = 
                                    new StringTokenizer(lineTok.nextToken(), 
                                    ":");
                            
                            // Must have 2 tokens for valid hhmm format
                            if (delayTok.countTokens() == 2) {
                                testTime0 = validateNumber(delayTok.nextToken(), 
                                        false);
                                testTime1 = validateNumber(delayTok.nextToken(), 
                                        false);
                                if (testTime0 == null || testTime1 == null) {
                                    // Invalid template in line
                                    totalScan = false;
                                }
                            }
                            else {
                                // Not hhmm
                                totalScan = false;
                            }
                        }
                    }
                    else {
                        // Not hhmm
                        totalScan = false;
                    }
                }
                else {
                    // More than 2 tokens
                    totalScan = false;
                }
            }
            else if (inLine.toUpperCase().indexOf("RHCOMMAND ") == 0) {
                // Allow 2 or more tokens
                if (lineTok.countTokens() >= 2) {
                    // 1st set is run time in seconds
                    token = validateNumber(lineTok.nextToken(), false);
                    // The first argument is whole seconds with no sign, so "120" adds 120,000 ms.
                    // At least one command word must follow it.
                    if (token != null) {
                        // Add the command run time to the total
                        runSleepTime +=
                                Misc.atol(token)*1000;
                    }
                    else {
                        // No time defined on line
                        totalScan = false;
                    }
                }
                else {
                    // None or only 1 token
                    totalScan = false;
                }
            }
            else if (inLine.toUpperCase().indexOf("RTSETUP") == 0) {
                // Should be NO more tokens
                if (lineTok.countTokens() >= 1) {
                    // RTSETUP takes no arguments. Like RTFINISH, its prefix has no trailing space.
                    totalScan = false;
                }
            }
            else if (inLine.toUpperCase().indexOf("RTFINISH") == 0) {
                // Must be one or more tokens (RT tests)
                if (lineTok.countTokens() < 1) {
                    // RTFINISH needs at least one result file name.
                    totalScan = false;
                }
            }
            else {
                // An unknown command shows its own message and clears lastLine, so the generic
                // message below does not replace it.
                statusMsg("Invalid sequence command: "+inLine);
                totalScan = false;
                lastLine = false;
            }
        }
        try {
            reader.close();
        }
        catch (IOException ioex) {
        }
        
        // Whole file scanned without errors?
        if (totalScan) {
            // _testStartTime is zero when no batch run is active. Otherwise the estimate becomes
            // the time remaining. Example: 8,220,000 ms planned with 30 min elapsed leaves
            // 6,420,000 ms, shown as 01:47.
            if (_testStartTime == 0) {
                // Not running test
                GUI.info("Estimated run time: "+
                        timeToHHMM(runSleepTime)+" (hh:mm)");
            }
            else {
                // Test was started
                long timeRemaining = 
                        runSleepTime-(System.currentTimeMillis()-_testStartTime);
                if (timeRemaining >= 0) {
                    GUI.info("Test should complete in: "+
                            timeToHHMM(timeRemaining)+" (hh:mm)");
                }
                else {
                    // A negative remainder means the run has outlasted the estimate. The sign is
                    // flipped so the message reads as time ago.
                    GUI.info("Test should have completed: "+
                            timeToHHMM(-timeRemaining)+" (hh:mm) ago");
                }
            }
        }
        else if (lastLine) {
            // command and inLine still hold the failing line, because the loop stopped on it.
            statusMsg("Invalid "+command+" command: "+inLine);
        }
                
        return;
    }
    
    /**
     * Button handler to start units discovery.
     * 
     * @param e action event
     */
    void discoverButton_actionPerformed(ActionEvent e) {
        // Discovery runs off the event thread because each address can wait on ping and telnet
        // timeouts.
        DiscoveryWorker dw = new DiscoveryWorker(this);
        dw.start();
    }
    
    /**
     * Button handler to start consecutive testing. This routine starts the
     * BatchTestWorker thread and returns.
     * 
     * @param e action event
     */
    void startButton_actionPerformed(ActionEvent e) {
        // Stamp the test start time. The actual test runs in the test worker
        // thread.
        _testStartTime = System.currentTimeMillis();
        // The start time is stamped and the worker reference assigned before start(). Scan can
        // then report the time remaining, and the worker's first table redraw already sees a run
        // in progress and disables Start and Discover.
        _batchTestWorker = new BatchTestWorker(this);
        _batchTestWorker.start();
        statusMsg("Test running");
    }
    
    /**
     * Button handler to abort the worker threads.
     * 
     * @param e action event
     */
    void abortButton_actionPerformed(ActionEvent e) {
        if (_batchTestWorker != null) {
            System.out.println("ABORT button");
            // Only a flag is set. The worker notices it at its next poll, which can be up to 5 s
            // away during SLEEP or subtest delays and up to 2 s while waiting on units.
            _batchTestWorker.abortTest();
            statusMsg("Test aborted");
        }
        // Cleared even when no worker exists, so Scan goes back to a plain estimate.
        _testStartTime = 0;
    }
    
    /**
     * Button handler to display the Setup dialog.
     * 
     * @param e action event
     */
    void setupButton_actionPerformed(ActionEvent e) {
        SlateTestSetupDlg setupDlg;
        Dimension dlgSize;
        Dimension frmSize;
        Point loc;
        
        // Create the dialog
        setupDlg = new SlateTestSetupDlg(this);
        
        // Get the size of the dialog
        dlgSize = setupDlg.getPreferredSize();
        
        // Get the size and location of the parent form
        frmSize = this.getSize();
        // Centering uses x = (frame width - dialog width) / 2 + frame x. A 600x300 frame at
        // 100,100 with a 400x200 dialog puts the dialog at 200,150.
        loc = this.getLocation();
        
        // Position the dialog in the center of the frame
        setupDlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x,
        (frmSize.height - dlgSize.height) / 2 + loc.y);
        
        // Show the dialog modal
        setupDlg.setModal(true);
        // The dialog is modal, so show() blocks this handler until the dialog closes.
        setupDlg.show();
    }
    
    /**
     * Button handler to display the About dialog.
     * 
     * @param e action event
     */
    void aboutButton_actionPerformed(ActionEvent e) {
        GUI.info("SlateTest - v"+_version+"\nCopyright (c) 2006-2009, "+
        "Example Devices Corp.");
    }
    
    /**
     * Handler to validate a text string number. The routine accepts digits
     * and decimal points, and optional + and - signs. White space is not
     * allowed.
     * 
     * @param number the text string to validate
     * @param decPtOk true if + and - signs are allowed
     * @return null if invalid, or the string
     */
    String validateNumber(String number, boolean decPtOk) {
        // This is a character check only. Digits and '.' are always accepted; '+' and '-' only
        // when decPtOk is true. Structure is not checked, so "1.2.3" or "+-" pass, and an empty
        // string is returned as is, not null.
        char achar;
        
        for (int i = 0; i < number.length(); i++) {
            achar = number.charAt(i);
            if ((achar < '0' || achar > '9') && achar != '.' && 
                    (!decPtOk || (achar != '-' && achar != '+'))) {
                // Invalid character
                number = null;
                break;
            }
        }
        return(number);
    }
    
    /**
     * Routine called by test thread to change the temperature, unless the
     * ignore temperature setting is set in the setup dialog.
     * 
     * @param temperature the temperature to set
     * @return true if no error, else false
     */
    boolean setTheTemperature(int temperature) {
        // true means the command ran or was skipped. false comes only from an exception in the
        // external command. With the ignore-chamber setting on, nothing is run.
        boolean retErr = true;
        
        if (!SlateTestSetupDlg.getIgnoreChamber()) {
            try {
                // The temperature is passed as whole degrees on the settemp command line.
                SystemCall.run("settemp "+temperature, false);
            }
            catch (Exception e) {
                UserMsg.error("*** Can't set temperature: "+e.getMessage());
                retErr = false;
            }
        }
        return(retErr);
    }
    
    /**
     * Utility routine to convert a time value (in milliseconds) into a string.
     * The string has the format mmm dd, yyyy  hh:mm:ss.mmm, either in local
     * time or in GMT.
     * 
     * @param sysTime2 system time in milliseconds.
     * @param localTimeFlag true if local time desired.
     * @return converted string, without any new line terminators, or "none"
     * if the time is 0
     */
    public static String convertTime(long sysTime2, boolean localTimeFlag) {
        int mpoffset;
        
        StringBuffer timeStr = new StringBuffer();
        Calendar cal;
        
        // Zero is treated as no time and returns "none" before any calendar is built.
        if (sysTime2 == 0L) return ("none");
        
        if (localTimeFlag) {
            // Build local system time string
            cal = new LocalCalendar(sysTime2);
        }
        else {
            // Build GMT time string
            cal = new GMTCalendar(sysTime2);
        }
        
        // Add date
        mpoffset = cal.get(Calendar.MONTH) * 3;
        // The month index 0-11 times 3 picks a three-letter name. March is index 2, offset 6,
        // giving "Mar".
        timeStr.append("JanFebMarAprMayJunJulAugSepOctNovDec"
        .substring(mpoffset, mpoffset + 3));
        // Day and year are appended unpadded. Hour through millisecond go through Misc.itoa with
        // widths 2 and 3.
        timeStr.append(" " + cal.get(Calendar.DAY_OF_MONTH));
        timeStr.append(", " + cal.get(Calendar.YEAR));
        
        // Add time
        timeStr.append("  " + Misc.itoa(cal
        .get(Calendar.HOUR_OF_DAY), 2));
        timeStr.append(":" + Misc.itoa(cal
        .get(Calendar.MINUTE), 2));
        timeStr.append(":" + Misc.itoa(cal
        .get(Calendar.SECOND), 2));
        timeStr.append("." + Misc.itoa(cal
        .get(Calendar.MILLISECOND), 3));
        
        return ((timeStr.toString()));
    }
    
    /**
     * Utility to convert milliseconds to formatted hhmm string.
     * 
     * @param milli value in milli seconds.
     * @return formatted hhmm string.
     */
    String timeToHHMM(long milli) {
        // Rounds to the nearest second, then to the nearest minute. 5,429,000 ms gives 5429 s,
        // then (5429+30)/60 = 90 min, shown as "01:30". 89,500 ms gives 90 s, then 2 min, shown as
        // "00:02". Hours are not capped, so 100 h prints "100:00". Negative input gets a leading
        // '-'.
        String returnStr = "";
        String sign = "";
        // No grouping and a minimum of two integer digits gives zero padding without thousands
        // separators.
        DecimalFormat df = new DecimalFormat();
        
        df.setMinimumFractionDigits(0);
        df.setMaximumFractionDigits(0);
        df.setMinimumIntegerDigits(2);
        df.setGroupingUsed(false);
        if (milli < 0) {
            sign = "-";
            milli = -milli;
        }
        
        long time = (milli + 500) / 1000;
        time =  (time + 30) / 60;
        returnStr += ":"+df.format(time % 60);
        time /= 60;
        
        returnStr = sign + df.format(time) + returnStr;
        
        return (returnStr);
    }
    
    /**
     * Utility to convert milliseconds to formatted hhmmss string.
     * 
     * @param milli value in milli seconds.
     * @return formatted hhmmss string.
     */
    String timeToHHMMSS(long milli) {
        // Rounds to the nearest second only. 3,725,400 ms gives 3725 s, shown as "01:02:05".
        String returnStr = "";
        String sign = "";
        DecimalFormat df = new DecimalFormat();
        
        df.setMinimumFractionDigits(0);
        df.setMaximumFractionDigits(0);
        df.setMinimumIntegerDigits(2);
        df.setGroupingUsed(false);
        if (milli < 0) {
            sign = "-";
            milli = -milli;
        }
        
        long time = (milli + 500) / 1000;
        
        returnStr =  ":"+df.format(time % 60);
        time /= 60;
        returnStr = ":"+df.format(time % 60) + returnStr;
        time /= 60;
        returnStr = sign + df.format(time) + returnStr;
        
        return (returnStr);
    }
    
    /**
     * Utility to print out a status message. This routine only displays the
     * message. It does NOT save it.
     * 
     * @param msg the message to display
     */
    void statusMsg(String msg) {
        statusBar.setText(msg);
    }
    
    /**
     * Utility to print out a script file message. This routine only displays the
     * message. It does NOT save it.
     * 
     * @param msg the message to display
     */
    void scriptMsg(String msg) {
        scriptBar.setText(msg);
    }
    
    /**
     * Routine called by the BatchTestWorker class to initialize the JTextArea
     * in the GUI.
     */
    void initGUIForTest() {
        textArea.setText("");
    }
    
    /**
     * Routine called by the BatchTestWorker class to add output to the JTextArea.
     * The string must not include a new line character.
     * 
     * @param text the text to add
     */
    void addToGUI(String text) {
        // The caller's text must not end in a newline. The platform line separator is appended
        // here, and the view is scrolled to the end.
        textArea.append(text);
        textArea.append(System.getProperty("line.separator"));
        kScroller.scroll();
    }
    
    /**
     * Routine called by the BatchTestWorker class to get the base directory for this
     * session.
     * @return the base directory without path terminator.
     */
    String getBaseDir() {
        // The working directory at startup, without a trailing separator. All report folders are
        // built under it.
        return(_baseDir);
    }
    
    /**
     * Routine called by the test worker threads to update the table information
     * in the middle portion of the screen.
     * 
     * @param scrollPane reference to the JScrollPane panel
     */
    void updateGUIDisplay(JScrollPane scrollPane) {
        // Rebuilds the whole unit table on each call and installs it as the scroll pane's view.
        // Every row must hold exactly 13 cells: the header row, the "All" row, and one row per
        // unit. Because rows are set, GridLayout ignores setColumns(16) and derives 13 columns
        // from the cell count.
        JPanel mainPanel = new JPanel();
        JPanel viewPanel;
        JLabel label;
        JCheckBox testCheck;
        GridLayout gl;
        Font font;
        // Becomes false if any unit reports a test in progress. Together with a null
        // _batchTestWorker, it decides whether Discover and Start are enabled.
        boolean notTesting = true;
        
        // Add the main panel for the port info
        mainPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        
        // Create the port panel and add the header labels
        viewPanel = new JPanel();
        gl = new GridLayout();
        font = new Font("Dialog", Font.BOLD, 14);
        gl.setHgap(4);
        gl.setVgap(1);
        gl.setColumns(16);
        // The two extra rows hold the header labels and the "All" check boxes.
        gl.setRows(TestUnit.count()+2);
        viewPanel.setLayout(gl);
        label = new JLabel("Eth0");
        label.setFont(font);
        viewPanel.add(label);
        label = new JLabel("Eth1");
        label.setFont(font);
        viewPanel.add(label);
        label = new JLabel("S/N");
        label.setFont(font);
        viewPanel.add(label);
        label = new JLabel("General");
        label.setFont(font);
        viewPanel.add(label);
        label = new JLabel("Serial");
        label.setFont(font);
        viewPanel.add(label);
        label = new JLabel("CF 1");
        label.setFont(font);
        viewPanel.add(label);
        label = new JLabel("CF 2");
        label.setFont(font);
        viewPanel.add(label);
        label = new JLabel("SD Card");
        label.setFont(font);
        viewPanel.add(label);
        label = new JLabel("GPIO");
        label.setFont(font);
        viewPanel.add(label);
        label = new JLabel("Info");
        label.setFont(font);
        viewPanel.add(label);
        label = new JLabel("Test");
        label.setFont(font);
        viewPanel.add(label);
        label = new JLabel("Reset");
        label.setFont(font);
        viewPanel.add(label);
        label = new JLabel("Testing");
        label.setFont(font);
        viewPanel.add(label);
        
        // Create the row for the title enable check box
        viewPanel.add(new JLabel(""));      // Eth0
        viewPanel.add(new JLabel(""));      // Eth1
        viewPanel.add(new JLabel(""));      // SN
        // The "All" boxes pass column indices 0-5 in the order General, Serial, CF 1, CF 2, SD
        // Card, GPIO. Their initial states are on, on, off, off, off, on.
        testCheck = new JCheckBox("All",true);
        testCheck.addActionListener(new AllSelect_setupButton_actionAdapter(this, testCheck, 0));
        viewPanel.add(testCheck);
        testCheck = new JCheckBox("All",true);
        testCheck.addActionListener(new AllSelect_setupButton_actionAdapter(this, testCheck, 1));
        viewPanel.add(testCheck);
        testCheck = new JCheckBox("All",false);
        testCheck.addActionListener(new AllSelect_setupButton_actionAdapter(this, testCheck, 2));
        viewPanel.add(testCheck);
        testCheck = new JCheckBox("All",false);
        testCheck.addActionListener(new AllSelect_setupButton_actionAdapter(this, testCheck, 3));
        viewPanel.add(testCheck);
        testCheck = new JCheckBox("All",false);
        testCheck.addActionListener(new AllSelect_setupButton_actionAdapter(this, testCheck, 4));
        viewPanel.add(testCheck);
        testCheck = new JCheckBox("All",true);
        testCheck.addActionListener(new AllSelect_setupButton_actionAdapter(this, testCheck, 5));
        viewPanel.add(testCheck);
        
        // 4 empty places for the filler; Info, Test, Reset, Testing buttons
        viewPanel.add(new JLabel(""));
        viewPanel.add(new JLabel(""));
        viewPanel.add(new JLabel(""));
        viewPanel.add(new JLabel(""));
        
        // Add information from the active test units
        for (int i = 0; i < TestUnit.count(); i++) {
            // The per-unit components come from TestUnit and are reused on every rebuild. Adding
            // one here moves it out of the previous panel.
            viewPanel.add(new JLabel(TestUnit.getEth1(i)));
            viewPanel.add(new JLabel(TestUnit.getEth2(i)));
            viewPanel.add(new JLabel(TestUnit.getSN(i)));
            viewPanel.add(TestUnit.generalSelect(i));
            viewPanel.add(TestUnit.serialSelect(i));
            viewPanel.add(TestUnit.cf1Select(i));
            viewPanel.add(TestUnit.cf2Select(i));
            viewPanel.add(TestUnit.sdSelect(i));
            viewPanel.add(TestUnit.gpioSelect(i));
            viewPanel.add(TestUnit.infoButton(i));
            // Is a test running?
            if (TestUnit.testInProgress(i)) {
                notTesting = false;
            }
            viewPanel.add(TestUnit.testButton(i));
            // Per-unit Test and Reset are locked both during a batch run and while that unit runs
            // its own test.
            if (_batchTestWorker != null || TestUnit.testInProgress(i)) {
                TestUnit.testButton(i).setEnabled(false);
            }
            else {
                TestUnit.testButton(i).setEnabled(true);
            }
            viewPanel.add(TestUnit.resetButton(i));
            if (_batchTestWorker != null || TestUnit.testInProgress(i)) {
                TestUnit.resetButton(i).setEnabled(false);
            }
            else {
                TestUnit.resetButton(i).setEnabled(true);
            }
            viewPanel.add(TestUnit.currentTest(i));
        }
        
        // Check if new discovery is allowed
        _discoverButton.setEnabled(notTesting && _batchTestWorker == null);
        // Check if we can start
        _startButton.setEnabled(notTesting && _batchTestWorker == null);
        
        // Add contents into the main panel and display
        mainPanel.add(viewPanel);
        // Adding to the viewport replaces its previous view.
        scrollPane.getViewport().add(mainPanel,null);
        
        return;
    }
    
    /**
     * Inner class to create a worker thread for performing the test functions.
     */
    class BatchTestWorker extends Thread {
        /**
         * This is a bit in the SOH flags column. When set, the row is checked against the
         * BATTERYCHECK window instead of the temperature-derived battery limits.
         */
        static final int DIAG_MODE_MASK = 0x1000;
        /**
         * Cleared by abortTest from the event thread. Every wait loop in run() checks it.
         */
        boolean         running;        // if true, thread is running
        SlateTestFrame  _stf;           // reference to frame for testing
        
        /**
         * Constructor for the BatchTestWorker object
         * 
         * @param stf Parent frame.
         */
        BatchTestWorker(SlateTestFrame stf) {
            _stf = stf;
            
            running = false;    // created but not yet started
        }
        
        public void interrupt() {
            super.interrupt();
        }
        
        /**
         * Routine to set the abort flag which aborts the main run loop
         */
        public void abortTest() {
            // Remove this thread
            running = false;
        }
        
        /**
         * Debug routine to show actual time and type of test.
         * 
         * @param serial unit serial number
         * @param tag optional tag, might be null or ""
         * @param str the string to output along with the time.
         */
        public void debugLog(String serial, String tag, String str) {
            // Writes to standard output with the GMT time, tagged "btw:". A null tag prints as
            // "null".
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            String timeStr = sdf.format(new Date());
            System.out.println("btw: "+timeStr+": "+serial+" "+tag+" "+str);
        }
        
        /**
         * Runs the script line by line until end of file, an invalid line, or an abort. It then
         * writes batch.txt and one report per unit into <baseDir>/<end-time name>/, and copies
         * testlogs and the script there. Finally it clears the worker reference and redraws the
         * table, which releases the buttons. All limit fields are reset first, so each run uses
         * only the limit lines in its own script.
         */
        public void run() {
            int minTemperature;
            int maxTemperature;
            long currentTime;
            long testCurrentTime;               // temp time variable
            BufferedReader reader = null;       // script file reader
            int sleepUnit = 0;                  // sleep time
            long sleepTest = 0;                 // sleep time for test
            long sleepDelay = 0;                // sleep time delay
            int diagTestCycles = 0;             // test cycle count
            boolean abortFlag = false;          // if true, test was aborted
            File testlogs = new File("testlogs");
            BufferedReader readTestResult;
            String line;
            
            // Enable the Abort button
            SlateTestFrame._abortButton.setEnabled(true);
            
            // Set the running flag
            running = true;
            // Called after running is set and after the Start handler has assigned
            // _batchTestWorker. The table is therefore drawn with Test, Reset, Start and Discover
            // disabled for the run.
            updateGUIDisplay(jScrollPane1);
            
            // Start the test timer
            currentTime = System.currentTimeMillis();
            
            // Initialize the temperature
            minTemperature = Integer.MAX_VALUE;
            // These are sentinels. If no TEMP line runs, minTemperature stays at MAX_VALUE, and
            // the reports print "N/A" for the range.
            maxTemperature = Integer.MIN_VALUE;
            // The static commanded temperature restarts at 25 for each run.
            _commandedTemperature = 25;
            
            // Initialize the test limits
            _measTempCheck = false;      // assume no checks
            _lowMeasTemp = 0.0;
            _highMeasTemp = 0.0;
            _humidityCheck = false;      // assume no checks
            _lowHumidity = 0.0;
            _highHumidity = 0.0;
            _vofSCCheck = false;
            _lowVofSC = 0.0;
            _highVofSC = 0.0;
            _vof1_8VCoreCheck = false;
            _lowVof1_8VCore = 0.0;
            _highVof1_8VCore = 0.0;
            _vofVCCCheck = false;
            _lowVofVCC = 0.0;
            _highVofVCC = 0.0;
            _vofVBoostCheck = false;
            _lowVofVBoost = 0.0;
            _highVofVBoost = 0.0;
            _vof12VPOECheck = false;
            _lowVof12VPOE = 0.0;
            _highVof12VPOE = 0.0;
            _vof12ExtDCCheck = false;
            _lowVof12ExtDC = 0.0;
            _highVof12ExtDC = 0.0;
            _vofBattCheck = false;
            _lowVofBatt = 0.0;
            _highVofBatt = 0.0;
            _vofV12BattCheck = false;
            _lowVofV12Batt = 0.0;
            _highVofV12Batt = 0.0;
            _vofSysPwrCheck = false;
            _lowVofSysPwr = 0.0;
            _highVofSysPwr = 0.0;
            _iofSysPwrCheck = false;
            _lowIofSysPwr = 0.0;
            _highIofSysPwr = 0.0;
            _vofVXSCoreCheck = false;
            _lowVofVXSCore = 0.0;
            _highVofVXSCore = 0.0;
            _batteryCheck = false;
            _lowBatteryCheck = 0.0;
            _highBatteryCheck = 0.0;
            
            // Initialize the test cycle count
            diagTestCycles = 0;
            
            // Initialize the abort flag
            abortFlag = false;
            
            // Clear previous test log directory contents
            if (testlogs.exists()) {
                // Only direct entries are deleted. File.delete fails on a non-empty folder, so
                // such subfolders remain. Old SOH files are removed so a unit that writes none
                // this run is reported as missing rather than judged on stale data.
                File[] testFiles = testlogs.listFiles();
                for (int m = 0; m < testFiles.length; m++) {
                	testFiles[m].delete();
                }
            }
            else {
                testlogs.mkdirs();
            }
            
            // Attempt to open the file as read-only
            try {
                reader = new BufferedReader(new FileReader( new File(
                SlateTestSetupDlg.getScriptFile())));
            }
            catch (FileNotFoundException fex) {
                statusMsg("Script file not found at scan!");
            }
            
            // A new list for each run, filled by RTFINISH lines. A non-empty list later triggers
            // the data download and the per-test sections of each unit report.
            _digitizerTests = new Vector();
            // If successful file open, process commands
            if (reader != null) {
                String inLine = null;
                String command = null;
                String token = null;
                String subToken1;
                String subToken2;
                String delayToken;
                // cont stops the script at the first error. checkLastLine is cleared when a
                // specific message has already been shown, so the final status does not replace
                // it.
                boolean cont = true;
                boolean checkLastLine = true;
                // Counts non-empty lines, comments included. Empty lines are not counted, so the
                // number shown can be lower than the file's own line number when the script has
                // blank lines.
                int lineCount = 0;
                
                // Read a line from the file
                while (cont && running) {
                    try {
                        // Read a line in
                        inLine = reader.readLine();
                    }
                    catch (IOException ioex) {
                        // A read error ends the script like end of file, and the reports are still
                        // written.
                        break;
                    }
                    
                    // Break out if end of file
                    if (inLine != null) {
                        // Check for valid line section
                        if (inLine.length() > 0) {
                            // Comment lines are counted too
                            lineCount++;
                            
                            // Ignore comment lines (first character is # or ;)
                            switch (inLine.getBytes()[0]) {
                                case '#':
                                case ';':
                                    continue;
                                
                                default:
                                    // Fall out and process line
                                    break;
                            }
                        }
                        else {
                            // Empty line, continue on through exit
                            continue;
                        }
                    }
                    else {
                        // End of file
                        break;
                    }
                    
                    // If at this point, parse the line
                    StringTokenizer lineTok = new StringTokenizer(inLine);
                    
                    // Get the test sequence command
                    command = lineTok.nextToken();
                    
                    // Show what line is being processed
                    statusMsg("Line "+lineCount+": "+inLine);
                    
                    // Process each script command...
                    // Start with TEMP. There should be exactly 1 number token
                    if (inLine.toUpperCase().indexOf("TEMP ") == 0) {
                        // Must have exactly 1 token
                        if (lineTok.countTokens() == 1) {
                            // TEMP takes signed whole degrees. Min and max are updated before the
                            // chamber call, so a failed set still shows in the reported range.
                            token = SlateTestFrame.this.validateNumber(lineTok.nextToken(), true);
                            if (token != null) {
                                // Get temperature
                                _commandedTemperature = Misc.atoi(token);
                                // Save min and max
                                if (_commandedTemperature > maxTemperature) {
                                    maxTemperature = _commandedTemperature;
                                }
                                if (_commandedTemperature < minTemperature) {
                                    minTemperature = _commandedTemperature;
                                }
                                // Send command to the chamber
                                if (!SlateTestFrame.this.setTheTemperature(_commandedTemperature)) {
                                    // A chamber failure stops the script. continue goes straight
                                    // to the loop test, which then ends.
                                    statusMsg("Could not set temperature: "+inLine);
                                    cont = false;
                                    continue;
                                }
                            }
                            else {
                                // Invalid template in line
                                cont = false;
                            }
                        }
                        else {
                            cont = false;
                        }
                    }
                    else if (inLine.toUpperCase().indexOf("MEASTEMP ") == 0) {
                        // Must have exactly 2 tokens
                        if (lineTok.countTokens() == 2) {
                            String token0 = SlateTestFrame.this.validateNumber(lineTok.nextToken(), true);
                            String token1 = SlateTestFrame.this.validateNumber(lineTok.nextToken(), true);
                            if (token0 != null &&
                                    token1 != null) {
                                // Save the window values
                                _lowMeasTemp = Misc.atod(token0);
                                // Values may be given in either order and are swapped so that low
                                // <= high. Setting the values also enables the check. The other
                                // limit commands below follow the same rule.
                                _highMeasTemp = Misc.atod(token1);
                                // Make sure they're in order
                                if (_lowMeasTemp > _highMeasTemp) {
                                    double a = _lowMeasTemp;
                                    _lowMeasTemp = _highMeasTemp;
                                    _highMeasTemp = a;
                                }
                                // Enable this check
                                _measTempCheck = true;
                            }
                            else {
                                // Invalid template in line
                                cont = false;
                            }
                        }
                    }
                    else if (inLine.toUpperCase().indexOf("HUMIDITY ") == 0) {
                        // Must have exactly 2 tokens
                        if (lineTok.countTokens() == 2) {
                            String token0 = SlateTestFrame.this.validateNumber(lineTok.nextToken(), true);
                            String token1 = SlateTestFrame.this.validateNumber(lineTok.nextToken(), true);
                            if (token0 != null &&
                                    token1 != null) {
                                // Save the window values
                                _lowHumidity = Misc.atod(token0);
                                _highHumidity = Misc.atod(token1);
                                // Make sure they're in order
                                if (_lowHumidity > _highHumidity) {
                                    double a = _lowHumidity;
                                    _lowHumidity = _highHumidity;
                                    _highHumidity = a;
                                }
                                // Enable this check
                                _humidityCheck = true;
                            }
                            else {
                                // Invalid template in line
                                cont = false;
                            }
                        }
                    }
                    else if (inLine.toUpperCase().indexOf("VOFSC ") == 0) {
                        // Must have exactly 2 tokens
                        if (lineTok.countTokens() == 2) {
                            String token0 = SlateTestFrame.this.validateNumber(lineTok.nextToken(), true);
                            String token1 = SlateTestFrame.this.validateNumber(lineTok.nextToken(), true);
                            if (token0 != null &&
                                    token1 != null) {
                                // Save the window values
                                _lowVofSC = Misc.atod(token0);
                                _highVofSC = Misc.atod(token1);
                                // Make sure they're in order
                                if (_lowVofSC > _highVofSC) {
                                    double a = _lowVofSC;
                                    _lowVofSC = _highVofSC;
                                    _highVofSC = a;
                                }
                                // Enable this check
                                _vofSCCheck = true;
                            }
                            else {
                                // Invalid template in line
                                cont = false;
                            }
                        }
                    }
                    else if (inLine.toUpperCase().indexOf("VOF1_8VCORE ") == 0) {
                        // Must have exactly 2 tokens
                        if (lineTok.countTokens() == 2) {
                            String token0 = SlateTestFrame.this.validateNumber(lineTok.nextToken(), true);
                            String token1 = SlateTestFrame.this.validateNumber(lineTok.nextToken(), true);
                            if (token0 != null &&
                                    token1 != null) {
                                // Save the window values
                                _lowVof1_8VCore = Misc.atod(token0);
                                _highVof1_8VCore = Misc.atod(token1);
                                // Make sure they're in order
                                if (_lowVof1_8VCore > _highVof1_8VCore) {
                                    double a = _lowVof1_8VCore;
                                    _lowVof1_8VCore = _highVof1_8VCore;
                                    _highVof1_8VCore = a;
                                }
                                // Enable this check
                                _vof1_8VCoreCheck = true;
                            }
                            else {
                                // Invalid template in line
                                cont = false;
                            }
                        }
                    }
                    else if (inLine.toUpperCase().indexOf("VOFVCC ") == 0) {
                        // Must have exactly 2 tokens
                        if (lineTok.countTokens() == 2) {
                            String token0 = SlateTestFrame.this.validateNumber(lineTok.nextToken(), true);
                            String token1 = SlateTestFrame.this.validateNumber(lineTok.nextToken(), true);
                            if (token0 != null &&
                                    token1 != null) {
                                // Save the window values
                                _lowVofVCC = Misc.atod(token0);
                                _highVofVCC = Misc.atod(token1);
                                // Make sure they're in order
                                if (_lowVofVCC > _highVofVCC) {
                                    double a = _lowVofVCC;
                                    _lowVofVCC = _highVofVCC;
                                    _highVofVCC = a;
                                }
                                // Enable this check
                                _vofVCCCheck = true;
                            }
                            else {
                                // Invalid template in line
                                cont = false;
                            }
                        }
                    }
                    else if (inLine.toUpperCase().indexOf("VOFVBOOST ") == 0) {
                        // Must have exactly 2 tokens
                        if (lineTok.countTokens() == 2) {
                            String token0 = SlateTestFrame.this.validateNumber(lineTok.nextToken(), true);
                            String token1 = SlateTestFrame.this.validateNumber(lineTok.nextToken(), true);
                            if (token0 != null &&
                                    token1 != null) {
                                // Save the window values
                                _lowVofVBoost = Misc.atod(token0);
                                _highVofVBoost = Misc.atod(token1);
                                // Make sure they're in order
                                if (_lowVofVBoost > _highVofVBoost) {
                                    double a = _lowVofVBoost;
                                    _lowVofVBoost = _highVofVBoost;
                                    _highVofVBoost = a;
                                }
                                // Enable this check
                                _vofVBoostCheck = true;
                            }
                            else {
                                // Invalid template in line
                                cont = false;
                            }
                        }
                    }
                    else if (inLine.toUpperCase().indexOf("VOF12VPOE ") == 0) {
                        // Must have exactly 2 tokens
                        if (lineTok.countTokens() == 2) {
                            String token0 = SlateTestFrame.this.validateNumber(lineTok.nextToken(), true);
                            String token1 = SlateTestFrame.this.validateNumber(lineTok.nextToken(), true);
                            if (token0 != null &&
                                    token1 != null) {
                                // Save the window values
                                _lowVof12VPOE = Misc.atod(token0);
                                _highVof12VPOE = Misc.atod(token1);
                                // Make sure they're in order
                                if (_lowVof12VPOE > _highVof12VPOE) {
                                    double a = _lowVof12VPOE;
                                    _lowVof12VPOE = _highVof12VPOE;
                                    _highVof12VPOE = a;
                                }
                                // Enable this check
                                _vof12VPOECheck = true;
                            }
                            else {
                                // Invalid template in line
                                cont = false;
                            }
                        }
                    }
                    else if (inLine.toUpperCase().indexOf("VOF12EXTDC ") == 0) {
                        // Must have exactly 2 tokens
                        if (lineTok.countTokens() == 2) {
                            String token0 = SlateTestFrame.this.validateNumber(lineTok.nextToken(), true);
                            String token1 = SlateTestFrame.this.validateNumber(lineTok.nextToken(), true);
                            if (token0 != null &&
                                    token1 != null) {
                                // Save the window values
                                _lowVof12ExtDC = Misc.atod(token0);
                                _highVof12ExtDC = Misc.atod(token1);
                                // Make sure they're in order
                                if (_lowVof12ExtDC > _highVof12ExtDC) {
                                    double a = _lowVof12ExtDC;
                                    _lowVof12ExtDC = _highVof12ExtDC;
                                    _highVof12ExtDC = a;
                                }
                                // Enable this check
                                _vof12ExtDCCheck = true;
                            }
                            else {
                                // Invalid template in line
                                cont = false;
                            }
                        }
                    }
                    else if (inLine.toUpperCase().indexOf("VOFBATT ") == 0) {
                        // Must have exactly 2 tokens
                        if (lineTok.countTokens() == 2) {
                            String token0 = SlateTestFrame.this.validateNumber(lineTok.nextToken(), true);
                            String token1 = SlateTestFrame.this.validateNumber(lineTok.nextToken(), true);
                            if (token0 != null &&
                                    token1 != null) {
                                // Save the window values
                                _lowVofBatt = Misc.atod(token0);
                                _highVofBatt = Misc.atod(token1);
                                // Make sure they're in order
                                if (_lowVofBatt > _highVofBatt) {
                                    double a = _lowVofBatt;
                                    _lowVofBatt = _highVofBatt;
                                    _highVofBatt = a;
                                }
                                // Enable this check
                                _vofBattCheck = true;
                            }
                            else {
                                // Invalid template in line
                                cont = false;
                            }
                        }
                    }
                    else if (inLine.toUpperCase().indexOf("VOFV12BATT ") == 0) {
                        // Must have exactly 2 tokens
                        if (lineTok.countTokens() == 2) {
                            String token0 = SlateTestFrame.this.validateNumber(lineTok.nextToken(), true);
                            String token1 = SlateTestFrame.this.validateNumber(lineTok.nextToken(), true);
                            if (token0 != null &&
                                    token1 != null) {
                                // Save the window values
                                _lowVofV12Batt = Misc.atod(token0);
                                _highVofV12Batt = Misc.atod(token1);
                                // Make sure they're in order
                                if (_lowVofV12Batt > _highVofV12Batt) {
                                    double a = _lowVofV12Batt;
                                    _lowVofV12Batt = _highVofV12Batt;
                                    _highVofV12Batt = a;
                                }
                                // Enable this check
                                _vofV12BattCheck = true;
                            }
                            else {
                                // Invalid template in line
                                cont = false;
                            }
                        }
                    }
                    else if (inLine.toUpperCase().indexOf("VOFSYSPWR ") == 0) {
                        // Must have exactly 2 tokens
                        if (lineTok.countTokens() == 2) {
                            String token0 = SlateTestFrame.this.validateNumber(lineTok.nextToken(), true);
                            String token1 = SlateTestFrame.this.validateNumber(lineTok.nextToken(), true);
                            if (token0 != null &&
                                    token1 != null) {
                                // Save the window values
                                _lowVofSysPwr = Misc.atod(token0);
                                _highVofSysPwr = Misc.atod(token1);
                                // Make sure they're in order
                                if (_lowVofSysPwr > _highVofSysPwr) {
                                    double a = _lowVofSysPwr;
                                    _lowVofSysPwr = _highVofSysPwr;
                                    _highVofSysPwr = a;
                                }
                                // Enable this check
                                _vofSysPwrCheck = true;
                            }
                            else {
                                // Invalid template in line
                                cont = false;
                            }
                        }
                    }
                    else if (inLine.toUpperCase().indexOf("IOFSYSPWR ") == 0) {
                        // Must have exactly 2 tokens
                        if (lineTok.countTokens() == 2) {
                            String token0 = SlateTestFrame.this.validateNumber(lineTok.nextToken(), true);
                            String token1 = SlateTestFrame.this.validateNumber(lineTok.nextToken(), true);
                            if (token0 != null &&
                                    token1 != null) {
                                // Save the window values
                                _lowIofSysPwr = Misc.atod(token0);
                                _highIofSysPwr = Misc.atod(token1);
                                // Make sure they're in order
                                if (_lowIofSysPwr > _highIofSysPwr) {
                                    double a = _lowIofSysPwr;
                                    _lowIofSysPwr = _highIofSysPwr;
                                    _highIofSysPwr = a;
                                }
                                // Enable this check
                                _iofSysPwrCheck = true;
                            }
                            else {
                                // Invalid template in line
                                cont = false;
                            }
                        }
                    }
                    else if (inLine.toUpperCase().indexOf("VOFVXSCORE ") == 0) {
                        // Must have exactly 2 tokens
                        if (lineTok.countTokens() == 2) {
                            String token0 = SlateTestFrame.this.validateNumber(lineTok.nextToken(), true);
                            String token1 = SlateTestFrame.this.validateNumber(lineTok.nextToken(), true);
                            if (token0 != null &&
                                    token1 != null) {
                                // Save the window values
                                _lowVofVXSCore = Misc.atod(token0);
                                _highVofVXSCore = Misc.atod(token1);
                                // Make sure they're in order
                                if (_lowVofVXSCore > _highVofVXSCore) {
                                    double a = _lowVofVXSCore;
                                    _lowVofVXSCore = _highVofVXSCore;
                                    _highVofVXSCore = a;
                                }
                                // Enable this check
                                _vofVXSCoreCheck = true;
                            }
                            else {
                                // Invalid template in line
                                cont = false;
                            }
                        }
                    }
                    else if (inLine.toUpperCase().indexOf("BATTERYCHECK ") == 0) {
                        // Must have exactly 2 tokens
                        if (lineTok.countTokens() == 2) {
                            String token0 = SlateTestFrame.this.validateNumber(lineTok.nextToken(), true);
                            String token1 = SlateTestFrame.this.validateNumber(lineTok.nextToken(), true);
                            if (token0 != null &&
                                    token1 != null) {
                                // Save the window values
                                _lowBatteryCheck = Misc.atod(token0);
                                _highBatteryCheck = Misc.atod(token1);
                                // Make sure they're in order
                                if (_lowBatteryCheck > _highBatteryCheck) {
                                    double a = _lowBatteryCheck;
                                    _lowBatteryCheck = _highBatteryCheck;
                                    _highBatteryCheck = a;
                                }
                                // Enable this check
                                _batteryCheck = true;
                            }
                            else {
                                // Invalid template in line
                                cont = false;
                            }
                        }
                    }
                    else if (inLine.toUpperCase().indexOf("SLEEP ") == 0) {
                        // Must have exactly 1 token of two hhmm tokens
                        sleepUnit = 0;
                        // sleepUnit is an int holding milliseconds, so hours must stay below about
                        // 596 for (h*60+m)*60*1000 to fit.
                        if (lineTok.countTokens() == 1) {
                            StringTokenizer timeTok = 
                                    new StringTokenizer(lineTok.nextToken(), ":");
                            if (timeTok.countTokens() == 2) {
                                token = SlateTestFrame.this.validateNumber(timeTok.nextToken(), false);
                                subToken1 = SlateTestFrame.this.validateNumber(timeTok.nextToken(), false);
                                if (token == null || subToken1 == null) {
                                    // Invalid template in line
                                    cont = false;
                                }
                                else {
                                    // Get the sleep minutes in milliseconds
                                    sleepUnit += (Misc.atoi(token)*60 + 
                                            Misc.atoi(subToken1))*60*1000;
                                }
                            }
                            else {
                                // Not hhmm
                                cont = false;
                            }
                        }
                        else {
                            // More than 1 token on line
                            cont = false;
                        }
                        
                        // Sleep in 5 second intervals until time run out
                        while (running && cont && sleepUnit > 0) {
                            // The sleep counts down in 5 s steps and checks running each step, so
                            // an abort takes effect within 5 s. A 1:30 sleep is 1080 steps.
                            statusMsg("Line "+lineCount+": Sleeping "+
                                    timeToHHMMSS(sleepUnit));
                            Misc.sleep(5000);
                            sleepUnit -= 5000;
                        }
                    }
                    else if (inLine.toUpperCase().indexOf("SUBTEST ") == 0) {
                        // Allow 1 or 2 tokens, both in hhmm format only
                        if (lineTok.countTokens() == 1 || lineTok.countTokens() == 2) {
                            // Defaults of "0" make the delay zero when only the test time is
                            // given.
                            token = "0";
                            subToken1 = "0";
                            delayToken = "0";
                            subToken2 = "0";
                            StringTokenizer timeTok = 
                                    new StringTokenizer(lineTok.nextToken(), ":");
                            // Save the test time and delay in hhmm format
                            if (timeTok.countTokens() == 2) {
                                token = SlateTestFrame.this.validateNumber(timeTok.nextToken(), false);
                                subToken1 = SlateTestFrame.this.validateNumber(timeTok.nextToken(), false);
                                if (token == null || subToken1 == null) {
                                    cont = false;
                                }
                                // If more tokens, they must be of the same format
                                if (lineTok.hasMoreTokens()) {
                                    timeTok = 
                                            new StringTokenizer(lineTok.nextToken(), ":");
                                    // Must have 2 tokens for valid hhmm format
                                    if (timeTok.countTokens() == 2) {
                                        delayToken = SlateTestFrame.this.validateNumber(timeTok.nextToken(), false);
                                        subToken2 = SlateTestFrame.this.validateNumber(timeTok.nextToken(), false);
                                        if (delayToken == null || subToken2 == null) {
                                            cont = false;
                                        }
                                    }
                                    else {
                                        cont = false;
                                    }
                                }
                            }
                            else {
                                // Not hhmm
                                cont = false;
                            }
                                                        
                            // Example: "SUBTEST 2:00 0:10" gives sleepTest 7,200,000 ms and
                            // sleepDelay 600,000 ms. The delay is measured from each cycle's
                            // start, not from its end.
                            sleepTest = (Misc.atoi(token)*60 + 
                                    Misc.atoi(subToken1))*60*1000;
                            sleepDelay = (Misc.atoi(delayToken)*60 + 
                                    Misc.atoi(subToken2))*60*1000;
                        }
                        else {
                            // More than 2 tokens
                            cont = false;
                            // The cycle loop is skipped. cont is already false, so the script ends
                            // at the loop test.
                            continue;
                        }
                        
                        // Mark this start time
                        testCurrentTime = System.currentTimeMillis();
                        // Initialize the subtest cycle count
                        int subCycle = 0;
                        // Continue iterating until the test time runs out
                        while (running && cont && 
                                System.currentTimeMillis() < 
                                testCurrentTime+sleepTest-15000) {
                            // Start the full cycle
                            long startIterate = System.currentTimeMillis();
                            
                            // Collect all units running tests
                            Vector unitList = new Vector();
                            
                            // Iterate all units in a test cycle
                            for (int j = 0; j < TestUnit.count(); j++) {
                                // Only run if unit has not failed
                                if (TestUnit.getError(j) == null) {
                                    // New cycles start only while more than 15 s of test time
                                    // remain. With "SUBTEST 2:00", that is up to 7,185,000 ms
                                    // after the start. A cycle already running when the time ends
                                    // is still waited for, so the line can outlast its test time.
                                    // Units with an error set are skipped for this cycle and every
                                    // later one. subCycle tells each unit which cycle it is on,
                                    // and completion is then polled through testInProgress.
                                    TestUnit.getUnit(j).runTest(false, subCycle);
                                    // Unit indices are kept as strings and read back with
                                    // Misc.atoi.
                                    unitList.add(j+"");
                                }
                            }
                            
                            // Increment the subtest cycle count
                            subCycle++;
                            
                            // Check if there are any units still running
                            if (unitList.size() != 0) {
                                // Assume tests completed until they aren't
                                while (running && cont) {
                                    // Check how many tests are running
                                    int active = 0;
                                    String active_sn = "";
                                    // Run through active list
                                    for (int l = 0; l < unitList.size(); l++) {
                                        // A unit counts as active while its test runs and it has
                                        // no error. The wait ends only when none are active or
                                        // when running is cleared.
                                        int unitIndex = Misc.atoi((String)unitList.get(l));
                                        if (TestUnit.testInProgress(unitIndex) && 
                                                TestUnit.getError(unitIndex) == null) {
                                            active++;
                                            if (active_sn.length() == 0) {
                                                active_sn = ""+
                                                        TestUnit.getSN(unitIndex);
                                            }
                                            else {
                                                active_sn = active_sn+", "+
                                                        TestUnit.getSN(unitIndex);
                                            }
                                        }
                                    }
                                    if (active == 0) {
                                        // All done, break out of loop
                                        break;
                                    }
                                    
                                    // More than ten serial numbers are replaced by "Several" to
                                    // keep the status line short.
                                    if (active > 10) {
                                         active_sn = "Several";
                                    }
                                    statusMsg("Line "+lineCount+": "+
                                            "Subtest ("+
                                            timeToHHMMSS(sleepTest-
                                            (System.currentTimeMillis()-testCurrentTime))+
                                            ") waiting for "+
                                            active_sn);
                                    // The 2 s poll means an abort or a finished unit is noticed
                                    // within about 2 s.
                                    Misc.sleep(2000);
                                }
                                
                                // Check if the test was aborted
                                if (!running) {
                                    // Abort each unit if still running tests
                                    for (int l = 0; l < unitList.size(); l++) {
                                        int unitIndex = Misc.atoi((String)unitList.get(l));
                                        if (TestUnit.testInProgress(unitIndex) && 
                                                TestUnit.getError(unitIndex) == null) {
                                            // On abort, only units still running and without an
                                            // error are told to stop.
                                            TestUnit.abortTest(unitIndex);
                                        }
                                    }
                                    // abortFlag marks both the batch report and the unit reports
                                    // as aborted. Otherwise each completed cycle adds one to
                                    // diagTestCycles, which is summed over all SUBTEST lines and
                                    // printed as "Test cycles".
                                    abortFlag = true;
                                }
                                else {
                                    // The test loop was completed
                                    diagTestCycles++;
                                }
                            }
                            else {
                                // With no unit left free of errors, the script stops.
                                // checkLastLine is cleared so this message stays on the status
                                // bar.
                                statusMsg("All units have failed the tests!");
                                checkLastLine = false;
                                cont = false;
                            }
                            
                            // Check if there is a delay
                            while (running && cont && 
                                    System.currentTimeMillis() < 
                                    startIterate+sleepDelay &&
                                    System.currentTimeMillis() < 
                                    testCurrentTime+sleepTest) {
                                // Show status once per delay position
                                statusMsg("Line "+lineCount+": "+
                                        "Subtest delay "+
                                        timeToHHMMSS(sleepTest-
                                        (System.currentTimeMillis()-testCurrentTime))+
                                        "  "+timeToHHMMSS(sleepDelay-
                                        (System.currentTimeMillis()-startIterate)));
                                // Update every 5 seconds
                                Misc.sleep(5000);
                            }
                            // The delay loop above waits until startIterate + sleepDelay but never
                            // past the end of the test time. When there is no delay, a 5 s pause
                            // still separates cycles, so units are not restarted back to back.
                            if (sleepDelay <= 0) {
                                // Always sleep the minimum
                                Misc.sleep(5000);
                            }
                        }
                    }
                    else if (inLine.toUpperCase().indexOf("RHCOMMAND ") == 0) {
                        // Accept 2 or more tokens
                        if (lineTok.countTokens() >= 2) {
                            // First token is the maximum run time
                            token = SlateTestFrame.this.validateNumber(lineTok.nextToken(), false);
                            // The first token is the maximum run time in whole seconds, passed to
                            // each unit. The remaining tokens are rejoined with single spaces.
                            // Example: "RHCOMMAND 120 Foo -x 3" gives sleepTest 120,000 ms, toks
                            // "foo" and cmdToks "Foo -x 3". The earlier count check guarantees at
                            // least one command word.
                            if (token != null) {
                                // Maximum run time in milliseconds
                                sleepTest = 
                                        Misc.atol(token)*1000;
                                // These are command tokens
                                long commandTime = System.currentTimeMillis();
                                // Initialize with 1st command token
                                String cmdToks = null;
                                String toks = null;
                                while (lineTok.hasMoreTokens()) {
                                    // toks is the first command word in lower case. It is shown on
                                    // the status line and passed along with the full command.
                                    if (cmdToks == null) {
                                        cmdToks = lineTok.nextToken();
                                        toks = cmdToks.toLowerCase();
                                    }
                                    else {
                                        // Concatinate next token
                                        cmdToks += " "+lineTok.nextToken();
                                    }
                                }
                                
                                // Run all units at the start of the line
                                Vector unitList = new Vector();
                                for (int j = 0; j < TestUnit.count(); j++) {
                                    if (TestUnit.getError(j) == null) {
                                        // The command is sent to every unit without an error. The
                                        // wait below has no time limit of its own and ends only
                                        // when all units stop or on abort.
                                        TestUnit.getUnit(j).runRHCommand(false, sleepTest, 
                                                toks, cmdToks);
                                        unitList.add(j+"");
                                    }
                                }
                                
                                // Check if there are any units still running
                                if (unitList.size() == 0) {
                                    statusMsg("All units have failed the tests!");
                                    checkLastLine = false;
                                    cont = false;
                                    // continue returns to the loop test, which ends because cont
                                    // is false.
                                    continue;
                                }
                                
                                // Wait until ALL units complete
                                while (running && cont) {
                                    // Check how many tests are running
                                    int active = 0;
                                    String active_sn = "";
                                    // Run through active list
                                    for (int l = 0; l < unitList.size(); l++) {
                                        int unitIndex = Misc.atoi((String)unitList.get(l));
                                        if (TestUnit.testInProgress(unitIndex) && 
                                                TestUnit.getError(unitIndex) == null) {
                                            active++;
                                            if (active_sn.length() == 0) {
                                                active_sn = ""+
                                                        TestUnit.getSN(unitIndex);
                                            }
                                            else {
                                                active_sn = active_sn+", "+
                                                        TestUnit.getSN(unitIndex);
                                            }
                                        }
                                    }
                                    if (active == 0) {
                                        // All done, break out of loop
                                        break;
                                    }
                                    
                                    if (active > 10) {
                                         active_sn = "Several";
                                    }
                                    statusMsg("Line "+lineCount+": Command "+
                                    		toks+
                                            " ("+
                                            timeToHHMMSS(sleepTest-
                                            (System.currentTimeMillis()-commandTime))+
                                            ") waiting for "+
                                            active_sn);
                                    Misc.sleep(2000);
                                }
                                
                                // After an abort, units still running are stopped. The script then
                                // ends because running is false.
                                if (!running) {
                                    // Abort each unit if still running tests
                                    for (int l = 0; l < unitList.size(); l++) {
                                        int unitIndex = Misc.atoi((String)unitList.get(l));
                                        if (TestUnit.testInProgress(unitIndex) && 
                                                TestUnit.getError(unitIndex) == null) {
                                            TestUnit.abortTest(unitIndex);
                                        }
                                    }
                                    abortFlag = true;
                                }

                                // At this point, the command was sent to all units
                                // and they either finished their command or they
                                // got aborted.
                            }
                            else {
                                // No time defined on line
                                cont = false;
                            }
                        }
                        else {
                            // None or only 1 token
                            cont = false;
                        }
                    }
                    else if (inLine.toUpperCase().indexOf("RTSETUP") == 0) {
                        // Each unit without an error must complete four shell commands in order,
                        // each run only if the previous one succeeded. setupCount counts units
                        // that completed all four.
                        int setupCount = 0;
                        for (int m = 0; m < TestUnit.count(); m++) {
                            if (TestUnit.getError(m) == null) {
                                statusMsg("Line "+lineCount+
                                        ": RTSETUP");
                                // Remove /data/events directory
                                if (TestUnit.getUnit(m).runXSCommand(
                                        "rm -rf /data/events/*")) {
                                    if (TestUnit.getUnit(m).runXSCommand(
                                            "rm -rf /tmp/*.txt")) {
                                        if (TestUnit.getUnit(m).runXSCommand(
                                            "initdconfig ttymon off")) {
                                            if (TestUnit.getUnit(m).runXSCommand(
                                            "/etc/init.d/ttymon stop")) {
                                                setupCount++;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // With no unit set up, the script ends, and its own message is kept on the
                        // status bar.
                        if (setupCount == 0) {
                            // No units available to test
                            statusMsg("All units have failed the tests!");
                            checkLastLine = false;
                            cont = false; 
                        }
                    }
                    else if (inLine.toUpperCase().indexOf("RTFINISH") == 0) {
                        // Save all test file names
                        while (lineTok.hasMoreTokens()) {
                        	// Each name is a result file base name, later opened as <name>.txt in
                        	// the unit's downloaded data. Several RTFINISH lines add to the same
                        	// list.
                        	_digitizerTests.add(lineTok.nextToken());
                        }
                    }
                    else {
                        statusMsg("Invalid sequence command: "+inLine);
                        cont = false;
                        checkLastLine = false;
                    }
                }
                try {
                    reader.close();
                }
                catch (IOException ioex) {
                }
                
                // Now build the test log data for each unit 
                long endTime = System.currentTimeMillis();
                BufferedWriter bw;
                // The end time names the report folder, so every file from this run goes under
                // <baseDir>/<name from end time>/.
                String dateStr = new LocalCalendar(endTime).toFileName();
                new File(_stf.getBaseDir()+File.separatorChar+dateStr).mkdirs();
                try {
                    // If batch.txt cannot be created, the whole summary is skipped, but the unit
                    // reports below are still attempted.
                    bw = new BufferedWriter(new FileWriter(_stf.getBaseDir()+
                    File.separatorChar+dateStr+File.separatorChar+
                    "batch.txt"));
                    if (bw != null) {
                        bw.write("BATCH REPORT");
                        bw.newLine();
                        bw.newLine();
                        bw.write("Started: "+new LocalCalendar(currentTime).toString());
                        bw.newLine();
                        bw.write("Ended: "+new LocalCalendar(endTime).toString());
                        if (abortFlag) {
                            bw.write(" - (Aborted)");
                        }
                        bw.newLine();
                        bw.newLine();
                        // The sentinel is still set only when no TEMP line ran.
                        if (minTemperature == Integer.MAX_VALUE) {
                            bw.write("Temperature range: N/A");
                        }
                        else {
                            bw.write("Temperature range: "+minTemperature+" to "+maxTemperature);
                        }
                        bw.newLine();
                        bw.newLine();
                        bw.write("Test cycles: "+diagTestCycles);
                        bw.newLine();
                        bw.newLine();
                                        
                        // Look at all the units
                        String passedUnits = "";
                        String failedUnits = "";
                        String warnUnits = "";
                        
                        // Process each unit panel
                        for (int m = 0; m < TestUnit.count(); m++) {
                            // Collects SOH limit failures for this unit, one line per failed
                            // check. An empty result means no warning is set from here.
                            String soh_flagTest = "";
                            
                            // Save SOH data into the batch mode panel
                            try {
                                // Read in the SOH file
                                String fileName2 = 
                                        "testlogs"+File.separatorChar+"unit_"+
                                        TestUnit.getSN(m)+"_soh.txt";
                                // SOH data is read from testlogs/unit_<sn>_soh.txt. A missing file
                                // becomes warning text rather than an error, so the unit can still
                                // pass.
                                BufferedReader readTestResult2 = null;
                                try {
                                    readTestResult2 = new BufferedReader(new FileReader(new File(fileName2)));
                                }
                                catch (FileNotFoundException e) {
                                    soh_flagTest = "SOH file for "+
                                            TestUnit.getSN(m)+" not found at scan!";
                                }
                                
                                // Process each line of the SOH data if opened
                                if (readTestResult2 != null) {
                                    int line_number = 0;
                                    // Loop around here until complete
                                    String line2 = null;
                                    boolean checkErrors = true;
                                    // The check flags are local copies, and each is cleared after
                                    // its first violation. Each limit is therefore reported at
                                    // most once per unit, and the next unit starts again from the
                                    // script's settings.
                                    boolean soh_measTempCheck = _measTempCheck;
                                    boolean soh_humidityCheck = _humidityCheck;
                                    boolean soh_vofSCCheck = _vofSCCheck;
                                    boolean soh_vof1_8VCoreCheck = _vof1_8VCoreCheck;
                                    boolean soh_vofVCCCheck = _vofVCCCheck;
                                    boolean soh_vofVBoostCheck = _vofVBoostCheck;
                                    boolean soh_vof12VPOECheck = _vof12VPOECheck;
                                    boolean soh_vof12ExtDCCheck = _vof12ExtDCCheck;
                                    boolean soh_vofBattCheck = _vofBattCheck;
                                    boolean soh_vofV12BattCheck = _vofV12BattCheck;
                                    boolean soh_vofSysPwrCheck = _vofSysPwrCheck;
                                    boolean soh_iofSysPwrCheck = _iofSysPwrCheck;
                                    boolean soh_vofVXSCoreCheck = _vofVXSCoreCheck;
                                    boolean battNoChargerCheck = _batteryCheck;
                                    // iofSysPwrTotal is summed over the data rows for the average
                                    // below. The two battery counters track consecutive
                                    // out-of-window readings, not totals.
                                    double iofSysPwrTotal = 0.0;
                                    int battViolations = 0;
                                    int v12BattViolations = 0;
                                    while (checkErrors) {
                                        try {
                                            line2 = readTestResult2.readLine();
                                        }
                                        catch (IOException ioex) {
                                            break;
                                        }
                                        
                                        // Quit if end of this file
                                        if (line2 != null) {
                                            // Avoid blank lines
                                            if (line2.length() == 0) {
                                                continue;
                                            }
                                        }
                                        else {
                                            break;
                                        }
                                        
                                        // Ignore the header line
                                        if (line_number < 1) {
                                            // The first non-blank line of an SOH file is the
                                            // header and is never checked.
                                            line_number++;
                                            continue;
                                        }
                        
                                        StringTokenizer ltok2 = new StringTokenizer(line2);
                    
                                        // Check if this is a data line (16 tokens)
                                        if (ltok2.countTokens() == SOH_TOKENS) {
                                            // Only rows with exactly 16 tokens are checked. Other
                                            // rows are passed over but still counted in
                                            // line_number.
                                            String token2[] = new String[SOH_TOKENS];
                                            for (int k = 0; k < SOH_TOKENS; k++) {
                                                token2[k] = ltok2.nextToken();
                                            }
                                            
                                            // Check all the limits
                                            if (soh_measTempCheck) {
                                                // The measured-temperature window is relative to the
                                                // commanded temperature in the same row, not
                                                // absolute. With a commanded 25 and "MEASTEMP -2 3",
                                                // readings from 23 to 28 pass, and a value equal to
                                                // either bound passes.
                                                if (Misc.atod(token2[SOH_MEASTEMP]) < 
                                                		Misc.atod(token2[SOH_CMDTEMP])+_lowMeasTemp) {
                                                    soh_flagTest += "     Measured temperature out of range\r\n";
                                                    // Disable this flag
                                                    soh_measTempCheck = false;
                                                }
                                                else {
                                                    if (Misc.atod(token2[SOH_MEASTEMP]) > 
                                                    		Misc.atod(token2[SOH_CMDTEMP])+_highMeasTemp) {
                                                        soh_flagTest += "     Measured temperature out of range\r\n";
                                                        // Disable this flag
                                                        soh_measTempCheck = false;
                                                    }
                                                }
                                            }
                                            if (soh_humidityCheck) {
                                                // This window and the ones after it are absolute. A
                                                // reading equal to a bound passes, and the first
                                                // reading outside the window is reported.
                                                if (Misc.atod(
                                                token2[SOH_HUMIDITY]) < _lowHumidity) {
                                                    soh_flagTest += "     Measured humidity out of range\r\n";
                                                    // Disable this flag
                                                    soh_humidityCheck = false;
                                                }
                                                else {
                                                    if (Misc.atod(
                                                    token2[SOH_HUMIDITY]) > _highHumidity) {
                                                        soh_flagTest += "     Measured humidity out of range\r\n";
                                                        // Disable this flag
                                                        soh_humidityCheck = false;
                                                    }
                                                }
                                            }
                                            if (soh_vofSCCheck) {
                                                if (Misc.atod(
                                                token2[SOH_VOFSC]) < _lowVofSC) {
                                                    soh_flagTest += "     Measured VofSC out of range\r\n";
                                                    // Disable this flag
                                                    soh_vofSCCheck = false;
                                                }
                                                else {
                                                    if (Misc.atod(
                                                    token2[SOH_VOFSC]) > _highVofSC) {
                                                        soh_flagTest += "     Measured VofSC out of range\r\n";
                                                        // Disable this flag
                                                        soh_vofSCCheck = false;
                                                    }
                                                }
                                            }
                                            if (soh_vof1_8VCoreCheck) {
                                                if (Misc.atod(
                                                token2[SOH_VOF1_8VCORE]) < _lowVof1_8VCore) {
                                                    soh_flagTest += "     Measured Vof1_8VCore out of range\r\n";
                                                    // Disable this flag
                                                    soh_vof1_8VCoreCheck = false;
                                                }
                                                else {
                                                    if (Misc.atod(
                                                    token2[SOH_VOF1_8VCORE]) > _highVof1_8VCore) {
                                                        soh_flagTest += "     Measured Vof1_8VCore out of range\r\n";
                                                        // Disable this flag
                                                        soh_vof1_8VCoreCheck = false;
                                                    }
                                                }
                                            }
                                            if (soh_vofVCCCheck) {
                                                if (Misc.atod(
                                                token2[SOH_VOFVCC]) < _lowVofVCC) {
                                                    soh_flagTest += "     Measured VofVCC out of range\r\n";
                                                    // Disable this flag
                                                    soh_vofVCCCheck = false;
                                                }
                                                else {
                                                    if (Misc.atod(
                                                    token2[SOH_VOFVCC]) > _highVofVCC) {
                                                        soh_flagTest += "     Measured VofVCC out of range\r\n";
                                                        // Disable this flag
                                                        soh_vofVCCCheck = false;
                                                    }
                                                }
                                            }
                                            if (soh_vofVBoostCheck) {
                                                if (Misc.atod(
                                                token2[SOH_VOFVBOOST]) < _lowVofVBoost) {
                                                    soh_flagTest += "     Measured VofVBoost out of range\r\n";
                                                    // Disable this flag
                                                    soh_vofVBoostCheck = false;
                                                }
                                                else {
                                                    if (Misc.atod(
                                                    token2[SOH_VOFVBOOST]) > _highVofVBoost) {
                                                        soh_flagTest += "     Measured VofVBoost out of range\r\n";
                                                        // Disable this flag
                                                        soh_vofVBoostCheck = false;
                                                    }
                                                }
                                            }
                                            if (soh_vof12VPOECheck) {
                                                if (Misc.atod(
                                                token2[SOH_VOF12VPOE]) < _lowVof12VPOE) {
                                                    soh_flagTest += "     Measured Vof12VPOE out of range\r\n";
                                                    // Disable this flag
                                                    soh_vof12VPOECheck = false;
                                                }
                                                else {
                                                    if (Misc.atod(
                                                    token2[SOH_VOF12VPOE]) > _highVof12VPOE) {
                                                        soh_flagTest += "     Measured Vof12VPOE out of range\r\n";
                                                        // Disable this flag
                                                        soh_vof12VPOECheck = false;
                                                    }
                                                }
                                            }
                                            if (soh_vof12ExtDCCheck) {
                                                if (Misc.atod(
                                                token2[SOH_VOF12EXTDC]) < _lowVof12ExtDC) {
                                                    soh_flagTest += "     Measured Vof12ExtDC out of range\r\n";
                                                    // Disable this flag
                                                    soh_vof12ExtDCCheck = false;
                                                }
                                                else {
                                                    if (Misc.atod(
                                                    token2[SOH_VOF12EXTDC]) > _highVof12ExtDC) {
                                                        soh_flagTest += "     Measured Vof12ExtDC out of range\r\n";
                                                        // Disable this flag
                                                        soh_vof12ExtDCCheck = false;
                                                    }
                                                }
                                            }
                                            // In diag-mode rows (DIAG_MODE_MASK set in the flags
                                            // column), both battery readings are checked against
                                            // the absolute BATTERYCHECK window. A clean row clears
                                            // the consecutive counters used by the non-diag check.
                                            // A diag-mode row whose BATTERYCHECK flag is off or
                                            // already cleared checks neither battery reading,
                                            // because the else-if below requires the bit to be
                                            // clear.
                                            if (battNoChargerCheck && ((Misc.atoi(
                                                    token2[SOH_FLAGS]) & DIAG_MODE_MASK) != 0)) {
                                                if (Misc.atod(
                                                token2[SOH_VOFBATT]) < _lowBatteryCheck) {
                                                    soh_flagTest += "     Measured battery vofbatt w/o charger out of range\r\n";;
                                                    battNoChargerCheck = false;
                                                }
                                                else {
                                                    if (Misc.atod(
                                                    token2[SOH_VOFBATT]) > _highBatteryCheck) {
                                                        soh_flagTest += "     Measured battery vofbatt w/o charger out of range\r\n";
                                                        battNoChargerCheck = false;
                                                    }
                                                }
                                                if (Misc.atod(
                                                token2[SOH_VOFV12BATT]) < _lowBatteryCheck) {
                                                    soh_flagTest += "     Measured battery vofv12batt w/o charger out of range\r\n";;
                                                    battNoChargerCheck = false;
                                                }
                                                else {
                                                    if (Misc.atod(
                                                    token2[SOH_VOFV12BATT]) > _highBatteryCheck) {
                                                        soh_flagTest += "     Measured battery vofv12batt w/o charger out of range\r\n";;
                                                        battNoChargerCheck = false;
                                                    }
                                                }
                                                if (battNoChargerCheck) {
                                                    // Disable bad battery charge counts
                                                    battViolations = 0;
                                                    v12BattViolations = 0;
                                                }
                                            }
                                            // Not in diag mode, check the battery
                                            // voltages against temperature derived limits
                                            else if ((Misc.atoi(
                                                    token2[SOH_FLAGS]) & DIAG_MODE_MASK) == 0) {
                                                // The temperature-derived check applies only to
                                                // readings above 11.0. Lower readings neither add to
                                                // the violation count nor reset it.
                                                if (soh_vofBattCheck) {
                                                    if (Misc.atod(
                                                    token2[SOH_VOFBATT]) > 11.0) {
                                                        // Check the vofbatt based on the
                                                        // battery temperature
                                                        double temperature = Misc.atod(
                                                                token2[SOH_MEASTEMP]);
                                                        // The measured temperature is capped at 40 before
                                                        // the limit is derived, so hotter rows use the
                                                        // 40-degree limit.
                                                        if (temperature > 40.0) {
                                                            temperature = 40.0;
                                                        }
                                                        // limit_min falls as temperature rises. At 25 it is
                                                        // 14.213 - 0.585975 = 13.627025. At 40 or above it
                                                        // is 14.213 - 0.93756 = 13.27544. With "VOFBATT -0.5
                                                        // 0.5", a reading at 25 passes from 13.127025 to
                                                        // 14.127025.
                                                        double limit_min = 14.213 - 
                                                                temperature*0.023439;
                                                        if (Misc.atod(
                                                        token2[SOH_VOFBATT]) < limit_min+_lowVofBatt) {
                                                            // Check for number of errors required
                                                            if (++battViolations > BATTERY_CONSECUTIVE_FAILURES) {
                                                                // A failure is flagged only on the sixth consecutive
                                                                // bad reading, because the count must exceed
                                                                // BATTERY_CONSECUTIVE_FAILURES (5). Any good reading
                                                                // above 11.0 resets the count to zero.
                                                                soh_flagTest += "     Measured VofBatt out of range (derived from temperature)\r\n";
                                                                // Disable this flag
                                                                soh_vofBattCheck = false;
                                                            }
                                                        }
                                                        else {
                                                            if (Misc.atod(
                                                            token2[SOH_VOFBATT]) > limit_min+_highVofBatt) {
                                                                // Check for number of errors required
                                                                if (++battViolations > BATTERY_CONSECUTIVE_FAILURES) {
                                                                    soh_flagTest += "     Measured VofBatt out of range (derived from temperature)\r\n";
                                                                    // Disable this flag
                                                                    soh_vofBattCheck = false;
                                                                }
                                                            }
                                                            else {
                                                                // Good reading, reset error count
                                                                battViolations = 0;
                                                            }
                                                        }
                                                    }
                                                }
                                                // VofV12Batt follows the same temperature-derived
                                                // rule, with its own window offsets and its own
                                                // consecutive counter.
                                                if (soh_vofV12BattCheck) {
                                                    if (Misc.atod(
                                                    token2[SOH_VOFV12BATT]) > 11.0) {
                                                        // Check the vofv12batt based on the
                                                        // battery temperature
                                                        double temperature = Misc.atod(
                                                                token2[SOH_MEASTEMP]);
                                                        if (temperature > 40.0) {
                                                            temperature = 40.0;
                                                        }
                                                        double limit_min = 14.213 - 
                                                                temperature*0.023439;
                                                        if (Misc.atod(
                                                        token2[SOH_VOFV12BATT]) < limit_min+_lowVofV12Batt) {
                                                            // Check for number of errors required
                                                            if (++v12BattViolations > BATTERY_CONSECUTIVE_FAILURES) {
                                                                soh_flagTest += "     Measured VofV12Batt out of range (derived from temperature)\r\n";
                                                                // Disable this flag
                                                                soh_vofV12BattCheck = false;
                                                            }
                                                        }
                                                        else {
                                                            if (Misc.atod(
                                                            token2[SOH_VOFV12BATT]) > limit_min+_highVofV12Batt) {
                                                                // Check for number of errors required
                                                                if (++v12BattViolations > BATTERY_CONSECUTIVE_FAILURES) {
                                                                    soh_flagTest += "     Measured VofV12Batt out of range (derived from temperature)\r\n";
                                                                    // Disable this flag
                                                                    soh_vofV12BattCheck = false;
                                                                }
                                                            }
                                                            else {
                                                                // Good reading, reset error count
                                                                v12BattViolations = 0;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            if (soh_vofSysPwrCheck) {
                                                if (Misc.atod(
                                                token2[SOH_VOFSYSPWR]) < _lowVofSysPwr) {
                                                    soh_flagTest += "     Measured VofSysPwr out of range\r\n";
                                                    // Disable this flag
                                                    soh_vofSysPwrCheck = false;
                                                }
                                                else {
                                                    if (Misc.atod(
                                                    token2[SOH_VOFSYSPWR]) > _highVofSysPwr) {
                                                        soh_flagTest += "     Measured VofSysPwr out of range\r\n";
                                                        // Disable this flag
                                                        soh_vofSysPwrCheck = false;
                                                    }
                                                }
                                            }
                                            // IofSysPwr is judged on its average over the file,
                                            // not row by row. The flag is never cleared, so every
                                            // data row is added.
                                            if (soh_iofSysPwrCheck) {
                                                // Save measurements for the average
                                                iofSysPwrTotal +=
                                                    Misc.atod(
                                                    token2[SOH_IOFSYSPWR]);
                                            }
                                            if (soh_vofVXSCoreCheck) {
                                                if (Misc.atod(
                                                token2[SOH_VOFVXSCORE]) < _lowVofVXSCore) {
                                                    soh_flagTest += "     Measured VofVXSCore out of range\r\n";
                                                    // Disable this flag
                                                    soh_vofVXSCoreCheck = false;
                                                }
                                                else {
                                                    if (Misc.atod(
                                                    token2[SOH_VOFVXSCORE]) > _highVofVXSCore) {
                                                        soh_flagTest += "     Measured VofVXSCore out of range\r\n";
                                                        // Disable this flag
                                                        soh_vofVXSCoreCheck = false;
                                                    }
                                                }
                                            }
                                        }
                                        line_number++;
                                    }
                                   
                                    // Average all the current data measurements
                                    if (line_number > 1) {
                                        // The guard prevents a division by zero when nothing
                                        // follows the header. The divisor line_number - 1 counts
                                        // every non-blank line after the header, data row or not.
                                        // For example, three data rows of 1.0, 1.2 and 1.1 give
                                        // 3.3 / 3 = 1.1.
                                        if (soh_iofSysPwrCheck) {
                                            double ioAverage = iofSysPwrTotal / (line_number-1);
                                            if (ioAverage < _lowIofSysPwr ||
                                                    ioAverage > _highIofSysPwr) {
                                                soh_flagTest += "     Average IofSysPwr out of range\r\n";
                                            }
                                        }
                                    }
    
                                    readTestResult2.close();
                                }
                            }
                            catch (IOException ioex) {
                                GUI.info("Cannot process "+TestUnit.getSN(m)+
                                " SOH results");
                            }
                            
                            // Add the SOH limit check failure if any
                            if (soh_flagTest.length() > 0) {
                                // Any SOH failure text becomes the unit's warning. getWarning
                                // below then puts the unit in the "needs review" list and in its
                                // own report.
                                TestUnit.getUnit(m).setWarning(
                                        "SOH LIMIT CHECKS:\r\n"+soh_flagTest);
                            }
                            
                            // Pass or fail for the batch text report
                            if (TestUnit.getError(m) == null) {
                                // When the run was aborted, units without an error are listed
                                // without a verdict, under "Unit tests aborted:".
                                if (abortFlag) {
                                    passedUnits = passedUnits+
                                       "   S/N "+TestUnit.getSN(m)+"\r\n";
                                }
                                else {
                                    passedUnits = passedUnits+
                                        "   S/N "+TestUnit.getSN(m)+" - Passed\r\n";
                                }
                            }
                            else {
                                failedUnits = failedUnits+
                                    "   S/N "+TestUnit.getSN(m)+" - "+
                                    TestUnit.getError(m)+"\r\n";
                            }
                            // Any warning, from the SOH checks or set elsewhere, lists the unit as
                            // needing review. The same unit can also appear as passed.
                            if (TestUnit.getWarning(m) != null) {
                                warnUnits = warnUnits+
                                    "   S/N "+TestUnit.getSN(m)+
                                    " - Needs review\r\n";
                            }
                        }
                        if (abortFlag) {
                            bw.write("Unit tests aborted:");
                        }
                        else {
                            bw.write("Units passed:");
                        }
                        bw.newLine();
                        if (passedUnits.length() == 0) {
                            bw.write("   NONE"+"\r\n");
                        }
                        else {
                            bw.write(passedUnits);
                        }
                        bw.newLine();
                        bw.write("Units failed:");
                        bw.newLine();
                        if (failedUnits.length() == 0) {
                            bw.write("   NONE"+"\r\n");
                        }
                        else {
                            bw.write(failedUnits);
                        }
                        bw.newLine();
                        bw.write("Units with warnings:");
                        bw.newLine();
                        if (warnUnits.length() == 0) {
                            bw.write("   NONE"+"\r\n");
                        }
                        else {
                            bw.write(warnUnits);
                        }
                        bw.newLine();
                        bw.close();
                    }
                }
                catch (IOException ioex) {
                    GUI.info("Cannot create batch report");
                }
                
                // Create a report for each unit
                for (int m = 0; m < TestUnit.count(); m++) {
                    // Check the unit failure time against the end of the test
                    if (endTime+10000 > 
                            TestUnit.getFailureTime(m)) {
                        // First collect all data from the unit
                        try {
                            // Copy all the *.txt files into one file
                            String combResults = "cat /tmp/*.txt > "+
                                "/tmp/complete_results.txt";
                            // Units whose failure time is 10 s or more past the end time are
                            // skipped entirely. The unit's text files in /tmp are first joined
                            // into one, and a failure there is only reported.
                            if (!TestUnit.getUnit(m).runXSCommand(combResults)) {
                            	// Failed to combine data files 
                                GUI.info("Cannot combine unit "+TestUnit.getSN(m)+
                                " result data");
                            }
                            
                            String wgetCommand;
                            // This is the per-unit download folder,
                            // <baseDir>/<date>/unit_<sn>_data. The serial number was checked at
                            // discovery to be a single path component.
                            String where = _stf.getBaseDir()+File.separatorChar+
                                    dateStr+File.separatorChar+
                                    "unit_"+TestUnit.getSN(m)+"_data";
                             
                            // Create the directory if there are digitizer tests
                            if (_digitizerTests.size() > 0) {
	                            new File(where).mkdirs();
	                            
	                            // *.txt files for the top level
	                            try {
	                                // -nH and --cut-dirs=1 drop the host and the "tmp" component,
	                                // so /tmp/x.txt lands as x.txt directly in where. The RTFINISH
	                                // result files are then found as where/<name>.txt.
	                                wgetCommand = "wget -q --cut-dirs=1 -nH -P "+
	                                where+" ftp://"+FTPUSER+":"+
	                                SlateTestSetupDlg.getRootPassword()+"@"+
	                                TestUnit.getUnit(m)._eth1+"//tmp/*.txt";
	                                // The logged copy of the command masks the password with ****.
	                                debugLog(TestUnit.getSN(m), "RTFINISH1", 
	                                        "wget -q --cut-dirs=1 -nH -P "+
	                                        where+" ftp://"+FTPUSER+":****@"+
	                                        TestUnit.getUnit(m)._eth1+"//tmp/*.txt");
	                                SystemCall.run( wgetCommand, true);
	                                debugLog(TestUnit.getSN(m), "RTFINISH1", "completed");
	                            }
	                            catch (Exception ex) {
	                                // Unable to upload data
	                                GUI.info("Cannot upload unit "+TestUnit.getSN(m)+
	                                " data");
	                                // A failed download skips the rest of this unit, including its
	                                // unit report.
	                                continue;
	                            }
	                            // Recursive directory copy ignores system files
	                            try {
	                                // This is a recursive copy of /data/events. --cut-dirs=2 drops
	                                // "data" and "events", so their contents land directly in
	                                // where alongside the .txt files.
	                                wgetCommand = "wget -r -q --cut-dirs=2 -nH -P "+
	                                where+" ftp://"+FTPUSER+":"+
	                                SlateTestSetupDlg.getRootPassword()+"@"+
	                                TestUnit.getUnit(m)._eth1+"//data/events";
	                                debugLog(TestUnit.getSN(m), "RTFINISH2", 
	                                        "wget -r -q --cut-dirs=2 -nH -P "+
	                                        where+" ftp://"+FTPUSER+":****@"+
	                                        TestUnit.getUnit(m)._eth1+"//data/events");
	                                SystemCall.run(wgetCommand, true);
	                                debugLog(TestUnit.getSN(m), "RTFINISH2", "completed");
	                            }
	                            catch (Exception ex) {
	                                // Unable to upload events
	                                GUI.info("Cannot upload unit "+TestUnit.getSN(m)+
	                                " events");
	                                continue;
	                            }
                            }
                            
                            // Start saving the unit test logs
                            bw = new BufferedWriter(new FileWriter(_stf.getBaseDir()+
                                    File.separatorChar+dateStr+
                                    File.separatorChar+"unit_"+
                                    TestUnit.getSN(m)+".txt"));
                            if (bw != null) {
                                bw.write("UNIT REPORT");
                                bw.newLine();
                                bw.newLine();
                                bw.write("For S/N: "+TestUnit.getSN(m));
                                bw.newLine();
                                bw.newLine();
                                bw.write("Started: "+new LocalCalendar(currentTime).toString());
                                bw.newLine();

                                // A unit with an error reports its failure time and error text
                                // instead of the end time and verdict.
                                if (TestUnit.getError(m) == null) {
                                    bw.write("Ended: "+new LocalCalendar(endTime).toString());
                                    if (abortFlag) {
                                        bw.write(" - (Aborted)");
                                    }
                                    else {
                                        bw.write(" - PASS");
                                    }
                                }
                                else {
                                    bw.write("Failed: "+
                                            new LocalCalendar(TestUnit.getFailureTime(m)).toString());
                                    bw.newLine();
                                    bw.write("Error: "+TestUnit.getError(m));
                                }
                                bw.newLine();
                                if (TestUnit.getWarning(m) != null) {
                                    bw.write("Warning(s): "+
                                            TestUnit.getWarning(m));
                                }
                                bw.newLine();
                                bw.newLine();
                                bw.write("ATE Software: 300630 v"+_version);
                                bw.newLine();
                                bw.newLine();
                                bw.write(TestUnit.getInfoString(m,false));
                                bw.newLine();
                                if (minTemperature == Integer.MAX_VALUE) {
                                    bw.write("Temperature range: N/A");
                                }
                                else {
                                    bw.write("Temperature range: "+minTemperature+" to "+maxTemperature);
                                }
                                bw.newLine();
                                bw.newLine();
  
                                // Add the cycles count if test wasn't aborted
                                if (TestUnit.getError(m) == null && !abortFlag) {
                                    bw.write("Test cycles: "+diagTestCycles);
                                    bw.newLine();
                                }
                               
                                // Save the digitizer test results only if there are any
                                for (int k = 0; k < _digitizerTests.size(); k++) {
                                	// Known result names get a readable title, and any other name
                                	// is used as written. The match ignores case, but the file is
                                	// opened with the name exactly as written.
                                	String file = (String)_digitizerTests.get(k);
                                	String testName = file;
                                	if (file.equalsIgnoreCase("calibration")) {
                                		testName = "Main Channel Calibration";
                                	}
                                	else if (file.equalsIgnoreCase("noise_results")) {
                                		testName = "Noise Test";
                                	}
                                	else if (file.equalsIgnoreCase("calchk_results")) {
                                		testName = "Calibration Check";
                                	}
                                	else if (file.equalsIgnoreCase("dacchk_results")) {
                                		testName = "Calibration DAC Check";
                                	}
                                	else if (file.equalsIgnoreCase("vcochk_results")) {
                                		testName = "VCO Pull Check";
                                	}
                                	debugLog(TestUnit.getSN(m), "RTFINISH3", testName);
                                	bw.newLine();
                                    bw.write(testName+":");
                                    bw.newLine();
                                    // Read in the saved test and export the important top level data
                                    readTestResult = null;
                                    try {
                                        // A missing result file is noted in the report, and the
                                        // next test name is tried.
                                        readTestResult = new BufferedReader(new FileReader(new File(where+File.separatorChar+file+".txt")));
                                    }
                                    catch (FileNotFoundException e) {
                                        // Test file not found
                                        bw.write("* Test file results not found");
                                        bw.newLine();
                                        continue;
                                    }
                                    
                                    // Process each line of the test result
                                    line = null;
                                    debugLog(TestUnit.getSN(m), "RTFINISH4", testName);
                                    // Copies lines up to the first blank line or end of file,
                                    // leaving out lines that begin with "At temperature".
                                    while (true) {
                                        try {
                                            line = readTestResult.readLine();
                                        }
                                        catch (IOException ioex) {
                                            break;
                                        }
                                        
                                        // Quit at the end of this file or at a blank line
                                        if (line == null || line.length() == 0) {
                                            break;
                                        }
                                    
                                        // Copy this line to final results 
                                        // EXCEPT temperature comments
                                        if (!line.startsWith(
                                                "At temperature")) {
                                            bw.write(line);
                                            bw.newLine();
                                        }
                                    }
                                }
                                
                                // Close this UNIT results file
                                bw.close();
                                debugLog(TestUnit.getSN(m), "RTFINISH5", "Closing");
                            }
                        }
                        catch (IOException ioex) {
                            // A failed unit report is shown to the user, and the loop moves on to
                            // the next unit.
                            GUI.info(
                            "Cannot create unit "+TestUnit.getSN(m)+
                            " report");
                        }
                    }
                }
                
                // Copy testlogs directory into the date
                try {
                    // The raw testlogs and the script are copied after all reports are written. A
                    // failure in either copy gives a single message.
                    FileUtil.dirCopy("testlogs"+
                            File.separatorChar,
                            _stf.getBaseDir()+
                            File.separatorChar+dateStr+
                            File.separatorChar);
                    // Save the script file
                    StringTokenizer scriptToks = 
                        new StringTokenizer(SlateTestSetupDlg.getScriptFile(), 
                                            File.separator);
                    // Tokenising on the platform separator keeps only the last path component, so
                    // a script at C:\tests\run.seq is saved as run.seq.
                    String baseFileName = null;
                    while (scriptToks.hasMoreTokens()) {
                        baseFileName = scriptToks.nextToken();
                    }
                    FileUtil.copy(SlateTestSetupDlg.getScriptFile(), 
                            _stf.getBaseDir()+
                            File.separatorChar+dateStr+
                            File.separatorChar+
                            baseFileName);
                }
                catch (IOException ioex) {
                    GUI.info("Cannot copy test logs");
                }
                
                // Show the result message only if not aborted
                if (running) {
                    // The final status is set only when the run was not aborted, so an abort keeps
                    // the message set by the Abort handler.
                    if (!cont) {
                        if (checkLastLine) {
                            statusMsg("Invalid "+command+" command: "+inLine);
                        }
                    }
                    else {
                        statusMsg("Test complete at: "+
                                new LocalCalendar(
                                endTime).toString());
                    }
                }
            }

            // Disable the Abort button
            SlateTestFrame._abortButton.setEnabled(false);
            
            // Clear the running flag
            running = false;
            // Reset before the worker reference is cleared. The redraw then enables Start,
            // Discover and the per-unit buttons again.
            _testStartTime = 0;

            System.out.println("Kill batch test worker");
            _batchTestWorker = null;

            updateGUIDisplay(jScrollPane1);
        }
    }
    
    /**
     * Inner class to create a worker thread for discovering the test
     * units on the test LANs..
     */
    class DiscoveryWorker extends Thread {
        /**
         * _done ends the single discovery pass and makes a second interrupt() call do nothing.
         */
        boolean      _done;
        SlateTestFrame  _stf;      // reference to frame for testing
        
        /**
         * Constructor for the DiscoveryWorker object
         * 
         * @param stf Parent frame.
         */
        DiscoveryWorker(SlateTestFrame stf) {
            _done = false;
            
            _stf = stf;
        }
        
        public void interrupt() {
            if (!_done) {
                _done = true;
                super.interrupt();
            }
        }
        
        /**
         * Scans the Eth1 address range and creates a unit for each host that answers ping and
         * reports a usable serial number. It then scans the Eth2 range, attaching each address to
         * the unit with the same serial number or creating a unit with empty port lists. The table
         * is redrawn after each unit is found.
         */
        public void run() {
            // Initialize the test unit list
            TestUnit.init(_stf);
            
            // Disable buttons
            SlateTestFrame._startButton.setEnabled(false);
            // Start is disabled until units are found. Abort is off because no batch run can start
            // during discovery.
            SlateTestFrame._abortButton.setEnabled(false);
                                    
            // Remove previous in the list
            jScrollPane1.getViewport().removeAll();
            
            // This code runs once now
            while (!_done) {
                // The loop body runs once, because _done is set at its end.
                int i;              // support value
                String subnet;      // ip subnet
                          
                // Get the temp dir
                String tmpDir = System.getProperty("java.io.tmpdir");
                if (!tmpDir.endsWith(File.separator)) {
                    tmpDir += File.separator;
                }
        
                // Get the network info from the dialog
                subnet = SlateTestSetupDlg.getEth1Network();
                // A missing trailing dot is added, so "a.b.c" and "a.b.c." both give "a.b.c." + i.
                // Start and end are both inclusive.
                if (!subnet.endsWith(".")) {
                    subnet += ".";
                }
                
                // Search all addresses in the range
                for (i = SlateTestSetupDlg.getEth1Start(); i <= 
                SlateTestSetupDlg.getEth1End(); i++) {
                    String checkIp = subnet+i;
                
                    // Check if IP is on the subnet
                    statusMsg("Polling "+checkIp+"...");
                    // One echo request with a short wait, in the platform's option form. Exit code
                    // 0 is taken as a reply.
                    try {
                        int retErr;
                        
                        // Check for an IP response before doing telnet
                        retErr = SystemCall.run((Misc.isWindows() ? "ping -n 1 -w 500 " : "ping -c 1 -W 1 ")+checkIp, true);
                        // Process only if the ping was successful
                        if (retErr == 0) {
                            // Try connecting to the telnet port
                            String snStr;
                            ArrayList serial = new ArrayList();
                            ArrayList gpios = new ArrayList();
                            ArrayList gPorts = new ArrayList();
                            // The Eth1 pass also collects serial ports, GPIO numbers and GPIO card
                            // ports into these lists.
                            snStr = getRemoteValue(checkIp, FTPUSER, 
                            SlateTestSetupDlg.getRootPassword(), serial, gpios, 
                            gPorts, UNITSERIALNO);
                            // The serial number becomes part of report file and folder names, so
                            // names with separators, ".", or ".." are not accepted.
                            if (snStr != null && isFileNameComponent(snStr)) {
                                // Create the test unit
                                TestUnit tu = new TestUnit();
                                tu.setEth1(checkIp);
                                tu.setSerialPorts(serial);
                                tu.setGPIOs(gpios);
                                tu.setGPIOPorts(gPorts);
                                tu.setSN(snStr);
                                updateGUIDisplay(jScrollPane1);
                            }
                        }
                    }
                    catch (Exception e) {
                        // An exception for one address is printed, and the scan moves on to the
                        // next address.
                        e.printStackTrace();
                    }
                }

                // Get the network info from the dialog
                subnet = SlateTestSetupDlg.getEth2Network();
                if (!subnet.endsWith(".")) {
                    subnet += ".";
                }

                // Search all addresses in the range
                for (i = SlateTestSetupDlg.getEth2Start(); i <= 
                SlateTestSetupDlg.getEth2End(); i++) {
                    String checkIp = subnet+i;
                
                    // Check if IP is on the subnet
                    statusMsg("Polling "+checkIp+"...");
                    try {
                        int retErr;
                        
                        // Check for an IP response before doing telnet
                        retErr = SystemCall.run((Misc.isWindows() ? "ping -n 1 -w 500 " : "ping -c 1 -W 1 ")+checkIp, true);
                        // Process only if the ping was successful
                        if (retErr == 0) {
                            // Try connecting to the telnet port
                            String snStr;
                            // The null lists skip the port queries on the second interface.
                            snStr = getRemoteValue(checkIp, FTPUSER, 
                            SlateTestSetupDlg.getRootPassword(), null,
                            null, null, UNITSERIALNO);
                            if (snStr != null && isFileNameComponent(snStr)) {
                                // Matching by serial number joins both interfaces into one unit. A
                                // unit found only on Eth2 gets empty port lists.
                                TestUnit tu = TestUnit.exists(snStr);
                                if (tu != null) {
                                    tu.setEth2(checkIp);
                                    updateGUIDisplay(jScrollPane1);
                                }
                                else {
                                    // Create a new unit
                                    tu = new TestUnit();
                                    tu.setEth2(checkIp);
                                    tu.setSerialPorts(new ArrayList());
                                    tu.setGPIOs(new ArrayList());
                                    tu.setGPIOPorts(new ArrayList());
                                    tu.setSN(snStr);
                                    updateGUIDisplay(jScrollPane1);
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                
                // Start is enabled only when at least one unit was found.
                if (TestUnit.count() <= 0) {
                    statusMsg("Discovery completed - No units found");
                }
                else {
                    statusMsg("Discovery completed");
                    // Enable the start button
                    SlateTestFrame._startButton.setEnabled(true);
                }
                
                _done = true;
            }
        }
        
        /**
         * Error routine. The message is currently ignored.
         * 
         * @param msg the error message.
         */
        public void error(String msg) {
        }
        
        /**
         * Routine to check if data is available in the telnet buffer.
         * 
         * @return true if a character is ready to be read.
         */
        boolean dataAvailable(SimpleSocket socket)  {
            // Non-blocking check through available(). An I/O error is treated the same as no data.
            boolean retErr;
            
            try {
                if (socket.getInputStream().available() > 0) {
                    retErr = true;
                }
                else {
                    retErr = false;
                }
            }
            catch (IOException ioex) {
                // Indicate no read characters pending
                retErr = false;
            }
            
            return(retErr);
        }
        
        /**
         * Routine to return the next telnet character if one is available.
         * 
         * @return -1 if no character, socket issue or end of stream, else
         * the byte value from 0 to 255.
         */
        int getTelnetByte(SimpleSocket socket) {
            // Never blocks, because it reads only what available() reports as buffered. It returns
            // -1 both when idle and on an I/O error, so callers must poll and sleep on their own,
            // and they cannot tell an idle line from a closed one.
            int retInt;
            int data;
            
            try {
                if (socket.getInputStream().available() > 0) {
                    data = socket.getInputStream().read();
                    if (data < 0) {
                        // End of stream
                        retInt = -1;
                    }
                    else {
                        retInt = data;
                    }
                }
                else {
                    // Indicate no read characters pending
                    retInt = -1;
                }
            }
            catch (IOException ioex) {
                // Indicate no read characters pending
                retInt = -1;
            }
    
            return(retInt);
        }
        
        /**
         * Routine to send a telnet client character to the server.
         * 
         * @param data the data byte to send
         */
        boolean sendTelnetByte(SimpleSocket socket, int data) {
            boolean retErr;
            
            try {
                socket.getOutputStream().write(data);
                retErr = true;
            }
            catch (IOException ioex) {
                retErr = false;
            }        
            
            return(retErr);
        }
        
        /**
         * Routine to send a telnet client byte buffer to the server
         * 
         * @param data the byte buffer ro send.
         */
        boolean sendTelnetBuf(SimpleSocket socket, String data) {
            // Every string is written to standard output with a GMT time except a lone carriage
            // return or the exact password text. The bytes are sent using the platform default
            // charset.
            boolean retErr;
            
            // Log everything except carriage returns and the password
            if (!data.equals("\r") && 
                    !data.equals(SlateTestSetupDlg.getRootPassword())) {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                String timeStr = sdf.format(new Date());
                System.out.println("dbg: "+timeStr+" STB1: "+data);
            }
        
            try {
                socket.getOutputStream().write(data.getBytes());
                retErr = true;
            }
            catch (IOException ioex) {
                retErr = false;
            }        
            
            return(retErr);
        }
        
        /**
         * Routine to wait for a single character to appear in the telnet data.
         * 
         * @param c keyboard character to look for in the data stream
         * @param timeout maximum time to wait in msec
         */
        boolean wait(SimpleSocket socket, int c, int timeout) {
            // Polls in 100 ms steps. Any byte other than c restarts the full timeout. The wait
            // therefore ends only when c arrives or when no byte at all has arrived for timeout
            // ms. Bytes read while waiting are consumed, including c itself.
            boolean retErr = false;
            int retInt;
            int count = timeout;
            
            while (count > 0) {
                retInt = getTelnetByte(socket);
                if (retInt >= 0) {
                    if (retInt == c) {
                        // Done
                        retErr = true;
                        break;
                    }
                    else {
                        // Bad char, reset the timeout;
                        count = timeout;
                    }
                }
                else {
                    // Sleep for 100 more
                    Misc.sleep(100);
                    count -= 100;
                }
            }
            if (count <= 0) {
                retErr = false;
            }
            
            return(retErr);
        }
        
        /**
         * Routine to wait for the telnet data to go empty
         * 
         * @param timeout max time to wait for responses
         */
        void waitIdle(SimpleSocket socket, int timeout) {
            // Returns once no byte has arrived for timeout ms. Everything read up to then is
            // discarded, which clears the rest of a prompt before the next text is sent.
            int retInt;
            int count = timeout;
            
            while (count > 0) {
                retInt = getTelnetByte(socket);
                if (retInt >= 0) {
                    // Something read, reset timeout
                    count = timeout;
                }
                else {
                    // Sleep for 100
                    Misc.sleep(100);
                    count -= 100;
                }
            }
        }
        
        /**
         * Routine to wait for any data to become available in the telnet data.
         * Nothing is read.
         * 
         * @param timeout maximum time to wait in seconds.
         */
        boolean waitSomething(SimpleSocket socket, int timeout) {
            // timeout is given in seconds and checked in 100 ms polls, so 20 gives 200 polls.
            // Nothing is consumed. The result is true when data appeared before the polls ran out;
            // a timeout of 0 returns false at once.
            boolean retErr;
            
            timeout *= 10;
            while (timeout > 0) {
                // See if anything waiting
                if (dataAvailable(socket)) {
                    break;
                }
                Misc.sleep(100);
                timeout--;
            }
        
            if (timeout != 0) {
                retErr = true;
            }
            else {
                retErr = false;
            }
            
            return(retErr);
        }
        
        /**
         * Routine to connect to the remote telnet server
         * @param ip remote IP address.
         * @param username remote access user ID.
         * @param password remote access password.
         * @param serial list to hold the serial port names, or null.
         * @param gpios list to hold the GPIO numbers, or null.
         * @param gPorts list to hold the GPIO card ports, or null.
         * @param unitTag unit tag to look for in "owview" output.
         * @return string value of the unit tag, else null if not available.
         */
        String getRemoteValue(String ip, String username, String password, 
                ArrayList serial, ArrayList gpios, ArrayList gPorts, String unitTag) {
            // Logs in over raw telnet. When serial is non-null, it reads the lsoptions output into
            // the port lists. It then runs owview and returns the text after unitTag on the first
            // line that starts with it. Connection failure, a missed prompt, or 5 s of silence
            // without the tag line all return null. The reasons go to error(), which discards
            // them.
            String retStr = null;
            SimpleSocket socket;
        
            // Connect to port 23 on remote system
            socket = new SimpleSocket(ip, TELNETPORT);   
            try {
                socket.connect();
            }
            catch (Exception e) {
                error(ip+": Telnet connection cannot be made");
                return(null);
            }
            
            // Wait a little before trying to receive remote data
            waitSomething(socket, 20);
            
            // Answer any early telnet options
            if (socket.isConnected()) {
                // Byte 255 is the telnet IAC escape. When the next byte is DO (253), the option is
                // refused by sending IAC WONT (252) followed by the same option byte. For any
                // other command, only its option byte is consumed. The first byte that is not 255
                // ends the negotiation, and that byte is read and dropped.
                while (true) {
                    waitSomething(socket, 20);
                    if (getTelnetByte(socket) != 255) {
                        break;
                    }
                    waitSomething(socket, 20);
                    // If the option is a DO, answer with a WON'T
                    if (getTelnetByte(socket) == 253) {
                        waitSomething(socket, 20);
                        int tByte = getTelnetByte(socket);
                        sendTelnetByte(socket, 255);
                        sendTelnetByte(socket, 252);
                        sendTelnetByte(socket, tByte);
                    }
                    else {
                        // Ignore request
                        getTelnetByte(socket);
                    }
                }
            }
                    
            // Wait for the login prompt and then supply the username
            if (socket.isConnected()) {
                // 0x3a is ':' in ASCII, so this wait ends at the first colon, which is expected at
                // the end of the login prompt. waitIdle then drains any text that follows, so the
                // user name is not sent into the middle of the prompt.
                if (!wait(socket, 0x3a, 30000)) {
                    error(ip+": Cannot get telnet login (1)");
                    socket.disconnect();
                    return(null);
                }
                waitIdle(socket, 1000);
                // Send the username
                sendTelnetBuf(socket, username);
                sendTelnetByte(socket, '\r');
            }
        
            // Wait for the password prompt and then supply the pwd
            if (socket.isConnected()) {
                // The password prompt is also recognised only by a colon. Any colon in a banner
                // between the two prompts would end this wait early.
                if (!wait(socket, 0x3a, 20000)) {
                    error(ip+": Cannot get telnet pwd request");
                    socket.disconnect();
                    return(null);
                }
                // The password is sent without a carriage return. The first carriage return comes
                // from the prompt loop below, which completes the login.
                waitIdle(socket, 1000);
                // Send the password
                sendTelnetBuf(socket, password);
            }
            
            // Now issue a carriage return to complete the login process
            if (socket.isConnected()) {
                int count = 0;
                boolean error = true;
                
                // Up to 20 carriage returns are sent, and after each one the code waits up to 20 s
                // for '#' (0x23), which is expected in the shell prompt. A silent unit can
                // therefore hold one address for about 400 s before it returns null.
                while (count < 20) {
                    sendTelnetByte(socket, '\r');
                    if (wait(socket, 0x23, 20000)) {
                        error = false;
                        break;
                    }
                    else {
                        count++;
                    }
                }
                if (error) {
                    // Prompt never came...
                    error(ip+": Cannot get the telnet prompt (a)");
                    socket.disconnect();
                    return(null);
                }
                waitIdle(socket, 1000);
            }
            
            // See if serial port info is wanted
            if (serial != null) {
            	// See if the serial ports are read from the unit
            	if (SlateTestSetupDlg.getDynamicSerialPorts()) {
                    // Send the command to read the serial port info
                    sendTelnetBuf(socket, "lsoptions");
                    sendTelnetByte(socket, '\r');
                    
                    // Get the data until the prompt is seen and then
                    // interpret it
                    ArrayList portList = new ArrayList();
                    // ttyS0 is always listed first as "ttyS0  Mainboard". Every entry needs at
                    // least two whitespace-separated words, because both the modem handling and
                    // the final copy read a second word.
                    portList.add("ttyS0  Mainboard");
                    // The count is reset on every byte received, so reading stops only after 10 s
                    // of silence, not after 10 s in total.
                    int loopCount = 500; // Wait a max of 10 sec
                    int byteRead;
                    StringBuffer strBuf = new StringBuffer();
                    boolean flag;
                    while (loopCount > 0) {
                        flag = false;
                        if (dataAvailable(socket)) {
                            byteRead = getTelnetByte(socket);
                        
                            switch (byteRead) {
                                case '\r':
                                case '\n':
                                    // See if the buffer has a string
                                    if (strBuf.length() > 0) {
                                        // Save the serial port lines
                                        if (strBuf.toString().startsWith("ttyS")) {
                                            portList.add(strBuf.toString());
                                        }
                                        // A modem line names a port in its second word. Entries
                                        // whose own second word equals that name are removed from
                                        // portList.
                                        if (strBuf.toString().startsWith("modem")) {
                                            StringTokenizer tok = 
                                                new StringTokenizer(strBuf.toString());
                                            if (tok.countTokens() >= 2) {
                                                tok.nextToken();        // Skip name
                                                String serialPort = tok.nextToken();
                                                // Need to remove this serial port
                                                // from the previous modem port
                                                // data
                                                for (int i = 0; i < portList.size(); i++) {
                                                    String serialData = (String)portList.get(i);
                                                    StringTokenizer tok2 = 
                                                        new StringTokenizer(serialData);
                                                    tok2.nextToken();
                                                    if (tok2.nextToken().equals(serialPort)) {
                                                        portList.remove(i);
                                                    }
                                                }
                                            }
                                        }
                                        // A gpio line is used only when the caller passed a gpios
                                        // list and dynamic GPIOs are enabled. The text after
                                        // "gpio" is converted with Misc.atoi. Slot-1, Slot-2 and
                                        // Slot-3 map to /dev/ttyS3, /dev/ttyS4 and /dev/ttyS5. Any
                                        // other slot adds no port, so gpios and gPorts can end up
                                        // with different lengths.
                                        if (strBuf.toString().startsWith("gpio") && 
                                        		gpios != null && SlateTestSetupDlg.getDynamicGPIOs()) {
                                            // Remove the gpio and save the number
                                        	gpios.add(""+
                                                Misc.atoi(strBuf.toString().substring(4)));
                                        
                                            // See if saving the card port
                                            StringTokenizer tok = 
                                                new StringTokenizer(strBuf.toString());
                                            if (tok.countTokens() >= 2 && gPorts != null) {
                                                tok.nextToken();	// Skip name
                                                String cardPos = tok.nextToken();
                                                // Set the slot as port
                                                if (cardPos.equalsIgnoreCase("Slot-1")) {
                                                    gPorts.add("/dev/ttyS3");
                                                }
                                                else if (cardPos.equalsIgnoreCase("Slot-2")) {
                                                	gPorts.add("/dev/ttyS4");
                                                }
                                                else if (cardPos.equalsIgnoreCase("Slot-3")) {
                                                	gPorts.add("/dev/ttyS5");
                                                }
                                            }
                                        }
                                    }
                                    strBuf.setLength(0);
                                    flag = true;
                                    break;
                                    
                                default:
                                    strBuf.append((char)byteRead);
                                    flag = true;
                                    break;
                            }
                        }
                        if (flag) {
                            // Reset the loop count 
                            loopCount = 500; 
                        }
                        else {
                            Misc.sleep(20);
                            loopCount--;
                        }
                    }
                    
                    // Save the port names
                    for (int i = 0; i < portList.size(); i++) {
                        // Only the first word of each entry, the tty name, is stored. The second
                        // word only has to be present.
                        String serialData = (String)portList.get(i);
                        StringTokenizer tok = new StringTokenizer(serialData);
                        String serialPort = tok.nextToken();
                        tok.nextToken();    // Skip name
                        serial.add(serialPort);
                    }
                }
                else {
                	// Just save the nominal ports 0 and 3
                	serial.add("ttyS0");
                	serial.add("ttyS3");
                }
            }
        
            sendTelnetBuf(socket, "owview");
            sendTelnetByte(socket, '\r');
            
            // Get the data until the prompt is seen and then
            // interpret it
            int loopCount = 250;
            // This uses 250 polls of 20 ms, and the count resets on every byte, so the owview read
            // gives up after 5 s of silence.
            boolean clear;
            int byteRead;
            StringBuffer strBuf = new StringBuffer();
            
            while (loopCount > 0) {
                clear = false;
                if (dataAvailable(socket)) {
                    byteRead = getTelnetByte(socket);
                    switch (byteRead) {
                        case '\r':
                        case '\n':
                            // See if the buffer has a string
                            if (strBuf.length() > 0) {
                                // Return the value if this is the unit tag line
                                if (strBuf.toString().startsWith(unitTag)) {
                                    // Returns the text after the tag and one separator character.
                                    // For the line "UnitTagNo X12" the result is "X12". Any output
                                    // after this line is left unread, and the socket is closed.
                                    socket.disconnect();
                                    return(strBuf.substring(unitTag.length()+1));
                                }
                            }
                            strBuf.setLength(0);
                            clear = true;
                            break;
                            
                        default:
                            strBuf.append((char)byteRead);
                            clear = true;
                            break;
                    }
                }
                if (clear) {
                    // Reset the loop count 
                    loopCount = 250; 
                }
                else {
                    Misc.sleep(20);
                    loopCount--;
                }
            }
            // Reached only when no line started with the tag before the silence timeout, so retStr
            // is still null.
            socket.disconnect();
            return(retStr);
        }
    }
    
    /**
     * Checks that a unit serial number can be used as a single file name
     * component within the report directories.
     * 
     * @param name the serial number reported by the unit
     * @return true if the name holds no path separators or relative parts
     */
    static private boolean isFileNameComponent(String name) {
        // Rejects empty names, "." and "..", any '/' or '\' regardless of platform, and the
        // platform separator. It is applied before a discovered serial number is used in unit_<sn>
        // file and folder names.
        return name.length() > 0 && !name.equals(".") && !name.equals("..") &&
                name.indexOf('/') < 0 && name.indexOf('\\') < 0 &&
                name.indexOf(File.separatorChar) < 0;
    }
    
    // General constants
    static public Object _sync = new Object();
    String _baseDir = null;             // base directory
    String _version = "2.4";            // version
    
    // Discovery constants
    static final String UNITSERIALNO = "UnitTagNo";
    static final String REMOTETEMP = "/tmp";            // remote FTP temp dir
    static final String REMOTECF1 = "/tmp";          // remote FTP CF1 dir
    static final String REMOTECF2 = "/tmp";          // remote FTP CF2 dir
    static final String REMOTESD = "/tmp";          // remote FTP SD dir
    static final String FTPSEND = "ftpsend.dat";        // ftp send file
    static final String FTPRETURN = "ftpreturn.dat";    // ftp return file
    static final String PROCDIR = "/proc";              // remote proc dir
    static final String PROCMOUNTS = "mounts";          // remote mount data 
    static final String PROCRETURN = "mounts.dat";      // local mount data 
    static final String CF1MOUNT = "/dev/hda1";         // disk 1 mounted
    static final String CF2MOUNT = "/dev/hdb1";         // disk 2 mounted
    static final String SDMOUNT = "/dev/mmca1";         // SD mounted
    /**
     * The same user name is used for the telnet login and in the wget URLs.
     */
    static final String FTPUSER = "root";                // FTP user ID
    static final int FTPRETRIES = 2;                    // FTP retries
    /**
     * Discovery talks telnet on this port.
     */
    static final int TELNETPORT = 23;                   // Telnet port
    static final int RHCONSOLEPORT = 9900;                   // RH console port
    
    // Commanded temperature and SOH data token positions
    static public int _commandedTemperature = 25;
    /**
     * SOH data rows have 16 whitespace-separated columns, and the constants below are zero-based
     * column indices. Column 0 is not checked.
     */
    static public final int SOH_TOKENS = 16;
    static public final int SOH_CMDTEMP = 1;
    static public final int SOH_MEASTEMP = 2;
    static public final int SOH_HUMIDITY = 3;
    /**
     * The flags column holds an integer, and DIAG_MODE_MASK selects the diag-mode bit.
     */
    static public final int SOH_FLAGS = 4;
    static public final int SOH_VOFSC = 5;
    static public final int SOH_VOF1_8VCORE = 6;
    static public final int SOH_VOFVCC = 7;
    static public final int SOH_VOFVBOOST = 8;
    static public final int SOH_VOF12VPOE = 9;
    static public final int SOH_VOF12EXTDC = 10;
    static public final int SOH_VOFBATT = 11;
    static public final int SOH_VOFV12BATT = 12;
    static public final int SOH_VOFSYSPWR = 13;
    static public final int SOH_IOFSYSPWR = 14;
    static public final int SOH_VOFVXSCORE = 15;
    
    // Battery consecutive failure limit
    static public final int BATTERY_CONSECUTIVE_FAILURES = 5;
    
    // Test start time
    long _testStartTime = 0L;
    
    // Setup values
    boolean _measTempCheck = false;     // measured temperature check bool
    /**
     * These are offsets added to the commanded temperature of each row, not absolute temperatures.
     */
    double _lowMeasTemp = 0.0;          // lowest measured temperature window
    double _highMeasTemp = 0.0;         // highest measured temperature window
    
    // Setup values
    boolean _humidityCheck = false;     // measured humidity check bool
    double _lowHumidity = 0.0;          // lowest measured humidity window
    double _highHumidity = 0.0;         // highest measured humidity window
    
    // Setup values
    boolean _vofSCCheck = false;        // Vof SC check bool
    double _lowVofSC = 0.0;             // lowest Vof SC window
    double _highVofSC = 0.0;            // highest Vof SC window
    boolean _vof1_8VCoreCheck = false;  // Vof 1_8VCore check bool
    double _lowVof1_8VCore = 0.0;       // lowest Vof 1_8VCore window
    double _highVof1_8VCore = 0.0;      // highest Vof 1_8VCore window
    boolean _vofVCCCheck = false;       // Vof VCC check bool
    double _lowVofVCC = 0.0;            // lowest Vof VCC window
    double _highVofVCC = 0.0;           // highest Vof VCC window
    boolean _vofVBoostCheck = false;    // Vof VBoost check bool
    double _lowVofVBoost = 0.0;         // lowest Vof VBoost window
    double _highVofVBoost = 0.0;        // highest Vof VBoost window
    boolean _vof12VPOECheck = false;    // Vof 12VPOE check bool
    double _lowVof12VPOE = 0.0;         // lowest Vof 12VPOE window
    double _highVof12VPOE = 0.0;        // highest Vof 12VPOE window
    boolean _vof12ExtDCCheck = false;   // Vof 12ExtDC check bool
    double _lowVof12ExtDC = 0.0;        // lowest Vof 12ExtDC window
    double _highVof12ExtDC = 0.0;       // highest Vof 12ExtDC window
    boolean _vofBattCheck = false;      // Vof Batt check bool
    /**
     * The VofBatt and VofV12Batt windows are offsets added to the temperature-derived limit_min,
     * not absolute values.
     */
    double _lowVofBatt = 0.0;           // lowest Vof Batt window
    double _highVofBatt = 0.0;          // highest Vof Batt window
    boolean _vofV12BattCheck = false;   // Vof V12Batt check bool
    double _lowVofV12Batt = 0.0;        // lowest Vof V12Batt window
    double _highVofV12Batt = 0.0;       // highest Vof V12Batt window
    boolean _vofSysPwrCheck = false;    // Vof SysPwr check bool
    double _lowVofSysPwr = 0.0;         // lowest Vof SysPwr window
    double _highVofSysPwr = 0.0;        // highest Vof SysPwr window
    boolean _iofSysPwrCheck = false;    // Iof SysPwr check bool
    double _lowIofSysPwr = 0.0;         // lowest Iof SysPwr window
    double _highIofSysPwr = 0.0;        // highest Iof SysPwr window
    boolean _vofVXSCoreCheck = false;   // Vof VXSCore check bool
    double _lowVofVXSCore = 0.0;        // lowest Vof VXSCore window
    double _highVofVXSCore = 0.0;       // highest Vof VXSCore window
    boolean _batteryCheck = false;      // Battery without charger check bool
    /**
     * This absolute window is applied to both battery readings in diag-mode rows.
     */
    double _lowBatteryCheck = 0.0;      // lowest battery check window
    double _highBatteryCheck = 0.0;     // highest battery check window
    
    // Digitizer tests done during the run
    Vector _digitizerTests = null;      // list of digitizer tests run
}
