/*
 * A Swing window drives three jobs on seismic test batch folders, started from the toolbar or the
 * Process menu. Processing reads the batch's single sequence file for noise-test temperatures and
 * checks that each unit_*_data folder holds one ch1 event file per test. It then passes every
 * event file twice through process, which writes per-channel miniSEED files to /qrpttemp, runs the
 * configured QGrader and rewrites the RDX files QGrader leaves in /data/events into
 * /data/events/rgrader; that folder is then zipped into the batch. Archiving copies a batch's
 * sequence, zip, log, event and miniSEED files into a base tree and registers each unit in
 * stations.ini. Paths and programs come from RGraderSetupDlg's static settings, and the
 * fzboxcombine field carries the freezer-box choice from procButton_actionPerformed into process.
 */
package kmi.utilities;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

import kmi.altus.GenericEvent;
import kmi.guiutil.GUI;
import kmi.guiutil.StringSelectDialog;
import kmi.seismic.MiniSeedChannelHolder;
import kmi.tools.FileBasedIntArray;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.SystemCall;
import kmi.tools.UserMsg;

/** RGraderFrame - KMI RGrader Frame.
*/
public class RGraderFrame extends JFrame
{
// STATIC:
  static RGraderFrame primaryFrame = null;

// Stuff:
  JPanel contentPane;
  /**
   * Toolbar icons, loaded from class resources in jbInit and each assigned to one button there.
   */
  ImageIcon image2;
  ImageIcon image3;
  ImageIcon image4;
  ImageIcon image6;
  ImageIcon image7;
  /**
   * Progress log for the batch jobs; addToGUI appends one line per message to it.
   */
  JTextArea textArea = new JTextArea();
  JScrollPane jScrollPane1 = new JScrollPane();
  JButton aboutButton = new JButton();
  JButton setupButton = new JButton();
  JButton procButton = new JButton();
  JButton archButton = new JButton();
  JButton qgrButton = new JButton();
  JToolBar toolBar = new JToolBar();
  BorderLayout borderLayout1 = new BorderLayout();
  JPanel jPanel3 = new JPanel();
  JPanel jPanel2 = new JPanel();
  JPanel jPanel1 = new JPanel();
  BorderLayout borderLayout2 = new BorderLayout();
  /**
   * Static so that the static statusMsg can reach it without a frame instance; every frame shares
   * this one label.
   */
  static JLabel statusBar = new JLabel();
  BorderLayout borderLayout3 = new BorderLayout();
  BorderLayout borderLayout4 = new BorderLayout();
  JMenuBar jMenuBar1 = new JMenuBar();
  JMenu jMenu2 = new JMenu();
  JMenuItem jMenuItem4 = new JMenuItem();
  JMenuItem jMenuItem5 = new JMenuItem();
  JMenuItem jMenuItem7 = new JMenuItem();
  JMenu jMenu3 = new JMenu();
  JMenuItem jMenuItem6 = new JMenuItem();
  JMenuItem jMenuItem8 = new JMenuItem();

// Temporary stuff:
  boolean fzboxcombine = false;

// Constants:
  private static final int DEFAULT_MSEED_EXP = 9;
  /**
   * Size handed to each per-channel FileBasedTempDataArray in process, together with that event's
   * sample count.
   */
  final int MAX_ARRAY = 52000000;
  final int RAMSAMPLES = 1000000;

/** Constructor.
*/
public RGraderFrame()
  {
// Enable window events:
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    // readParams and jbInit share one try, so an exception from readParams skips building the
    // components; the trace is printed and the constructor still records this frame as
    // primaryFrame.
    try
      {
        RGraderSetupDlg.readParams();
        jbInit();
      }
    catch(Exception ree)
      {
        ree.printStackTrace();
      };
// Primary frame:
    primaryFrame = this;
  }

//Component initialization

private void jbInit() throws Exception
  {
// Initialize GUI:
    GUI.setIconFile("kmilogo.gif");
    // Icon file and frame are handed to the GUI helper before any component exists.
    GUI.setGUIObject(this);
// Get the images:
    setIconImage(Toolkit.getDefaultToolkit().getImage(RGraderFrame.class.getResource("kmilogo.gif")));
    // Every image is looked up next to RGraderFrame's class file, so the gif names must match
    // resources packaged beside it.
    image2 = new ImageIcon(RGraderFrame.class.getResource("Wizard.gif"));
    image3 = new ImageIcon(RGraderFrame.class.getResource("help.gif"));
    image4 = new ImageIcon(RGraderFrame.class.getResource("multich.gif"));
    image6 = new ImageIcon(RGraderFrame.class.getResource("open.gif"));
    image7 = new ImageIcon(RGraderFrame.class.getResource("save.gif"));
    contentPane = (JPanel)this.getContentPane();
    contentPane.setLayout(borderLayout1);
    setSize(new Dimension(600, 300));
    setTitle("KMI RGrader");
    textArea.setBorder(BorderFactory.createRaisedBevelBorder());
    textArea.setText("");
    setupButton.setIcon(image2);
    // Toolbar buttons and menu items are wired through small adapter classes defined at the end of
    // this file; each adapter only forwards to one handler on this frame.
    setupButton.addActionListener(new RGraderFrame_setupButton_actionAdapter(this));
    setupButton.setToolTipText("Setup");
    aboutButton.setIcon(image3);
    aboutButton.addActionListener(new RGraderFrame_aboutButton_actionAdapter(this));
    aboutButton.setToolTipText("Help");
    procButton.setIcon(image6);
    procButton.addActionListener(new RGraderFrame_procButton_actionAdapter(this));
    procButton.setToolTipText("Process Batch");
    archButton.setIcon(image7);
    archButton.addActionListener(new RGraderFrame_archButton_actionAdapter(this));
    archButton.setToolTipText("Archive Batch");
    qgrButton.setIcon(image4);
    qgrButton.addActionListener(new RGraderFrame_qgrButton_actionAdapter(this));
    qgrButton.setToolTipText("Launch QGrader");
    jPanel1.setLayout(borderLayout2);
    statusBar.setBackground(Color.black);
    statusBar.setForeground(Color.red);
    statusBar.setText("Ready");
    jPanel2.setLayout(borderLayout3);
    jPanel3.setLayout(borderLayout4);
    jMenu2.setText("Process");
    // Each menu item reuses the adapter class of its toolbar button, so the menu and the toolbar
    // run the same handler.
    jMenuItem4.addActionListener(new RGraderFrame_setupButton_actionAdapter(this));
    jMenuItem4.setText("RGrader Setup");
    jMenuItem5.addActionListener(new RGraderFrame_procButton_actionAdapter(this));
    jMenuItem5.setText("Process Rock Batch");
    jMenuItem6.addActionListener(new RGraderFrame_archButton_actionAdapter(this));
    jMenuItem6.setText("Archive Rock Batch");
    jMenuItem7.addActionListener(new RGraderFrame_qgrButton_actionAdapter(this));
    jMenuItem7.setText("Launch QGrader");
    jMenu3.setText("Help");
    jMenuItem8.addActionListener(new RGraderFrame_aboutButton_actionAdapter(this));
    jMenuItem8.setText("About");
    // Menu bar above toolbar in the top panel, log text area in the centre, status bar at the very
    // bottom.
    jPanel3.add(jMenuBar1, BorderLayout.NORTH);
    jPanel3.add(toolBar, BorderLayout.SOUTH);
    contentPane.add(jPanel3, BorderLayout.NORTH);
    toolBar.add(setupButton);
    toolBar.add(procButton);
    toolBar.add(archButton);
    toolBar.add(qgrButton);
    toolBar.add(aboutButton);
    contentPane.add(jScrollPane1, BorderLayout.CENTER);
    jScrollPane1.getViewport().add(textArea, null);
    contentPane.add(jPanel2, BorderLayout.SOUTH);
    jPanel2.add(statusBar, BorderLayout.SOUTH);
    jPanel2.add(jPanel1, BorderLayout.NORTH);
    jMenuBar1.add(jMenu2);
    jMenuBar1.add(jMenu3);
    jMenu2.add(jMenuItem4);
    jMenu2.add(jMenuItem5);
    jMenu2.add(jMenuItem6);
    jMenu2.add(jMenuItem7);
    jMenu3.add(jMenuItem8);
  }

//File | Exit action performed

public void fileExit_actionPerformed(ActionEvent e)
  {
    // Ends the whole JVM with status 0; no settings are written here.
    System.exit(0);
  }

//Overridden so we can exit when window is closed

protected void processWindowEvent(WindowEvent e)
  {
    // The superclass runs first so registered window listeners still see the event before the JVM
    // is ended on closing.
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING)
      {
        System.exit(0);
      }
  }

