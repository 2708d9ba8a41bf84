/*
 * Groups .evt files by start time and writes each group into its own output directory, from a
 * window with Setup, Run and Help buttons and a coloured message pane. The Run handler collects
 * input and output directories, may erase the output, and then sets the volatile _processing flag.
 * A background MasterThread polls that flag once a second and runs the scan, the association and
 * the logging. Scanning walks the input tree, and each readable .evt file becomes a Candidate that
 * links itself into the start-sorted list in _candidates. associate consumes that list one group
 * at a time, copying or trimming each file, and messages also go to results.txt while a run is
 * open.
 */
package kmi.utilities;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

import kmi.altus.GenericEvent;
import kmi.guiutil.GUI;
import kmi.guiutil.ScrollPaneScroller;
import kmi.tools.FileUtil;
import kmi.tools.GMTCalendar;
import kmi.tools.Misc;

/**
 * <p>GUI for KAlign</p>
 */

public class KAlignFrame extends JFrame {
  JPanel contentPane;
  ImageIcon image1;
  ImageIcon image2;
  ImageIcon image4;
  /**
   * Message pane; addToGUINormal appends in blue and addToGUIError in red, each followed by the
   * platform line separator.
   */
  AttributedTextPane textArea = new AttributedTextPane(); 
  JScrollPane jScrollPane1 = new JScrollPane();
  ScrollPaneScroller kScroller = new ScrollPaneScroller(jScrollPane1);
  JButton aboutButton = new JButton();
  JButton runButton = new JButton();
  JButton setupButton = new JButton();
  JToolBar toolBar = new JToolBar();
  BorderLayout borderLayout1 = new BorderLayout();
  FlowLayout flowLayout1 = new FlowLayout(FlowLayout.LEFT);
  JPanel jPanel2 = new JPanel();
  JLabel statusBar = new JLabel();
  JPanel jPanel3 = new JPanel();
  BorderLayout borderLayout3 = new BorderLayout();
  
 /**
  * master thread - gets things rolling
  */
  
  private MasterThread _master = null;
  /**
   * Loops for the life of the program, checking the frame's _processing flag every second. When
   * runButton_actionPerformed sets the flag, it performs one complete run and then clears the flag
   * so another run can begin. jbInit starts it once.
   */
  private static class MasterThread extends Thread {
    private final KAlignFrame frame;
    private MasterThread(KAlignFrame frame_) {
      frame = frame_;
    }

    public void run() {
      while (true) {
        // The volatile read here pairs with the volatile write at the end of
        // runButton_actionPerformed, so this thread sees the directory fields assigned before that
        // write.
        if (frame._processing) {
          // Paths here are joined with a separator, so results.txt is created inside the output
          // directory rather than beside it.
          if (!frame._outputDirectory.endsWith(Misc.FILESEP)) {
            frame._outputDirectory = frame._outputDirectory + Misc.FILESEP;
          }
          try {
            // results.txt is recreated for each run. If it cannot be opened, _log stays null,
            // log() writes nothing, and processing still goes ahead.
            frame._log = new BufferedWriter(new FileWriter(frame._outputDirectory + "results.txt"));
          }
          catch (IOException e) {
            frame.addToGUIError("Could not open the log file");
          }
          // Drops any list left from an earlier run before the Candidate constructors rebuild it
          // during the scan.
          frame._candidates = null;
          frame.statusMsg("Initial file scan...");
          // Must finish before associate, which consumes the sorted list this scan builds.
          frame.firstReadDir(frame._inputDirectory);
          
          frame.statusMsg("Associating files...");
          frame.associate();
          frame.addToGUINormal("Processing Completed");
          frame.statusMsg("Ready");
          // The log may be missing if it could not be opened or written
          if (frame._log != null) {
            try {
              frame._log.close();
            }
            catch (IOException e) {
              frame._log = null;
              frame.addToGUIError("Could not close the log file");
            }
          }
          frame._log = null;
          
          // Cleared last so a new run cannot begin until the log has been closed.
          frame._processing = false;
        }
        Misc.sleep(1000L);
      }
    }
  }
  
