/*
 * Builds the main window, with Setup, Run and Help buttons, a colored output pane and a status
 * line, and runs the combining work on a background thread. Run asks for input and output
 * directories, may erase the output, and then sets the volatile _processing flag. MasterThread
 * polls that flag every second, opens results.txt in the output directory, scans the input
 * directory into a Candidate list sorted by start time, and calls associate. associate trims all
 * files to their shared time span and to equal scan counts, then writes three EVT files, one per
 * source channel number, each holding that channel from every input. Messages go both to the pane
 * and, while it is open, to the log.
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
import kmi.tools.GMTCalendar;
import kmi.tools.Misc;

/**
 * Main GUI class for the KCombine Application.
 */
public class KCombineFrame extends JFrame {
  JPanel contentPane;
  ImageIcon image1;
  ImageIcon image2;
  ImageIcon image4;

  KCombineAttributedTextPane textArea = new KCombineAttributedTextPane();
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
  private MasterThread _master = null;
  /**
   * Head of a singly linked list sorted by ascending _start; it is rebuilt from null on each run
   * by MasterThread.
   */
  Candidate _candidates = null;
  String _inputDirectory = null;
  String _outputDirectory = null;
  BufferedWriter _log = null;
  /**
   * Volatile because it is written on the event thread by Run and read and cleared on
   * MasterThread; it is true from the Run press until the worker finishes.
   */
  volatile boolean _processing = false;
  /**
   * Minimum overlap in milliseconds (10 s) that all files must share, checked in associate.
   */
  final int MIN_FILE_LENGTH = 10000;


  //Construct the frame
  public KCombineFrame() {
    // Window events must be enabled for processWindowEvent below to receive the closing event.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      // Saved parameters are loaded first so the setup dialog's directories are ready before any
      // Run press.
      KCombineSetupDlg.readParams();
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Looks up the image next to this class; a missing resource prints a message and yields null,
   * and a button then shows no icon.
   */
  ImageIcon loadImage(String name) {
    URL imgURL = getClass().getResource(name);
    if (imgURL != null) {
        return new ImageIcon(imgURL);
    } else {
        System.err.println("Unable to open " + name);
        return null;
    }
  }

  private void jbInit() throws Exception  {
    GUI.setIconFile("kmilogo.gif");
    GUI.setGUIObject(this);
    setIconImage(Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("kmilogo.gif")));
    image1 = loadImage("Wizard.gif");
    image2 = loadImage("run.gif");
    image4 = loadImage("help.gif");
    contentPane = (JPanel) this.getContentPane();
    contentPane.setLayout(borderLayout1);
    this.setSize(new Dimension(450, 300));
    this.setTitle("Northfield Instruments EVT File Combiner Utility");
    setupButton.setIcon(image1);
    setupButton.addActionListener(new KCombineFrame_setupButton_actionAdapter(this));
    setupButton.setToolTipText("Setup KCombine");
    runButton.setIcon(image2);
    runButton.addActionListener(new KCombineFrame_runButton_actionAdapter(this));
    runButton.setToolTipText("Process EVT Files");
    aboutButton.setIcon(image4);
    aboutButton.addActionListener(new KCombineFrame_aboutButton_actionAdapter(this));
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
    // The worker thread is started once, when the frame is built, and runs for the life of the
    // app.
    if (_master == null) {
      _master = new MasterThread(this);
      _master.start();
    }
  }
  //File | Exit action performed
  public void fileExit_actionPerformed(ActionEvent e) {
    KCombine.exitApp();
    System.exit(0);
  }