//Help | About action performed

void aboutButton_actionPerformed(ActionEvent e)
  {
    GUI.info("KMI RGrader Program - v1.1\nCopyright (c) 2009, Example Instruments, Inc.");
  }

/**
 * Centres the setup dialog over the frame. With the frame at (100,100) sized 600x300 and a dialog
 * preferring 400x200, the dialog lands at (200,150). Being modal, show blocks here until the
 * dialog closes.
 */
void setupButton_actionPerformed(ActionEvent e)
  {
    RGraderSetupDlg setupDlg = new RGraderSetupDlg(this);
    Dimension dlgSize = setupDlg.getPreferredSize();
    Dimension frmSize = this.getSize();
    Point loc = this.getLocation();
    setupDlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
    setupDlg.setModal(true);
    setupDlg.show();
  }

/**
 * Processes one batch directory: sequence scan, per-unit checks, conversion and grading of every
 * event file, then compression of the results. Any failed check shows an error and returns before
 * the temporary folders are touched.
 */
void procButton_actionPerformed(ActionEvent e)
  {
    JFileChooser chooser = new JFileChooser(RGraderSetupDlg.outputDirectory());
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    chooser.setDialogTitle("Select a batch directory to process");
    if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) { return; }
    // Every later path is built by appending directly to path, so it must end in a separator.
    String path = chooser.getSelectedFile().getAbsolutePath() + Misc.FILESEP;
    // The chosen folder is stored and written to the settings at once, so the next chooser opens
    // there even if processing is abandoned below.
    RGraderSetupDlg.setOutputDirectory(path);
    RGraderSetupDlg.writeParams();
// Get the SEQ file:
    addToGUI("Processing " + path);
    // SEQ files are matched case-insensitively; seqFileName keeps the last match, which is only
    // used once the count proves there is exactly one.
    int nSeqFiles = 0;
    String seqFileName = null;
    File dirContents = new File(path);
    File[] files = dirContents.listFiles();
    for (int i1 = 0; i1 < files.length; ++i1)
      {
        String s0 = files[i1].getName();
        if (s0.toUpperCase().endsWith(".SEQ"))
          {
            seqFileName = s0;
            ++nSeqFiles;
          }
      }
    addToGUI("Sequence: " + seqFileName);
    if (nSeqFiles != 1)
      {
        GUI.error("There must be 1 and only 1 sequence file. There are " + nSeqFiles);
        return;
      }
// Scan the sequence file for noise test temperatures:
    int nTests = 0;
    // Indexed by test number in sequence-file order; each slot holds the temperature in force when
    // that noise test was listed.
    int[] noiseTestTemps = new int[512];
    try
      {
        // Carries over between lines; it is 0 until the first TEMP line is seen.
        int currentTemp = 0;
        BufferedReader fIn = new BufferedReader(new FileReader(path + seqFileName));
        for (;;)
          {
            String line = fIn.readLine();
            if (line == null) { break; }
            String line2 = line.trim();
            if (line2.length() <= 0) { continue; }
            if (line2.toUpperCase().startsWith("TEMP "))
              {
                // "TEMP 25" gives substring "25" and a current temperature of 25 for every later
                // noise test.
                currentTemp = Misc.atoi(line2.substring(5));
              };
            // Only RHCOMMAND lines with exactly eight whitespace tokens are considered; the third
            // must be NOISETEST (any case) and the eighth must parse above zero. "RHCOMMAND a
            // NOISETEST b c d e 1" adds one test, while the same line ending in 0 or with a ninth
            // token adds none.
            if (line2.toUpperCase().startsWith("RHCOMMAND"))
              {
                StringTokenizer st = new StringTokenizer(line2);
                if (st.countTokens() == 8)
                  {
                    st.nextToken();  // RHCOMMAND
                    st.nextToken();
                    if (st.nextToken().equalsIgnoreCase("NOISETEST"))
                      {
                        st.nextToken();
                        st.nextToken();
                        st.nextToken();
                        st.nextToken();
                        if (Misc.atoi(st.nextToken()) > 0)
                          {
                            noiseTestTemps[nTests++] = currentTemp;
                          }
                      }
                  }
              }
          }
        fIn.close();
      }
    catch(IOException ee)
      {
        GUI.error("Sequence file access: " + ee);
        return;
      };