  /**
   * Head of a singly linked list of Candidate objects in ascending _start order. The Candidate
   * constructor fills it and associate empties it.
   */
  Candidate _candidates = null;

  String _inputDirectory = null;
  String _outputDirectory = null;
  BufferedWriter _log = null;
  
  /**
   * Written on the event thread and read and cleared by MasterThread, which is why it is volatile.
   */
  volatile boolean _processing = false;
  
  //Construct the frame
  public KAlignFrame() {
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      // Loads the saved settings before the UI is built, so the file choosers in
      // runButton_actionPerformed open at the last used directories.
      KAlignSetupDlg.readParams();
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Resolves fileName against this class's package through getResource. It returns null when the
   * resource is missing, and the button then shows no icon.
   */
  ImageIcon loadImage (String fileName) {
    URL imgURL = null;
    imgURL = this.getClass().getResource(fileName);
    if (imgURL != null) {
      return new ImageIcon(imgURL);
    }
    else {
      System.err.println("Unable to open " + fileName);
      return null;
    }
  }

  //Component initialization
  private void jbInit() throws Exception {
      GUI.setIconFile("kmilogo.gif");
      GUI.setGUIObject(this);
      this.setIconImage(Toolkit.getDefaultToolkit().getImage(
         getClass().getResource("kmilogo.gif")));

      image1 = loadImage("Wizard.gif");
      image2 = loadImage("run.gif");
      image4 = loadImage("help.gif");
      contentPane = (JPanel) this.getContentPane();
      contentPane.setLayout(borderLayout1);
      this.setSize(new Dimension(450, 300));
      this.setTitle("Example Instruments EVT Alignment Utility");
      setupButton.setIcon(image1);
      setupButton.addActionListener(new KAlignFrame_setupButton_actionAdapter(this));
      setupButton.setToolTipText("Setup KAlign");
      runButton.setIcon(image2);
      runButton.addActionListener(new KAlignFrame_runButton_actionAdapter(this));
      runButton.setToolTipText("Process EVT Files");
      aboutButton.setIcon(image4);
      aboutButton.addActionListener(new KAlignFrame_aboutButton_actionAdapter(this));
      aboutButton.setToolTipText("Help");
      statusBar.setBackground(Color.black);
      statusBar.setForeground(Color.red);
      statusBar.setText("  Ready");
      jPanel2.setLayout(borderLayout3);
      contentPane.add(toolBar, BorderLayout.NORTH);
      toolBar.add(setupButton);
      toolBar.add(runButton);
      toolBar.add(aboutButton);
      contentPane.add(jScrollPane1, BorderLayout.CENTER);
      jScrollPane1.getViewport().add(textArea, null);
      contentPane.add(jPanel2, BorderLayout.SOUTH);
      jPanel3.setLayout(flowLayout1);
      jPanel2.add(jPanel3, BorderLayout.NORTH);
      jPanel2.add(statusBar, BorderLayout.SOUTH);
      // Guards against starting a second polling thread for this frame.
      if (_master == null) {
        _master = new MasterThread(this);
        _master.start();
      }
}

  //File | Exit action performed
  public void fileExit_actionPerformed(ActionEvent e) {
    KAlign.exitApp();
    System.exit(0);
  }

  //Overridden so we can exit when window is closed
  protected void processWindowEvent(WindowEvent e) {
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      KAlign.exitApp();
      System.exit(0);
    }
  }
  //Help | About action performed

void aboutButton_actionPerformed(ActionEvent e) {
    GUI.info("KAlign - v1.0\nCopyright (c) 2009, Example Instruments, Inc.");
  }

void setupButton_actionPerformed(ActionEvent e) {
  KAlignSetupDlg dlg = new KAlignSetupDlg(this);
  Dimension prefSize = dlg.getPreferredSize();
  Dimension size = getSize();
  Point loc = getLocation();
  // Centres the dialog over the frame. For example, a frame 450 wide at x=100 and a dialog 200
  // wide give x = (450-200)/2 + 100 = 225.
  dlg.setLocation( (size.width - prefSize.width) / 2 + loc.x,
    (size.height - prefSize.height) / 2 + loc.y);
  dlg.setModal(true);
  // The dialog is modal, so this call blocks until OK or Cancel disposes it.
  dlg.show();
}

/**
 * Runs on the event thread. It asks for both directories, saves them as the new defaults,
 * optionally erases the output, and hands the run to MasterThread. Cancelling either chooser
 * returns before any state changes.
 */
void runButton_actionPerformed(ActionEvent e) {
  // A run still in progress keeps its directories; pressing Run again does nothing.
  if (_processing) {
    return;
  }
  JFileChooser inputChooser = new JFileChooser(KAlignSetupDlg.inputDirectory());
  inputChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
  inputChooser.setDialogTitle("Directory containing EVT files");
  int stat = inputChooser.showOpenDialog(this);
  if (stat != JFileChooser.APPROVE_OPTION) { 
    return;
  }
  JFileChooser outputChooser = new JFileChooser(KAlignSetupDlg.outputDirectory());
  outputChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
  outputChooser.setDialogTitle("Directory for output files");
  stat = outputChooser.showOpenDialog(this);
  if (stat != JFileChooser.APPROVE_OPTION) { 
    return;
  }
  KAlignSetupDlg.setInputDirectory(inputChooser.getSelectedFile().getAbsolutePath());
  KAlignSetupDlg.setOutputDirectory(outputChooser.getSelectedFile().getAbsolutePath());
  KAlignSetupDlg.writeParams();
  
  _inputDirectory = inputChooser.getSelectedFile().getAbsolutePath();
  _outputDirectory = outputChooser.getSelectedFile().getAbsolutePath();
  boolean go;
  // Erasing needs two yes answers. Any no skips the erase, but processing still starts.
  if (GUI.getYesNo("Erase existing files in " + _outputDirectory + "?", "Erase Existing Files?")) {
    if (GUI.getYesNo("Erase existing files in "  + _outputDirectory + "?", "Are You SURE?")) {
      go = true;
    }
    else {
      go = false;
    }
  }
  else {
    go = false;
  }
  
  if (go) {
    statusMsg("Erasing existing output...");
    // rmdir also deletes the output directory itself, which is why the directory is recreated just
    // below.
    rmdir(_outputDirectory);
  }
  File outputDir = new File(_outputDirectory);
  if (!outputDir.isDirectory()) {
    outputDir.mkdirs();
  }
  
  textArea.setText("");
  kScroller.scroll();
  // Set last, so MasterThread only sees the flag after both directory fields hold the new paths.
  _processing = true;
}