  //Overridden so we can exit when window is closed
  protected void processWindowEvent(WindowEvent e) {
    // On close, metrics are saved through exitApp, which also ends the JVM.
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      super.processWindowEvent(e);
      KCombine.exitApp();
      System.exit(0);
    }
    else {
      super.processWindowEvent(e);
    }
  }

  //Help | About action performed
  void aboutButton_actionPerformed(ActionEvent e) {
	  GUI.info("NOTE!\n"+
			  "This is a special purpose utility program intended for use only\n"+
			  "within Northfield Instruments.\n\n"+
			  "It reads in a set of EVT files and trims their start times to the latest\n"+
			  "start times, and trims the end times to the earliest end times.\n\n"+
			  "It then outputs 3 EVT files, one with all channel 1s, one with all\n"+
			  "channel 2s, and one with all channel 3s.\n\n"+
			  "All input files must have the same sample rates and files MUST\n"+
			  "overlap in time. The header of the first file will be used for all\n"+
			  "output files, with the start and end times, and channel counts\n"+
			  "adjusted. The StationID will be set to CH# and the channel IDs\n"+
			  "will be set to the unit S/Ns.\n\n"+
			  "KCombine - v1.0\n"+
	          "Copyright (c) 2010, Northfield Instruments, Inc.");
  }
  
  void setupButton_actionPerformed(ActionEvent e)
  {
	  KCombineSetupDlg d = new KCombineSetupDlg(this);
	  Dimension dlgSize = d.getPreferredSize();
	  Dimension frmSize = this.getSize();
	  Point loc = this.getLocation();
	  // Centers the dialog over the frame: a 450-wide frame at x=100 with a 300-wide dialog gives
	  // x = (450-300)/2 + 100 = 175.
	  d.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
	  d.setModal(true);
	  // Modal, so this call returns only after the dialog closes.
	  d.show();
  }
  
  /**
   * Runs on the event thread and only sets _processing at the end, unless a run is already in
   * progress. The actual work happens in MasterThread.
   */
  void runButton_actionPerformed(ActionEvent e)
  {
	  // A run still in progress keeps its directories; pressing Run again does nothing.
	  if (_processing) return;
	  // Set false when either chooser is cancelled, which ends the action with no change to saved
	  // directories or the flag.
	  boolean ok = true;
	  JFileChooser jfc = new JFileChooser(KCombineSetupDlg.inputDirectory());
	  JFileChooser outJfc = null;
	  jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	  jfc.setDialogTitle("Directory containing EVT files");
	  if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
	  }
	  else {
		  ok = false;
	  }
	  if (ok) {
		  outJfc = new JFileChooser(KCombineSetupDlg.outputDirectory());
		  outJfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		  outJfc.setDialogTitle("Directory for output files");
		  if (outJfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
		  }
		  else {
			  ok = false;
		  }
	  }
	  if (ok) {
		  KCombineSetupDlg.setInputDirectory(jfc.getSelectedFile().getAbsolutePath());
		  KCombineSetupDlg.setOutputDirectory(outJfc.getSelectedFile().getAbsolutePath());
		  // Chosen directories are saved so the choosers start there next time.
		  KCombineSetupDlg.writeParams();
		  _inputDirectory = jfc.getSelectedFile().getAbsolutePath();
		  _outputDirectory = outJfc.getSelectedFile().getAbsolutePath();
		  // Two confirmations are needed before anything is deleted.
		  if (GUI.getYesNo("Erase existing files in "+_outputDirectory+"?", "Erase Existing Files?")) {
			  if (GUI.getYesNo("Erase existing files in "+_outputDirectory+"?", "Are You SURE?")) {
				  statusMsg("Erasing existing output...");
				  // rmdir removes the output directory itself as well as its contents; the mkdirs
				  // below recreates it.
				  rmdir(_outputDirectory);
			  }
		  }
		  // Make sure the output directory exists, create it now
		  File f = new File(_outputDirectory);
		  if (!f.isDirectory()) f.mkdirs();
	  }
	  if (ok) {
		textArea.setText("");
		kScroller.scroll();
		// Set last so the worker never sees the flag before both directories are stored.
		_processing = true;
	  }
  }

  /**
   * Only names ending in .evt, in any letter case, are scanned; the Candidate constructor links
   * itself into _candidates if the file reads, and reports an error otherwise.
   */
  public void firstReadFile(String newFile) {
	  String lcase = newFile.toLowerCase();
	  if (lcase.endsWith(".evt")) {
		  addToGUINormal("Scanning "+newFile);
		  new Candidate(newFile);
	  }
  }

  /**
   * Scans only the top level: subdirectories are skipped, not descended into.
   */
  public void firstReadDir(String dir) {
	  File f = new File(dir);
	  if (f.exists() && f.isDirectory()) {
		  File files[] = f.listFiles();
		  // files is null when the directory cannot be listed; it is then skipped.
		  for (int i=0; files != null && i<files.length; i++) {
			  String newFile = dir + File.separatorChar + files[i].getName();
			  File sub = new File(newFile);
			  if (!(sub.exists() && !sub.isDirectory())) continue;
			  firstReadFile(newFile);
		  }
	  }
  }
  
  /**
   * Depth-first delete: children go first because File.delete fails on a non-empty directory. A
   * path that does not exist is ignored.
   */
  public void rmdir(String dir) {
	  File f = new File(dir);
	  if (f.exists()) {
		  if (f.isDirectory()) {
			  File files[] = f.listFiles();
			  for (int i=0; files != null && i<files.length; i++) {
				  String newFile = dir + File.separatorChar + files[i].getName();
				  rmdir(newFile);
			  }
			  f.delete();
		  }
		  else {
			  f.delete();
		  }
	  }
  }
  
  void statusMsg(String msg) {
	  statusBar.setText("  "+msg);
  }
  
  void addToGUINormal(String txt) {
	  textArea.append(txt, Color.blue);
	  textArea.append(System.getProperty("line.separator"));
	  kScroller.scroll();
	  log(txt);
  }

  /**
   * Error lines are logged with a "* " prefix so they stand out in results.txt.
   */
  void addToGUIError(String txt) {
	  textArea.append(txt, Color.red);
	  textArea.append(System.getProperty("line.separator"));
	  kScroller.scroll();
	  log("* "+txt);
  }
  
  /**
   * Writes nothing when no log is open, such as before a run or after a write failure.
   */
  void log(String txt) {
	  if (_log != null) {
		  try {
			  _log.write(txt);
			  _log.newLine();
		  }
		  catch (IOException e) {
			  // Cleared before reporting, because addToGUIError calls log again; with _log still
			  // set, a failing writer would recurse.
			  _log = null;
			  addToGUIError("Could not write to the log file");
		  }
	  }
  }

  /**
   * One readable EVT file, with its times in milliseconds, sample rate, scan count and serial
   * number; _next links it into the sorted _candidates list.
   */
  private class Candidate {
	  String _path;
	  String _name;
	  long _start;
	  long _end;
	  int _sps;	// Sample rate
	  int _scans;
	  int _sn;
	  Candidate _next;

	  public Candidate(String path) {
		  _path = path;
		  // The name is taken after the last separator. A path with none, or with one only at
		  // index 0, is rejected as an invalid name.
		  int place = path.lastIndexOf(Misc.FILESEP);
		  String nameAndEvt = null;
		  if (place > 0 && place < path.length()) {
			  nameAndEvt = path.substring(place+1);
		  }
		  if (nameAndEvt != null) {
			  _name = nameAndEvt;
			  boolean ok = true;
			  GenericEvent g = new GenericEvent();
			  try {
				  boolean fileOk = g.loadFromFile(_path);
				  if (fileOk) {
					  StringBuffer extra = new StringBuffer();
					  boolean tsOk = g.readTimeSeriesFromFile(_path, extra);
					  if (tsOk) {
						  _start = g.getStartTime();
						  _scans = g.getScanCount();
						  _sps = g.getSampleRate();
						  ok = true;
						  // The duration is taken in whole seconds by integer division: 1050 scans
						  // at 100 sps gives 10 s, so _end = _start + 10000.
						  _end = _start + (long)(_scans/_sps)*1000L;
						  _sn = g.getSerialNumber();
					  }
					  else {
						  ok = false;
						  addToGUIError(_path+": "+extra.toString());
					  }
				  }
				  else {
					  ok = false;
					  addToGUIError(_path+": Unable to read");
				  }
			  }
			  catch (IOException e2) {
				  ok = false;
				  addToGUIError(_path+": Unable to read");
			  }
			  // The loaded event is released whether or not reading worked; associate reloads each
			  // file later.
			  g.cleanupBeforeExit();
			  if (ok) {
				  // Add to list sorted by start time
				  if (_candidates == null) {
					  // The first readable file becomes the whole list.
					  _candidates = this;
					  _next = null;
				  }
				  else {
					  // Find where to insert
					  // Special case-check at the beginning
					  Candidate c = _candidates;
					  if (_start < _candidates._start) {
						  _next = _candidates;
						  _candidates = this;
					  }
					  else {
						  // prev ends as the first node with a later start, so a file whose start
						  // equals existing ones goes after them; with starts 1000, 3000, a new
						  // 2000 gets prev = 3000.
						  Candidate prev = null;
						  while (c != null) {
							  if (_start < c._start) {
								  prev = c;
								  break;
							  }
							  c = c._next;
						  }
						  Candidate walk = _candidates;
						  // The second walk finds the node whose _next is prev and splices this
						  // one in between, giving 1000, 2000, 3000.
						  if (prev != null) {
							  // Before prev on the list (new middle item)
							  while (walk != null) {
								  if (walk._next == prev) {
								  _next = walk._next;
									  walk._next = this;
									  break;
								  }
								  walk = walk._next;
							  }
						  }
						  else {
							  // At the end since no one was later
							  while (walk._next != null) {
								  walk = walk._next;
							  }
							  walk._next = this;
							  _next = null;
						  }
					  }
				  }
			  }
		  }
		  else {
			  addToGUIError(_path+": Invalid name");
		  }
	  }
  }

  /**
   * Checks that all candidates share one sample rate and overlap by MIN_FILE_LENGTH, and stops
   * with an error otherwise. It then reloads each file, drops scans before the latest start, cuts
   * every file to the smallest scan count, and writes one output file per channel 1 to 3.
   */
  void associate() {
	  int count = 0;
	  // The basic idea here is to find the latest start and earliest end and trim any other files before
	  // and after the late/early times. Then just write out the #1 Ch of all files, then the #2 Ch of all files, etc.
	  int sps = -1;
	  Candidate c = _candidates;
	  long latest = Long.MIN_VALUE;
	  long earliest = Long.MAX_VALUE;
	  while (c != null) {
		  if (c._start > latest) latest = c._start;
		  if (c._end < earliest) earliest = c._end;
		  // The first file's rate becomes the reference; any other rate stops the run before
		  // anything is written.
		  if (sps < 0) {
			  sps = c._sps;
		  }
		  else {
			  if (sps != c._sps) {
				  addToGUIError("Sample rates do not match. Found "+sps+" and "+c._sps);
				  return;
			  }
		  }
		  c = c._next;
		  count++;
	  }
	  if (count == 0) {
		  addToGUIError("No readable EVT files found");
		  return;
	  }
	  // With latest start 5000 and earliest end 14000, 5000 + 10000 > 14000, so these files are
	  // rejected.
	  if (latest + (long)(MIN_FILE_LENGTH) > earliest) {
		  addToGUIError("Files do not overlap by at least 10 seconds");
		  return;
	  }
	  // One event per candidate, in list order, so index i matches the i-th file by start time.
	  GenericEvent g[] = new GenericEvent[count];
	  int i = 0;
	  c = _candidates;
	  while (i < count) {
		  addToGUINormal("Trimming "+c._path);
		  g[i] = new GenericEvent();
		  StringBuffer extra;
		  try {
			  boolean fileOk = g[i].loadFromFile(c._path);
			  if (fileOk) {
				  extra = new StringBuffer();
				  boolean tsOk = g[i].readTimeSeriesFromFile(c._path, extra);
				  if (tsOk) {
					  long diff = latest - c._start;
					  // Converts the late-start gap from milliseconds to scans: a file starting
					  // 2000 ms before the latest, at 100 sps, loses 200 scans.
					  int scans = (int)(diff * (long)sps / 1000L);
					  if (scans != 0) {
						  // Cut off the earlier scans
						  g[i].deleteBeforeScan(scans);
					  }
				  }
				  else {
					  addToGUIError(c._path+": "+extra.toString());
					  return;
				  }
			  }
		  }
		  catch (IOException e2) {
			  addToGUIError(c._path+": Unable to read");
			  return;
		  }
		  c = c._next;
		  i++;
	  }
	  // Make the scan counts the same across all files
	  int same = Integer.MAX_VALUE;
	  // The shortest file after trimming sets the length for all, so the earliest end is reached
	  // by cutting scans off the tail.
	  for (i=0; i<count; i++) {
		  if (g[i].getScanCount() < same) same = g[i].getScanCount();
	  }
	  for (i=0; i<count; i++) {
		  g[i].setNewScanCount(same, true);
	  }
	  File f = new File(_outputDirectory);
	  if (!f.isDirectory()) f.mkdirs();
	  // A trailing separator is ensured before file names are joined on.
	  String out = _outputDirectory;
	  if (!out.endsWith(Misc.FILESEP)) {
		  out = out + Misc.FILESEP;
	  }
	  // Now just write out files for CH 1, CH 2, and CH 3
	  for (i=0; i<3; i++) {
		  GenericEvent newEvent = new GenericEvent();
		  // The first file's header is copied as the template for each output, then its type,
		  // channel counts, IDs and times are overwritten.
		  byte temp[] = new byte[g[0].getHeaderSize()];
		  g[0].storeHeader(temp);
		  boolean ok = newEvent.loadHeader(temp);
		  if (ok) {
			  temp = null;
			  newEvent.setInstrumentType(30);
			  // Sets all of the channels to have the same number of samples
			  newEvent.setUsedChannels(count);
			  newEvent.setInstalledChan(count);
			  newEvent.setMaxChannels(count);
			  newEvent.initialMemoryAlloc(same);
			  newEvent.setNewScanCount(same, false);
			  newEvent.initialChannelIndexes();
			  // Station ID CHn and serial number n mark which source channel this output holds.
			  newEvent.setStationID("CH"+(i+1));
			  newEvent.setSerialNumber(i+1);
			  int channels = 0;
			  for (int ch=0;ch<count; ch++) {
				  // Output channel ch takes source channel i of input file ch; its ID is the last
				  // four decimal digits of that file's serial number, so 123456 gives "3456".
				  newEvent.setChannelID(g[ch].getSerialNumber()%10000+"", ch);
				  newEvent.setFullScaleADC(8388608, ch);
				  newEvent.setFullScale(g[ch].getFullScale(i), ch);
				  newEvent.setSensitivity(g[ch].getSensitivity(i), ch);
				  newEvent.setNaturalFrequency(g[ch].getNaturalFrequency(i), ch);
				  newEvent.setDamping(g[ch].getDamping(i), ch);
				  newEvent.setCalCoilSensitivity(g[ch].getCalCoilSensitivity(i), ch);
				  newEvent.setSensorSN(g[ch].getSensorSN(i), ch);
				  for (int scan = 0; scan < same; scan++) {
					  newEvent.setEvtData(ch, scan, g[ch].getEvtData(i, scan));
				  }
				  newEvent.updateEvtChannelData(ch);
				  // One bit is set per input file, so three inputs give a bitmap of 7.
				  channels |= (1<<ch);
			  }
			  newEvent.setHeaderChannelBitmap(channels);
			  newEvent.calculatePeaks();
			  try {
				  // Named by the latest start time in GMT, such as out + makeTimeDir(latest) +
				  // ".CH1.evt".
				  String name = out+makeTimeDir(latest)+".CH"+(i+1)+".evt";
				  addToGUINormal("Writing "+name);
				  DataOutputStream out2 = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(name)));
				  try {
					  newEvent.writeHeader(out2);
					  newEvent.writeData(out2, false);
					  newEvent.cleanupBeforeExit();
				  }
				  finally {
					  out2.close();
				  }
				  newEvent = null;
			  }
			  catch (IOException e) {
				  addToGUIError("Can't write file for channel "+(i+1));
				  return;
			  }
		  }
		  else {
			  addToGUIError("Unable to copy header");
			  return;
		  }
	  }
	  // Inputs are released only after all three outputs are written; an early return above skips
	  // this.
	  for (i=0; i<count; i++) {
		  if (g[i] != null) {
			  g[i].cleanupBeforeExit();
			  g[i] = null;
		  }
	  }
  }
  
  /**
   * Builds a timestamp string from the GMT calendar fields, in year, month, day, hour, minute,
   * second order; the month is offset by one because Calendar months start at zero.
   */
  String makeTimeDir(long ts) {
	  GregorianCalendar gc = new GMTCalendar(ts);
	  StringBuffer sb = new StringBuffer();
	  sb.append(Misc.itoa(gc.get(Calendar.YEAR),4));
	  sb.append(Misc.itoa(gc.get(Calendar.MONTH)+1,2));
	  sb.append(Misc.itoa(gc.get(Calendar.DAY_OF_MONTH),2));
	  sb.append(Misc.itoa(gc.get(Calendar.HOUR_OF_DAY),2));
	  sb.append(Misc.itoa(gc.get(Calendar.MINUTE),2));
	  sb.append(Misc.itoa(gc.get(Calendar.SECOND),2));
	  return(sb.toString());
  }

  /**
   * Background worker that does each run off the event thread, so the window stays responsive
   * while files are read and written.
   */
  private static class MasterThread extends Thread {
	  private final KCombineFrame frame;

	  private MasterThread(KCombineFrame frame) {
		this.frame = frame;
	  }

	  public void run() {
		  // Loops forever, checking the flag roughly once a second; the JVM ends only through
		  // System.exit.
		  while (true) {
			  if (frame._processing) {
				  // A trailing separator is added because the log file and output names are joined
				  // onto this path.
				  if (!frame._outputDirectory.endsWith(Misc.FILESEP)) {
					  frame._outputDirectory = frame._outputDirectory + Misc.FILESEP;
				  }
				  try {
					  // If opening fails, _log stays null and the run goes on with messages shown
					  // only on screen.
					  frame._log = new BufferedWriter(new FileWriter(frame._outputDirectory+"results.txt"));
				  }
				  catch (IOException e) {
					  frame.addToGUIError("Could not open the log file: "+e.toString());
				  }
				  // The list is reset so files from a previous run are not combined again.
				  frame._candidates = null;
				  frame.statusMsg("Initial file scan...");
				  frame.firstReadDir(frame._inputDirectory);
				  frame.statusMsg("Combining files...");
				  frame.associate();
				  // Printed even when associate stopped early on an error.
				  frame.addToGUINormal("Processing Completed");
				  frame.statusMsg("Ready");
				  try {
					  if (frame._log != null) {
						  frame._log.close();
					  }
				  }
				  catch (IOException e) {
					  frame._log = null;
					  frame.addToGUIError("Could not close the log file");
				  }
				  frame._log = null;
				  // Cleared only after the log is closed, so Run cannot start a new run while this
				  // one still holds the file.
				  frame._processing = false;
			  }
			  Misc.sleep(1000);
		  }
	  }
  }
}