// Check for complete event data:
    int nDataDirs = 0;
    // Second pass over the batch: each unit_*_data folder must hold one ch1 event file per noise
    // test, so every unit has a full set before any work starts.
    File dirsContents = new File(path);
    File[] dirs = dirsContents.listFiles();
    for (int i2 = 0; i2 < dirs.length; ++i2)
      {
        File dir = dirs[i2];
        if (!dir.isDirectory()) { continue; }
        String fName = dir.getName();
        if (fName.startsWith("unit_") && fName.endsWith("_data"))
          {
            ++nDataDirs;
// Count events:
            String scanPath = path + fName + "" + File.separatorChar + "events";
            File eventDir = new File(scanPath);
            int nTests2 = 0;
            File[] evtFiles = eventDir.listFiles();
            for (int i3 = 0; i3 < evtFiles.length; ++i3)
              {
                File evtFile = evtFiles[i3];
                String evtName = evtFile.getName();
                if (!evtName.endsWith(".evt")) { continue; }
                // Only names with five dot-separated parts whose third part is exactly "ch1" are
                // counted, so each test set counts once however many channels it has;
                // "a.b.ch1.c.evt" counts, "a.b.ch2.c.evt" does not.
                StringTokenizer evtST = new StringTokenizer(evtName, ".");
                if (evtST.countTokens() != 5) { continue; }
                evtST.nextToken();
                evtST.nextToken();
                String chID = evtST.nextToken();
                if (!chID.equals("ch1")) { continue; }
                ++nTests2;
              }
            // A mismatch in any unit stops the whole batch before the temporary folders are
            // cleared.
            if (nTests != nTests2)
              {
                GUI.error("There must be " + nTests + " sent of EVT files for each unit. " + fName + " has " + nTests2 + " sets.");
                return;
              }
          }
      }
// Ask whether to combine freezer box channels:
    fzboxcombine = false;
    // Combining is only offered when the batch holds exactly one unit folder; otherwise the field
    // stays false for every process call.
    if (nDataDirs == 1)
      {
        if (GUI.getYesNo("Combine single freezer box channels?", null))
          {
            fzboxcombine = true;
          }
      }
// Create the rgrader temp dir:
    new File(Misc.FILESEP + "data" + Misc.FILESEP + "events" + Misc.FILESEP).mkdirs();
    File rgraderTempDir = new File(Misc.FILESEP + "data" + Misc.FILESEP + "events" + Misc.FILESEP + "rgrader" + Misc.FILESEP);
    rgraderTempDir.mkdirs();
// Delete all files in rgrader temp:
    File[] rgTempFiles = rgraderTempDir.listFiles();
    // Empties the rgrader folder so the zip built at the end holds only this run's output.
    // File.delete returns false rather than throwing, so a non-empty subfolder there simply
    // remains.
    for (int i4 = 0; i4 < rgTempFiles.length; ++i4)
      {
        File delF = rgTempFiles[i4];
        delF.delete();
      }
// Compile the list of events for each unit, sorted by time:
    File dirsContents2 = new File(path);
    File[] dirs2 = dirsContents2.listFiles();
    for (int i5 = 0; i5 < dirs2.length; ++i5)
      {
        File dir = dirs2[i5];
        if (!dir.isDirectory()) { continue; }
        String fName = dir.getName();
        if (fName.startsWith("unit_") && fName.endsWith("_data"))
          {
            String scanPath = path + fName;
            File unitDir = new File(scanPath);
            File[] userFiles = unitDir.listFiles();
            for (int i6 = 0; i6 < userFiles.length; ++i6)
              {
                File userFile = userFiles[i6];
                String userName = userFile.getName();
                // Copies unit_*.txt logs but skips *_soh.txt; the source files stay in place, and
                // a failed copy is logged while the remaining files and units carry on.
                if (!userName.startsWith("unit_")) { continue; }
                if (!userName.endsWith(".txt")) { continue; }
                if (userName.endsWith("_soh.txt")) { continue; }
                try
                  {
                    addToGUI("Moving " + path + fName + File.separatorChar + userName);
                    FileUtil.copy(path + fName + File.separatorChar + userName, Misc.FILESEP + "data" + Misc.FILESEP + "events" + Misc.FILESEP + "rgrader" + Misc.FILESEP + userName);
                  }
                catch(IOException ee)
                  {
                    addToGUI("** Problem moving " + path + fName + File.separatorChar + userName + ": " + ee.toString());
                  }
              }
// How many events (sets)?
            String eventDirPath = path + fName + "" + File.separatorChar + "events";
            File eventDir = new File(eventDirPath);
            // Unlike the check above, this counts every .evt file of any channel, so each test set
            // contributes one entry per channel.
            int nTests3 = 0;
            File[] evtFiles3 = eventDir.listFiles();
            for (int i7 = 0; i7 < evtFiles3.length; ++i7)
              {
                File evtFile = evtFiles3[i7];
                String evtName = evtFile.getName();
                if (!evtName.endsWith(".evt")) { continue; }
                ++nTests3;
              }
// Process each event:
// Sort them in to time order:
            String[] sortSets = new String[nTests3];
            int nSortSets = 0;
            for (int i8 = 0; i8 < evtFiles3.length; ++i8)
              {
                File evtFile = evtFiles3[i8];
                String evtName = evtFile.getName();
                if (!evtName.endsWith(".evt")) { continue; }
                sortSets[nSortSets++] = evtName;
              }
            // Names are ordered lexicographically; Misc.atol of each name serves below as its
            // event time, so files sharing that value form one test set.
            Arrays.sort(sortSets);
// Make stage passes:
            int testPassNo = 0;
            int testNo = 0;
            long lastEvtTime = Misc.atol(sortSets[0]);
// **** Stage 1 - Time Series ****
            for (int i9 = 0; i9 < sortSets.length; ++i9)
              {
                // A change of time value starts a new set. With times 100,100,200,200 (two
                // channels, two tests), stage 1 uses pass numbers 0,0,1,1 and temperatures slot
                // 0,0,1,1; the increment before stage 2 then gives its passes 2,2,3,3 with the
                // same temperatures.
                if (Misc.atol(sortSets[i9]) != lastEvtTime)
                  {
                    ++testPassNo;
                    ++testNo;
                    lastEvtTime = Misc.atol(sortSets[i9]);
                  }
                // "F" is the test code and "Time Series" the description that process puts into
                // the QGrader argument.
                process(path + fName + "" + File.separatorChar + "events" + File.separatorChar + sortSets[i9], "F", "Time Series", noiseTestTemps[testNo], testPassNo);
              }
// **** Stage 2 - PSD ****
            ++testPassNo;
            // Restarting at 0 lines the PSD pass temperatures up with the same sets as stage 1,
            // while the pass numbers continue from where stage 1 stopped.
            int testNo2 = 0;
            long lastEvtTime2 = Misc.atol(sortSets[0]);
            for (int i10 = 0; i10 < sortSets.length; ++i10)
              {
                if (Misc.atol(sortSets[i10]) != lastEvtTime2)
                  {
                    ++testPassNo;
                    ++testNo2;
                    lastEvtTime2 = Misc.atol(sortSets[i10]);
                  }
                // A test code containing "P" makes process scale samples a further 1000 times.
                process(path + fName + "" + File.separatorChar + "events" + File.separatorChar + sortSets[i10], "P", "PSD", noiseTestTemps[testNo2], testPassNo);
              }
          }  // *** unit_xx_data ***
      }  // *** for i5 ***