  /**
   * Only names ending in .evt, in any letter case, are scanned. The Candidate constructor links
   * itself into _candidates, so no reference is kept here.
   */
  public void firstReadFile(String path) {
    if (path.toLowerCase().endsWith(".evt")) {
      addToGUINormal("Scanning " + path);
      new Candidate(path);
    }
  }
 
  /**
   * Depth-first walk: a directory recurses into each child, any other existing entry goes to
   * firstReadFile, and paths that do not exist are ignored. The order from listFiles only matters
   * for candidates with equal start times.
   */
  public void firstReadDir(String path) {
    
    File file = new File(path);
    if (file.exists()) {
      if (file.isDirectory()) {
        File[] contents = file.listFiles();
        // contents is null when the directory cannot be listed; it is then skipped.
        for (int n = 0; contents != null && n < contents.length; n++) {
          String name = contents[n].getName();
          firstReadDir(path + File.separatorChar + name);
        }
      }
      else {
        firstReadFile(path);
      }
    }
  }
  /**
   * Deletes children before their directory, because File.delete only removes empty directories.
   * Delete failures are not reported.
   */
  public void rmdir(String path) {
    File file = new File(path);
    if (file.exists()) {
      if (file.isDirectory()) {
        File[] contents = file.listFiles();
        for (int n = 0; contents != null && n < contents.length; n++) {
          String name = contents[n].getName();
          rmdir(path + File.separatorChar + name);
        }
        file.delete();
      }
      else {
        file.delete();
      }
    }
  }
  void statusMsg(String msg) {
    statusBar.setText("  " + msg);
  }

  void addToGUINormal(String msg) {
    textArea.append(msg, Color.blue);
    textArea.append(System.getProperty("line.separator"));
    kScroller.scroll();
    log(msg);
  }
  
