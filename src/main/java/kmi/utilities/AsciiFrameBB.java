/*
 * Runs a window that converts one chosen EVT file with K2ASCII.convertAscii, writing a log of the
 * run to a .shd file beside the input. When the header toggle is on, it also writes a formatted
 * header to a .hdr file via K2ASCII.writeHeader. The open handler reads and saves the last
 * directory in a config file in the user's home directory, opens the .shd writer, runs the
 * conversion, appends the header outcome, then flushes and closes the writer.
 */
package kmi.utilities;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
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
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.GUI;
import kmi.guiutil.ScrollPaneScroller;
import kmi.tools.ConfigFile;
import kmi.tools.UserMsg;

public class AsciiFrameBB
    extends JFrame {
  private static final String VER = " 1.0";
  private static final String DATE = " 10 Apr 2006";
  private static final String CRYEAR = "2006";

  /**
   * Set by headerButton_actionPerformed; it is checked only after a successful conversion.
   */
  boolean doHeaderButton = false;

  JPanel contentPane;

  ImageIcon image1;
  ImageIcon image2;
  ImageIcon image3;

  JTextArea textArea = new JTextArea();
  JScrollPane jScrollPane1 = new JScrollPane();
  ScrollPaneScroller kScroller = new ScrollPaneScroller(jScrollPane1);
  JButton aboutButton = new JButton();
  JButton openButton = new JButton();
  JToggleButton headerButton = new JToggleButton();
  JToolBar toolBar = new JToolBar();
  BorderLayout borderLayout1 = new BorderLayout();
  JPanel jPanel2 = new JPanel();
  JLabel statusBar = new JLabel();
  BorderLayout borderLayout3 = new BorderLayout();
  /**
   * Name of the config file looked up in the user's home directory; being static, it is shared by
   * all frames.
   */
  static String _configFileName = "K2Ascii.cfg";
  ConfigFile _cfg = null;
  String _filePath = null;
  String shdName = "";
  /**
   * Opened anew for each conversion in openButton_actionPerformed and closed at the end of that
   * call.
   */
  BufferedWriter shdFile;
  /**
   * lastix and shdName are fields, so their values carry over from one open to the next.
   */
  int lastix = -1;
  final int MAX_ARRAY = 100000;
  final int RAMSAMPLES = 40000;
  String netWork = "";

  //Construct the frame
  public AsciiFrameBB() {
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
    setIconImage(Toolkit.getDefaultToolkit().getImage(AsciiFrameBB.class.getResource("kmilogo.gif")));

    image1 = new ImageIcon(AsciiFrameBB.class.getResource("open.gif"));
    image2 = new ImageIcon(AsciiFrameBB.class.getResource("header.gif"));
    image3 = new ImageIcon(AsciiFrameBB.class.getResource("help.gif"));
    contentPane = (JPanel) this.getContentPane();
    contentPane.setLayout(borderLayout1);
    this.setSize(new Dimension(600, 300));
    this.setTitle("K2ASCII");
    textArea.setBorder(BorderFactory.createRaisedBevelBorder());
    textArea.setText("");
    openButton.setIcon(image1);
    openButton.addActionListener(new AsciiFrameBB_openButton_actionAdapter(this));
    openButton.setToolTipText("Convert one EVT file");
    headerButton.setIcon(image2);
    headerButton.addActionListener(new AsciiFrameBB_headerButton_actionAdapter(this));
    headerButton.setToolTipText("Save formatted header to disk");
    aboutButton.setIcon(image3);
    aboutButton.addActionListener(new AsciiFrameBB_aboutButton_actionAdapter(this));
    aboutButton.setToolTipText("Help");
    statusBar.setBackground(Color.black);
    statusBar.setForeground(Color.red);
    statusBar.setText("Ready");
    jPanel2.setLayout(borderLayout3);
    contentPane.add(toolBar, java.awt.BorderLayout.NORTH);
    toolBar.add(openButton);
    toolBar.add(headerButton);
    toolBar.add(aboutButton);
    contentPane.add(jScrollPane1, java.awt.BorderLayout.CENTER);
    jScrollPane1.getViewport().add(textArea, null);
    contentPane.add(jPanel2, java.awt.BorderLayout.SOUTH);
    jPanel2.add(statusBar, java.awt.BorderLayout.SOUTH);
  }

  //Overridden so we can exit when window is closed
  protected void processWindowEvent(WindowEvent e) {
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      System.exit(0);
    }
  }

  /**
   * Reads the last directory from PATH (the home directory if absent or unreadable), lets the user
   * pick one file, saves the new directory, then converts; cancelling the dialog returns before
   * anything is written.
   */
  void openButton_actionPerformed(ActionEvent e) {
    // read config file
    _cfg = new ConfigFile(System.getProperty("user.home") + File.separatorChar + _configFileName);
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

    // Ensures the extension, so that lastIndexOf('.') below finds at least the dot of '.evt'.
    if (! fn.toLowerCase().endsWith(".evt")) {
      fn += ".evt";
    }

    initGUI();
    addToGUI("Processing " + fn);
    UserMsg.log("Process file... " + fn);
    boolean success = false;
    // Derives the log name by swapping the extension, e.g. '/data/run1.evt' gives
    // '/data/run1.shd'; lastix must be above 0, so a dot at index 0 leaves shdName unchanged.
    lastix = fn.lastIndexOf('.');
		if (lastix > 0){
			shdName = fn.substring(0,lastix)+ ".shd";
		}
		if (shdName != ""){
			try{
				// Opening the writer creates or overwrites the .shd file; if that fails, the
				// handler reports it and returns without converting.
				shdFile = new BufferedWriter(new FileWriter(shdName));
			}
			catch (IOException ee){
				System.err.println("Unable to open a .shd file");
				addToGUI("Unable to open a .shd file");
				statusMsg("Conversion failed");
				return;
			}
		}
		else{
			System.err.println("Unable to open a .shd file");
		}

		// The open writer is passed in; the boolean result picks the success or failure branch
		// below.
		success = K2ASCII.convertAscii(fn, shdFile);

    if (success) {
      statusMsg("Conversion completed");
      if (doHeaderButton) {
        String hdr = "";
        // The header name is derived the same way, e.g. 'run1.evt' gives 'run1.hdr'.
        lastix = fn.lastIndexOf('.');
				if (lastix > 0){
					hdr = fn.substring(0,lastix) + ".hdr";
				}
        addToGUI("Processing " + hdr);
        // Whether or not writeHeader succeeds, a line recording the outcome is added to the .shd
        // file.
        if (K2ASCII.writeHeader(fn, hdr)) {
	         try{
           shdFile.write("Header File written, " + hdr + "\r\n");
         }catch (IOException ee) {}
        }
        else {
          addToGUI("Unable to open a .hdr file");
          try{
           shdFile.write("Unable to write header File\r\n");
          }catch (IOException ee) {}

        }
      }
    }
    else {
      statusMsg("Conversion failed");
      try{
        shdFile.write("Unable to convert file\r\n");
       }catch (IOException ee) {}

    }
    // Flushing and then closing ends the .shd writer on the success and failure paths alike;
    // errors here are ignored.
    try{
     shdFile.flush();
     shdFile.close();
    }catch (IOException ee) {}
  }

  /**
   * Inverts doHeaderButton on each press and logs the new state.
   */
  void headerButton_actionPerformed(ActionEvent e) {
    if (! doHeaderButton) {
      doHeaderButton = true;
      addToGUI("Formatted header will be saved");
    }
    else {
      doHeaderButton = false;
      addToGUI("Formatted header cancelled");
    }
    // replace button state
    headerButton.setSelected(doHeaderButton);
  }

  void aboutButton_actionPerformed(ActionEvent e) {
    GUI.info("K2ASCII - " + VER + "\nCopyright (c) 2006, Example Seismic, Inc.\n" + DATE);
  }

  void statusMsg(String s) {
    statusBar.setText(s);
  }

  void initGUI() {
    textArea.setText("");
  }

  /**
   * Appends the line with the platform line separator, then scrolls the view via kScroller.
   */
  void addToGUI(String s) {
    textArea.append(s);
    textArea.append(System.getProperty("line.separator"));
    kScroller.scroll();
  }
}