// Clean up from the last run:
    addToGUI("Compressing results...");
    try
      {
        // Removes the archive from an earlier run; File.delete reports a missing file by returning
        // false, not by throwing.
        new File(path + "rdxarchive.zip").delete();
      }
    catch(Exception ee)
      {  // Ignore.
      };
// Now send it off to ZIP to compress (the wildcard unquoted, so a Unix shell expands it):
    try
      {
        // The command is the configured ZIP program, the quoted archive path inside the batch
        // folder, then the rgrader folder's contents.
        SystemCall.run(RGraderSetupDlg.zipWindow() + " \"" + path + "rdxarchive.zip\" " + Misc.FILESEP + "data" + Misc.FILESEP + "events" + Misc.FILESEP + "rgrader" + Misc.FILESEP + "*", false);
      }
    catch(Exception ee)
      {
        GUI.error("Can't start ZIP to compress results: " + ee);
      }
    addToGUI("Done.");
  }

/**
 * This handles one EVT file. It writes each channel as a miniSEED file in /qrpttemp, runs
 * QGrader with the pass details, then copies each new RDX file into the rgrader folder with its
 * unit bytes rewritten.
 */
void process(String evtPath, String testName, String testDesc, int baseTemp, int testNo)
  {
    // Handles one EVT file for one pass; failures are logged and the caller moves on to the next
    // file.
    addToGUI("Processing " + evtPath + "...");
// Create the temp dir on which QGrader will read.
    File tmpDirDel = new File(Misc.FILESEP + "qrpttemp" + Misc.FILESEP);
    tmpDirDel.mkdirs();
// Cleanup from last build.
    File[] delFiles = tmpDirDel.listFiles();
    for (int i1 = 0; i1 < delFiles.length; ++i1)
      {
        File delFile = delFiles[i1];
        delFile.delete();
      }
// Delete old RDX files from target:
    File delRDXDir = new File(Misc.FILESEP + "data" + Misc.FILESEP + "events" + Misc.FILESEP);
    File[] delRDXs = delRDXDir.listFiles();
    for (int i2 = 0; i2 < delRDXs.length; ++i2)
      {
        String fName = delRDXs[i2].getName();
        if (fName.toUpperCase().endsWith(".RDX"))
          {
            delRDXs[i2].delete();
          }
      }
// Read the EVT file into a GenericEvent structure:
    try
      {
        GenericEvent evt = new GenericEvent();
        // Loading is two steps, header then time series. A header failure skips the event
        // silently; a time-series failure logs the text gathered in errMsg.
        boolean loaded = evt.loadFromFile(evtPath);
        if (loaded)
          {
            StringBuffer errMsg = new StringBuffer();
            boolean loaded2 = evt.readTimeSeriesFromFile(evtPath, errMsg);
            if (loaded2)
              {
                int nSamples = evt.getScanCount();
                int nChannels = evt.getUsedChannels();
                int scanDelta = 1000 / evt.getSampleRate();
                // The sample rate goes both into the miniSEED holder and, as text such as
                // "100sps", into the QGrader argument.
                int intSampleRate = evt.getSampleRate();
                String serialStr = "" + evt.getSerialNumber();
                // Pads the serial to four digits, so 42 becomes "0042"; this text is the station
                // name, the output file prefix and the QGrader path stem.
                while (serialStr.length() < 4) { serialStr = "0" + serialStr; }
                for (int iCh = 0; iCh < nChannels; ++iCh)
                  {
// Determine scaling:
                    FileBasedTempDataArray samples = new FileBasedTempDataArray("samples", RAMSAMPLES, nSamples);
                    int chIndex = evt.channelIndex(iCh) - 1;
                    String chName = evt.getChannelID(chIndex);
                    // Counts per input unit depend on the channel's full scale. A full scale of
                    // 2.5 gives 3355.4432, and a PSD pass multiplies that by 1000. The header
                    // values are looked up by channel index less one, the samples by the loop
                    // position iCh.
                    double scale = (8388.608 / evt.getFullScale(chIndex));
// Get the data from the EVT block:
                    if (testName.indexOf("P") >= 0)  // PSD?
                      {
                        // Matched with indexOf, so any test code containing "P" takes this branch
                        // and "F" never does.
                        scale *= 1000.0;
                      }
                    for (int i2a = 0; i2a < nSamples; ++i2a)
                      {
                        // Scales and rounds half up to an integer count: a sample of 0.0005 at
                        // scale 3355.4432 gives 1.678 + 0.5 = 2.178, floored to 2.
                        samples.set((int)Math.floor(evt.getEvtData(iCh, i2a) * scale + 0.5), i2a);
                      }
// Create the single-channel MSEED holder:
                    long tStart = evt.getStartTime();
                    // Splits the start time in milliseconds: 1234567 gives mSecs 567 and seconds
                    // 1234000, which setTime later turns into 1234 whole seconds and 567 ms.
                    long mSecs = tStart % 1000L;
                    long seconds = tStart - mSecs;
                    MiniSeedChannelHolder mseedData = new MiniSeedChannelHolder(nSamples, DEFAULT_MSEED_EXP, intSampleRate);
// Setup the header info:
                    mseedData.setStationName(serialStr.getBytes());
                    mseedData.setNetworkCode("KMI".getBytes());
                    mseedData.setLocationCode("".getBytes());
// Load the data:
                    mseedData.loadData(samples);
// Fudge in a name for the freezer box:
                    if (fzboxcombine)
                      {
                        // With combining on, the channel name drops its first character, is parsed
                        // as a number and rebuilt as C plus two digits: "A3" becomes "C03", "A12"
                        // stays two digits as "C12".
                        int chNo = Misc.atoi(chName.substring(1));
                        String newName = "" + chNo;
                        while (newName.length() < 2) { newName = "0" + newName; }
                        newName = "C" + newName;
                        mseedData.setChannelName(newName.getBytes());
                      }
                    else
                      {
                        mseedData.setChannelName(chName.getBytes());
                      }
// Assign round-down start to the header:
                    mseedData.setTime((int)(seconds / 1000L), (short)mSecs);
// Compress:
                    int nRecs = mseedData.compress_steim1(false);
// Write output:
                    String outName = Misc.FILESEP + "qrpttemp" + Misc.FILESEP + serialStr + "." + chName + ".m";
                    try
                      {
                        File dirForFile = new File(Misc.FILESEP + "qrpttemp" + Misc.FILESEP);
                        if (!dirForFile.isDirectory())
                          {
                            dirForFile.mkdirs();
                          }
                        DataOutputStream fOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outName, false)));
                        FileBasedIntArray rawOut = mseedData.getCompressedData();
                        // Record length in bytes over 4 gives ints per record; with 512-byte
                        // records and 3 records this writes 384 ints, each big-endian through
                        // DataOutputStream.
                        int tmpLen = mseedData.getDataRecLen() / 4 * nRecs;
                        for (int i6 = 0; i6 < tmpLen; i6 += 1)
                          {
                            fOut.writeInt(rawOut.get(i6));
                          }
                        // An IOException in the loop above skips cleanup, flush and close, and the
                        // empty catch lets the next channel carry on.
                        mseedData.cleanup();
                        fOut.flush();
                        fOut.close();
                      }
                    catch(IOException ile)
                      {
// Write errors are ignored.
                      }
                    // Releases this channel's sample storage before the next channel allocates its
                    // own.
                    samples.cleanup();
                  }
// Start QGrader:
                String qGrader = RGraderSetupDlg.qgraderWindow();
                if ((qGrader != null) && (qGrader.length() > 0))
                  {
                    try
                      {
                        // QGrader gets one quoted argument of the form
                        // path|pass|rate|temp|desc||test. Serial 0042, pass 1, 100 sps, 25 C and
                        // the PSD stage give "/qrpttemp/0042|1|100sps, 25C (PSD)||P".
                        SystemCall.run(qGrader + " \"" + Misc.FILESEP + "qrpttemp" + Misc.FILESEP + serialStr + "|" + testNo + "|" + intSampleRate + "sps, " + baseTemp + "C (" + testDesc + ")||" + testName + "\"", true);
                      }
                    catch(Exception ee)
                      {
                        GUI.error("Can't start QGrader: " + ee);
                      }
// Move new RDX files to events folder:
                    File mvRDXDir = new File(Misc.FILESEP + "data" + Misc.FILESEP + "events" + Misc.FILESEP);
                    mvRDXDir.mkdirs();
                    File[] mvRDXs = mvRDXDir.listFiles();
                    for (int i7 = 0; i7 < mvRDXs.length; ++i7)
                      {
                        String fName = mvRDXs[i7].getName();
                        try
                          {
                            if (fName.toUpperCase().endsWith(".RDX"))
                              {
// Fix RDX number.
                                int unitNo = 0;
                                StringTokenizer st = new StringTokenizer(fName, ".");
                                // Names must split into four dot-separated parts; the third part,
                                // without its first character and less one, is the zero-based unit
                                // number, so "a.b.U03.rdx" gives 2. A malformed name returns from
                                // process, skipping later RDX files and the event cleanup.
                                if (st.countTokens() != 4)
                                  {
                                    UserMsg.log("* Malformed RDX file name: " + fName);
                                    return;
                                  }
                                st.nextToken();
                                st.nextToken();
                                String unitNum = st.nextToken();
                                unitNo = Misc.atoi(unitNum.substring(1)) - 1;
                                DataInputStream fIn = new DataInputStream(new FileInputStream(mvRDXs[i7]));
                                // available() is taken as the whole file length, and readFully
                                // then fills exactly that many bytes.
                                byte[] bytes = new byte[fIn.available()];
                                fIn.readFully(bytes);
                                fIn.close();
// Fudge in the new ID:
                                if (fzboxcombine)
                                  {
                                    // With combining on, the first four bytes become "BF0" plus
                                    // unitNo/4: unit 2 gives "BF00", unit 5 gives "BF01".
                                    String unpackVal = "BF0" + (0 + unitNo / 4);
                                    bytes[0] = (byte)(unpackVal.charAt(0));
                                    bytes[1] = (byte)(unpackVal.charAt(1));
                                    bytes[2] = (byte)(unpackVal.charAt(2));
                                    bytes[3] = (byte)(unpackVal.charAt(3));
                                  }
// Skip past the first five lines:
                                int pos = 0;
                                // Walks line-feed bytes until pos sits just after the fifth one,
                                // skips four bytes, then stops just after the sixth line feed; pos
                                // then indexes the first byte of the seventh line.
                                int nCr = 0;
                                while (nCr < 5)
                                  {
                                    if (bytes[pos] == 0x0A) { ++nCr; };
                                    ++pos;
                                  }
                                pos += 4;
// Then to the end of the sixth line:
                                while (nCr < 6)
                                  {
                                    if (bytes[pos] == 0x0A) { ++nCr; };
                                    ++pos;
                                  }
                                if (fzboxcombine)
                                  {
                                    // The two characters before the sixth line feed are read as a
                                    // one-based box number. A line ending "07" gives 6 zero-based;
                                    // the seventh line's first byte becomes 6 % 4 = 2, and the
                                    // three characters before those digits' end are overwritten
                                    // with "P03".
                                    int freezerBoxNo = Misc.atoi(new String(bytes, pos - 3, 2));
                                    --freezerBoxNo;  // 1-rel => 0-rel.
                                    bytes[pos] = (byte)(freezerBoxNo % 4);
                                    String unpackVal = "P0" + (1 + freezerBoxNo % 4);
                                    bytes[pos - 4] = (byte)unpackVal.charAt(0);
                                    bytes[pos - 3] = (byte)unpackVal.charAt(1);
                                    bytes[pos - 2] = (byte)unpackVal.charAt(2);
                                  }
                                else
                                  {
                                    // Without combining, the zero-based unit number is stored as a
                                    // raw byte at the start of the seventh line.
                                    bytes[pos] = (byte)unitNo;
                                  }
                                // The patched copy goes to the rgrader folder; the original stays
                                // in /data/events until the next process call deletes it.
                                DataOutputStream fOut = new DataOutputStream(new FileOutputStream(Misc.FILESEP + "data" + Misc.FILESEP + "events" + Misc.FILESEP + "rgrader" + Misc.FILESEP + fName));
                                fOut.write(bytes);
                                fOut.close();
                              }
                          }
                        catch(IOException ee2)
                          {
                            UserMsg.log("* I/O error patching RDX file: " + ee2.toString());
                          }
                      }
                  }
                else
                  {
                    GUI.info("No QGrader executable has been specified!");
                  }
              }
            else
              {
                UserMsg.log("* " + errMsg.toString());
              }
          }
        // Reached only when no IOException occurred and no malformed RDX name caused an early
        // return.
        evt.cleanupBeforeExit();
      }
    catch(IOException ee3)
      {
        // Any IOException while loading or reading the event ends up here with one generic log
        // line.
        UserMsg.log("* I/O error on reading EVT file");
        return;
      }
  }