  /**
   * In results.txt, error lines carry a "* " prefix to tell them apart from normal messages.
   */
  void addToGUIError(String msg) {
    textArea.append(msg, Color.red);
    textArea.append(System.getProperty("line.separator"));
    kScroller.scroll();
    log("* " + msg);
  }
  
  /**
   * On a write failure, _log is set to null before the error is reported. The log call inside
   * addToGUIError then does nothing instead of recursing.
   */
  void log(String msg) {
    if (_log != null) {
      try {
        _log.write(msg);
        _log.newLine();
      }
      catch (IOException e) {
        _log = null;
        addToGUIError("Could not write to the log file");
      }
    }
  }
  /**
   * associate - Associate the candidate files into events
   */
  
  void associate() {
    // The setting is in seconds. It is multiplied by 1000 before being added to candidate start
    // times.
    long associationWindow = KAlignSetupDlg.associationWindow() * 1000;
    
    // Each pass takes the earliest remaining candidate plus every later one that starts within the
    // window, writes that group, and unlinks it. The loop ends when the list is empty.
    while (_candidates != null) {
      // _candidates is sorted by start time
      // Find all of the candidates that are within the association window of 
      // the earliest remaining candidate
      
      int nAssociated = 0;
      long assStart = _candidates._start;
      long maxEnd = Long.MIN_VALUE;
      Candidate cand = _candidates;
      while (cand != null) {
        // Example: with a 1 s window (1000) and starts 0, 400, 900, 1500, the first three form a
        // group with maxEnd 900, and 1500 heads the next group. Because the list is sorted, maxEnd
        // ends up as the latest start in the group.
        if (cand._start <= assStart + associationWindow) {
          maxEnd = cand._start;
          cand = cand._next;
          nAssociated++;
        }
        else {    // No need to keep going
          break;
        }
      }
      
      // Make a directory and copy each one to this directory with a new name
      
      if (!_outputDirectory.endsWith(Misc.FILESEP)) {
        _outputDirectory = _outputDirectory + Misc.FILESEP;
      }
      // The directory is named by makeTimeDir from maxEnd, so groups whose latest starts fall in
      // the same second share a directory.
      File dir = new File(_outputDirectory + makeTimeDir(maxEnd));
      if (!dir.isDirectory()) {
        dir.mkdirs();
      }
      
      String relDir = _outputDirectory + makeTimeDir(maxEnd);
      if (!relDir.endsWith(Misc.FILESEP)) {
        relDir = relDir + Misc.FILESEP;
      }
      cand = _candidates;
      for (int n = 0; n < nAssociated; n++) {
        addToGUINormal("Associate " + cand._path);
        // Files that already start at the group's latest start are copied unchanged. The output
        // name is the serial number passed through Misc.itoa with width 5, an underscore, and the
        // original file name.
        if (cand._start == maxEnd) {
          try {
            FileUtil.copy(cand._path, relDir + Misc.itoa(cand._sn, 5) + "_" + cand._name);
          }
          catch (IOException e) {
            addToGUIError(cand._path + ": " + e.toString());
          }
        }
        else {

          // Correct the start time
          
          GenericEvent event = new GenericEvent();
          try {
            if (event.loadFromFile(cand._path)) {
              StringBuffer failReason = new StringBuffer();
              if (event.readTimeSeriesFromFile(cand._path, failReason)) {
                // Delete data before the latest start time of the group
                int scans = (int)((maxEnd - cand._start) * event.getSampleRate() / 1000L);

                event.deleteBeforeScan(scans);
                DataOutputStream fp  = new DataOutputStream(new BufferedOutputStream(
                 new FileOutputStream(relDir + Misc.itoa(cand._sn, 5) + "_" + cand._name)));                                             
                try {
                  event.calculatePeaks(); 
                  event.writeHeader(fp);
                  event.writeData(fp, false);
                  event.cleanupBeforeExit();
                }
                finally {
                  // Closes the output even if a write throws; the exception then reaches the
                  // IOException handler below.
                  fp.close();
                }
                // Nulling the event marks it as already cleaned up, so the check after the catch
                // does not call cleanupBeforeExit twice.
                event = null;
              }
              else {
                addToGUIError(cand._path + ": " + failReason.toString());
              }
            }
          }
          catch (IOException e) {
            addToGUIError(cand._path + ": Unable to read");
          }
          // Reached after a failed read or an exception, and releases the event's resources.
          if (event != null) {
            event.cleanupBeforeExit();
            event = null;
          }
        }
        cand = cand._next;
      }
      
      // Remove the candidates associated with the output files
      for (int n = 0; n < nAssociated; n++) {
        _candidates =_candidates._next;
      }
    }
  }
  /**
   * Builds the name from the calendar created by GMTCalendar: year with width 4, then month, day,
   * hour, minute and second with width 2 each, all through Misc.itoa. Month gets +1 because
   * Calendar.MONTH counts from 0.
   */
  String makeTimeDir(long time) {
    GregorianCalendar g = new GMTCalendar(time);
    StringBuffer sbuf = new StringBuffer();
    sbuf.append(Misc.itoa(g.get(Calendar.YEAR), 4));
    sbuf.append(Misc.itoa(g.get(Calendar.MONTH) + 1, 2));
    sbuf.append(Misc.itoa(g.get(Calendar.DAY_OF_MONTH), 2));
    sbuf.append(Misc.itoa(g.get(Calendar.HOUR_OF_DAY), 2));
    sbuf.append(Misc.itoa(g.get(Calendar.MINUTE), 2));
    sbuf.append(Misc.itoa(g.get(Calendar.SECOND), 2));
    
    return sbuf.toString();
  }
  