/**
 * Copies a finished batch into the base tree under "Batch Tests" and "Units", asking for each
 * unit's type and adding missing units to stations.ini. The chosen folder is saved as the output
 * directory before the confirmation prompt.
 */
void archButton_actionPerformed(ActionEvent e)
  {
    JFileChooser chooser = new JFileChooser(RGraderSetupDlg.outputDirectory());
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    chooser.setDialogTitle("Select a batch directory to archive");
    if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) { return; }
    String path = chooser.getSelectedFile().getAbsolutePath() + Misc.FILESEP;
    RGraderSetupDlg.setOutputDirectory(path);
    RGraderSetupDlg.writeParams();
// Confirm and archive:
    boolean doARCH = confirm("Archive " + path);
    if (doARCH)
      {
        addToGUI("Archiving " + path);
        // A batch folder whose name starts with a digit is prefixed: "17" becomes "Batch test 17",
        // while "RunA" is kept as it is.
        String batchTestName = chooser.getSelectedFile().getName();
        if (Character.isDigit(batchTestName.charAt(0)))
          {
            batchTestName = "Batch test " + batchTestName;
          }
        // baseWindow() is joined directly to "Batch Tests", so the setting must end with a
        // separator.
        String baseDirPath = RGraderSetupDlg.baseWindow() + "Batch Tests" + Misc.FILESEP + batchTestName + Misc.FILESEP;
        (new File(baseDirPath)).mkdirs();
        File dirContents = new File(path);
        File[] files = dirContents.listFiles();
        // Each entry is dispatched by name in this order: .SEQ and .ZIP files are copied,
        // unit_*_data folders are fully archived, unit_*.txt logs go into their unit's folder, and
        // other .TXT files go to the batch folder. The order matters because a unit_*.txt name
        // would also match the last test.
        for (int i1 = 0; i1 < files.length; ++i1)
          {
            String s0 = files[i1].getName();
            if (s0.toUpperCase().endsWith(".SEQ"))
              {
                try
                  {
                    addToGUI("Moving " + path + s0);
                    FileUtil.copy(path + s0, baseDirPath + s0);
                  }
                catch(IOException ee)
                  {
                    addToGUI("** Problem moving " + path + s0 + ": " + ee.toString());
                  }
              }
            else
            if (s0.toUpperCase().endsWith(".ZIP"))
              {
                try
                  {
                    addToGUI("Moving " + path + s0);
                    FileUtil.copy(path + s0, baseDirPath + s0);
                  }
                catch(IOException ee)
                  {
                    addToGUI("** Problem moving " + path + s0 + ": " + ee.toString());
                  }
              }
            else
            if (s0.startsWith("unit_") && s0.endsWith("_data"))
              {
                // Misc.atoi is given the text after "unit_", such as "3_data" for unit_3_data.
                int unitNo = Misc.atoi(s0.substring(5));
                String[] comboStrs = new String[3];
                comboStrs[0] = "FreezerBox";
                comboStrs[1] = "Granite";
                comboStrs[2] = "Basalt";
                // The prompt defaults to the type chosen last; cancelling returns null and leaves
                // that unit out of the archive entirely.
                String unitType = GUI.getChoice("Select unit " + unitNo + " type", "Batch archive", comboStrs, RGraderSetupDlg.unitType());
                if (unitType != null)
                  {
// Save as latest unit type & force new program setting:
                    RGraderSetupDlg.setUnitType(unitType);
                    RGraderSetupDlg.writeParams();
// Build potential program folder name
                    String baseDirPath2 = RGraderSetupDlg.baseWindow() + "Units" + Misc.FILESEP + unitType + unitNo + "_1" + Misc.FILESEP;
                    (new File(baseDirPath2)).mkdirs();
// Move event data.
                    String dirPath = baseDirPath + s0 + Misc.FILESEP;
                    // Event and log files are copied under the batch archive's copy of the unit
                    // folder, while miniSEED data goes to the Units folder; the source batch keeps
                    // every file.
                    String eventDirPath = baseDirPath + s0 + Misc.FILESEP + "events" + Misc.FILESEP;
                    (new File(eventDirPath)).mkdirs();
                    String txtPath = path + s0 + Misc.FILESEP;
                    String eventDirPath2 = path + s0 + Misc.FILESEP + "events" + Misc.FILESEP;
                    addToGUI("Moving events: " + eventDirPath2);
                    File eventDir = new File(eventDirPath2);
                    File[] eventFiles = eventDir.listFiles();
                    for (int i2a = 0; i2a < eventFiles.length; ++i2a)
                      {
                        String fName = eventFiles[i2a].getName();
                        // Only .evt files, in any case, are copied; subfolders such as dig1 are
                        // handled separately below.
                        if (!fName.toUpperCase().endsWith(".EVT")) { continue; }
                        try
                          {
                            FileUtil.copy(eventDirPath2 + fName, eventDirPath + fName);
                          }
                        catch(IOException ee2)
                          {
                            addToGUI("** Problem moving " + eventDirPath2 + fName + ": " + ee2.toString());
                          }
                      }
// Move log data.
                    addToGUI("Moving TXT: " + txtPath);
                    File txtDir = new File(txtPath);
                    File[] txtFiles = txtDir.listFiles();
                    for (int i2b = 0; i2b < txtFiles.length; ++i2b)
                      {
                        String fName = txtFiles[i2b].getName();
                        if (!fName.toUpperCase().endsWith(".TXT")) { continue; }
                        try
                          {
                            FileUtil.copy(txtPath + fName, dirPath + fName);
                          }
                        catch(IOException ee2)
                          {
                            addToGUI("** Problem moving " + txtPath + fName + ": " + ee2.toString());
                          }
                      }
// Move mseed data. Data comes from 'dig1' folder!
                    String dir2Path = path + s0 + Misc.FILESEP + "events" + Misc.FILESEP + "dig1" + Misc.FILESEP + "Data" + Misc.FILESEP;
                    String mseedPath = baseDirPath2 + "Data" + Misc.FILESEP;
                    (new File(mseedPath)).mkdirs();
                    addToGUI("Moving MSEED: " + dir2Path);
                    // Only subfolders of dig1/Data are copied, each whole through
                    // FileUtil.dirCopy; loose files at that level are left behind.
                    File mseedDir = new File(dir2Path);
                    File[] mseedDirs = mseedDir.listFiles();
                    for (int i2c = 0; i2c < mseedDirs.length; ++i2c)
                      {
                        String fName = mseedDirs[i2c].getName();
                        if (!mseedDirs[i2c].isDirectory()) { continue; }
                        addToGUI("Move: " + dir2Path + fName + Misc.FILESEP + " to " + mseedPath + fName + Misc.FILESEP);
                        try
                          {
                            FileUtil.dirCopy(dir2Path + fName + Misc.FILESEP, mseedPath + fName + Misc.FILESEP);
                          }
                        catch(IOException ee2)
                          {
                            addToGUI("** Problem moving " + dir2Path + fName + ": " + ee2.toString());
                          }
                      }
// Fudge in the std station.ini:
                    File stnFile = new File(baseDirPath2 + "station.ini");
                    // An existing station.ini is never overwritten. A new one is built from the
                    // template file named in the settings, with each line trimmed and every "xxx"
                    // replaced by type and number, e.g. "Granite3".
                    if (!stnFile.exists())
                      {
                        addToGUI("Creating: " + baseDirPath2 + "station.ini");
                        try
                          {
                            BufferedReader readerST = new BufferedReader(new FileReader(RGraderSetupDlg.stationWindow()));
                            BufferedWriter writerST = new BufferedWriter(new FileWriter(baseDirPath2 + "station.ini"));
                            for (;;)
                              {
                                String line = readerST.readLine();
                                if (line == null) { break; }
                                line = line.trim();
                                if (line.indexOf("xxx") >= 0)
                                  {
                                    line = line.replaceAll("xxx", unitType + unitNo);
                                  }
                                writerST.write(line);
                                writerST.newLine();
                              }
                            readerST.close();
                            writerST.close();
                          }
                        catch(IOException ee2)
                          {
                            addToGUI("** Problem creating " + baseDirPath2 + "station.ini" + ": " + ee2.toString());
                          }
                      }
// Update stations.ini
                    boolean foundIt = false;
                    // Any trimmed line containing the section name counts as found. The dir= line
                    // written below contains that name, so a unit added earlier is found through
                    // it even though its header uses the short form.
                    String programsPath = RGraderSetupDlg.baseWindow() + "Programs" + Misc.FILESEP;
                    String stationSection = unitType + unitNo + "_1";
                    try
                      {
                        BufferedReader reader2 = new BufferedReader(new FileReader(programsPath + "stations.ini"));
                        for (;;)
                          {
                            String line = reader2.readLine();
                            if (line == null)
                              {
                                break;
                              }
                            line = line.trim();
                            if (line.indexOf(stationSection) >= 0)  // Look for section title.
                              {
                                foundIt = true;
                                break;
                              }
                          }
                        reader2.close();
                        reader2 = null;
                      }
                    catch(IOException ee2)
                      {
                        // If reading fails, foundIt stays false and the section is appended;
                        // FileWriter in append mode creates the file when it does not exist.
                        addToGUI("** Problem reading " + baseDirPath2 + "station.ini" + ": " + ee2.toString());
                      }
                    if (!foundIt)
                      {
                        addToGUI("Adding " + stationSection + " to stations.ini");
                        try
                          {
                            // Opened in append mode so existing sections are kept.
                            BufferedWriter writer2 = new BufferedWriter(new FileWriter(programsPath + "stations.ini", true));
                            if (writer2 != null)
                              {
                                writer2.newLine();
                                // The header uses the type's first two letters and a four-digit
                                // number: Granite unit 3 gives "[Gr0003_1]", with an empty desc,
                                // dir pointing at Units/Granite3_1/ and source=q330.
                                String prefix = stationSection.substring(0, 2);
                                String num4Digits = "" + unitNo;
                                while (num4Digits.length() < 4) { num4Digits = "0" + num4Digits; }
                                writer2.write("[" + prefix + num4Digits + "_1]");
                                writer2.newLine();
                                writer2.write("desc=");
                                writer2.newLine();
                                writer2.write("dir=" + RGraderSetupDlg.baseWindow() + "Units" + Misc.FILESEP + stationSection + Misc.FILESEP);
                                writer2.newLine();
                                writer2.write("source=q330");
                                writer2.newLine();
                              };
                            writer2.close();
                          }
                        catch(IOException ee2)
                          {
                            addToGUI("** Problem updating " + programsPath + "stations.ini: " + ee2.toString());
                          }
                      }
                  }
              }
            else
            if (s0.startsWith("unit_") && s0.toUpperCase().endsWith(".TXT"))  // Naked logs to remove.
              {
                // Splits on underscores and dots: "unit_3_log.txt" yields unit, 3, log, txt,
                // giving folder unit_3_data; at least three tokens are needed.
                StringTokenizer st = new StringTokenizer(s0, "_.");
                if (st.countTokens() >= 3)
                  {
                    String unitDirName = st.nextToken() + "_" + st.nextToken() + "_data";
                    try
                      {
                        (new File(baseDirPath + unitDirName)).mkdirs();
                        addToGUI("Moving " + path + "" + s0);
                        FileUtil.copy(path + s0, baseDirPath + unitDirName + Misc.FILESEP + s0);
                      }
                    catch(IOException ee)
                      {
                        addToGUI("** Problem moving " + path + "" + s0 + ": " + ee.toString());
                      }
                  }
              }
            else
            if (s0.toUpperCase().endsWith(".TXT"))
              {
                try
                  {
                    addToGUI("Moving " + path + s0);
                    FileUtil.copy(path + s0, baseDirPath + Misc.FILESEP + s0);
                  }
                catch(IOException ee)
                  {
                    addToGUI("** Problem moving " + path + s0 + ": " + ee.toString());
                  }
              }
          }  // *** for ***
        // Printed even when some copies failed; each failure has already been logged above.
        addToGUI("- Archival complete -");
      }
  }

void qgrButton_actionPerformed(ActionEvent e)
  {
    // Starts QGrader bare, with no event argument, unlike the call made during processing.
    String qgrApp = RGraderSetupDlg.qgraderWindow();
    if ((qgrApp != null) && (qgrApp.length() > 0))
      {
        try
          {
            SystemCall.run(qgrApp, false);
          }
        catch(Exception ee)
          {
            GUI.error("Can't start QGrader: " + ee);
          }
      }
    else
      {
        GUI.info("No QGrader executable has been specified!");
      }
  }
// ============================================================================
// ============================================================================
// *** utilities ***
  public static String choiceSelect(String title, String[] choices)
    {
      // Uses primaryFrame as the dialog owner, so it depends on a frame having been constructed
      // first.
      StringSelectDialog stringSelectDialog = new StringSelectDialog(primaryFrame, title, "ModuleDoc", choices);
      return stringSelectDialog.getSelection();
    }

  public static String[] multiChoiceSelect(String title, String[] choices)
    {
      // Same dialog with the extra true flag, returning every chosen string instead of one.
      StringSelectDialog stringSelectDialog = new StringSelectDialog(primaryFrame, title, "ModuleDoc", choices, true);
      return stringSelectDialog.getSelections();
    }

  public static boolean confirm(String msg)
    {
      // The fixed question is passed first and the caller's text second, the same order
      // procButton_actionPerformed uses with a null second argument.
      return GUI.getYesNo("Are you sure you want to do this?", msg);
    }

  public static void statusMsg(String msg)
    {
      // Static, so any code can update the shared status label without holding a frame.
      statusBar.setText(msg);
    }

  void initGUIForTest()
    {
      // Clears the progress log.
      textArea.setText("");
    }

  void addToGUI(String msg)
    {
      // Each message becomes exactly one line of the log.
      textArea.append(msg);
      textArea.append("\n");
    }
}