  // An entry in the candidate list
  
  private class Candidate {
    String _path;
    String _name;
    long _start;
    int _sn;
    Candidate _next;
    public Candidate(String path) {
      _path = path;
      // The name is the text after the last separator. A path with no separator, or with one only
      // at position 0, is reported as an invalid name.
      int idx = path.lastIndexOf(Misc.FILESEP);
      String name = null;
      if (idx > 0 && idx < path.length()) {
        name = path.substring(idx + 1);
      }
      if (name != null) {
        _name = name;
        boolean ok = true;

        // If it contains an EVT date, add it to the list
            
        GenericEvent event = new GenericEvent();
        try {
          if (event.loadFromFile(path)) {
            StringBuffer failReason = new StringBuffer();
            if (event.readTimeSeriesFromFile(path, failReason)) {
              _start = event.getStartTime();
              _sn = event.getSerialNumber();
            }
            else {
              addToGUIError(path + ": " + failReason.toString());
              ok = false;
            }
          }
          else {
            addToGUIError(path + ": Unable to read");
            ok = false;
          }
        }
        catch (IOException e) {
          addToGUIError(path + ": Unable to read");
          ok = false;
        }
        if (event != null) {
          event.cleanupBeforeExit();
          event = null;
        }

        
        // Insertion keeps the list ascending, and a new entry with an equal start goes after the
        // existing equal ones. Example: for list 10, 20, 20, 30 and a new 20, the first larger
        // start is 30, so the new node goes between the second 20 and 30.
        if (ok) {
          
          // Sort the list by start time
          
          if (_candidates == null) { // No candidates
            _candidates = this;
            _next = null;
          }
          else {
            // An earlier start is placed at head of list
            Candidate c = _candidates;
            if (_start >= _candidates._start) {
              Candidate before = null;                
              while (c != null) {
                if (_start < c._start) {
                  before = c;
                  break;
                }
                c = c._next;
              }
              
              c = _candidates;
              // Finds the node whose _next is before and links this node between them.
              if (before != null) {
                while (c != null) {
                  if (c._next == before) {
                    _next = c._next;
                    c._next = this;
                    break;
                  }
                  c = c._next;
                }
              }
              else {
                // No later start exists, so the new node is appended at the tail.
                while (c._next != null) {
                  c = c._next;
                }
                c._next = this;
                _next = null;
              }
            }
            else {
              // Strictly earlier than the head, so it becomes the new head.
              _next = _candidates;
              _candidates = this;
            }
          }
        }
      }
      else {
        addToGUIError(path + ": Invalid name");
      }
    }
  }
  
}