/**
 * Forwards an action event to the frame's fileExit_actionPerformed, which ends the JVM.
 */
class RGraderFrame_exitButton_actionAdapter implements ActionListener
{
  /**
   * The frame whose handler receives every forwarded event.
   */
  RGraderFrame adaptee;
  RGraderFrame_exitButton_actionAdapter(RGraderFrame adaptee)
    {
      this.adaptee = adaptee;
    }

  public void actionPerformed(ActionEvent e)
    {
      adaptee.fileExit_actionPerformed(e);
    }
}  // *** RGraderFrame_exitButton_actionAdapter class ***

/**
 * Forwards to the setup handler; used by both the setup button and its menu item.
 */
class RGraderFrame_setupButton_actionAdapter implements ActionListener
{
  RGraderFrame adaptee;
  RGraderFrame_setupButton_actionAdapter(RGraderFrame adaptee)
    {
      this.adaptee = adaptee;
    }

  public void actionPerformed(ActionEvent e)
    {
      adaptee.setupButton_actionPerformed(e);
    }
}  // *** RGraderFrame_setupButton_actionAdapter class ***

/**
 * Forwards to the batch-processing handler for the toolbar button and its menu item.
 */
class RGraderFrame_procButton_actionAdapter implements ActionListener
{
  RGraderFrame adaptee;
  RGraderFrame_procButton_actionAdapter(RGraderFrame adaptee)
    {
      this.adaptee = adaptee;
    }

  public void actionPerformed(ActionEvent e)
    {
      adaptee.procButton_actionPerformed(e);
    }
}  // *** RGraderFrame_procButton_actionAdapter class ***

/**
 * Forwards to the archive handler for the toolbar button and its menu item.
 */
class RGraderFrame_archButton_actionAdapter implements ActionListener
{
  RGraderFrame adaptee;
  RGraderFrame_archButton_actionAdapter(RGraderFrame adaptee)
    {
      this.adaptee = adaptee;
    }

  public void actionPerformed(ActionEvent e)
    {
      adaptee.archButton_actionPerformed(e);
    }
}  // *** RGraderFrame_archButton_actionAdapter class ***

/**
 * Forwards to the handler that starts QGrader without arguments.
 */
class RGraderFrame_qgrButton_actionAdapter implements ActionListener
{
  RGraderFrame adaptee;
  RGraderFrame_qgrButton_actionAdapter(RGraderFrame adaptee)
    {
      this.adaptee = adaptee;
    }

  public void actionPerformed(ActionEvent e)
    {
      adaptee.qgrButton_actionPerformed(e);
    }
}  // *** RGraderFrame_qgrButton_actionAdapter class ***

/**
 * Forwards to the handler that shows the program's info dialog.
 */
class RGraderFrame_aboutButton_actionAdapter implements ActionListener
{
  RGraderFrame adaptee;
  RGraderFrame_aboutButton_actionAdapter(RGraderFrame adaptee)
    {
      this.adaptee = adaptee;
    }

  public void actionPerformed(ActionEvent e)
    {
      adaptee.aboutButton_actionPerformed(e);
    }
}  // *** RGraderFrame_aboutButton_actionAdapter class ***
