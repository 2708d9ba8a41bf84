/*
 * Converts Altus EVT recordings into SAC files, one file per used channel, from a Swing window.
 * Toolbar buttons reach the *_actionPerformed methods through small adapter classes. The open
 * button converts a single file on the event thread. The tree button starts a ConversionWorker
 * thread that walks the chosen directory with processDir and calls fileConvert for each .evt file.
 * fileMode, read from SetupDlg just before each conversion, picks the output file name form, and
 * the shared _conversionLoopRunning flag lets window closing stop a walk between files.
 */
package kmi.utilities;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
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
import javax.swing.UIManager;

import kmi.altus.GenericEvent;
import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.GUI;
import kmi.guiutil.ScrollPaneScroller;
import kmi.seismic.SACChannelHolder;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.Misc;
import kmi.tools.UserMsg;

public class Frame1 extends JFrame {
    JPanel contentPane;
    ImageIcon image0;
    ImageIcon image1;
    ImageIcon image2;
    ImageIcon image3;
    JTextArea textArea = new JTextArea();
    JScrollPane jScrollPane1 = new JScrollPane();
    /**
     * addToGUI calls this after each appended line so the newest message stays in view.
     */
    ScrollPaneScroller kScroller = new ScrollPaneScroller(jScrollPane1);
    JButton setupButton = new JButton();
    JButton aboutButton = new JButton();
    JButton openButton = new JButton();
    JButton treeButton = new JButton();
    JToolBar toolBar = new JToolBar();
    BorderLayout borderLayout1 = new BorderLayout();
    JPanel jPanel2 = new JPanel();
    JLabel statusBar = new JLabel();
    BorderLayout borderLayout3 = new BorderLayout();
	
    /**
     * Holds the worker from the latest tree conversion. The exit paths use it to stop that walk,
     * and ConversionWorker.run compares against it before clearing the running flag.
     */
    ConversionWorker _conversionWorker = null;
	/**
	 * Set true by a worker when its walk starts, and cleared by gracefulExit or by the end of that
	 * worker's run. processDir checks it after every directory entry.
	 */
	boolean _conversionLoopRunning = false;
    /**
     * Copied from SetupDlg.getFileTypeIndex before each conversion. FILE_MODE1 builds output names
     * without the channel ID, and FILE_MODE2 includes it.
     */
    int fileMode = 0;
    
    final int FILE_MODE1 = 0;
    final int FILE_MODE2 = 1;

    /**
     * Passed as the capacity of every per-channel sample array, whatever the file's scan count.
     */
    final int MAX_ARRAY = 100000;		// max memory to use single array without writing to disk.
    final int RAMSAMPLES = 40000;				// about 160K
    /**
     * Written as the network code into every SAC header; nothing in this class assigns it, so
     * headers get an empty code.
     */
    String netWork = "";

    public Frame1() {
        // Enabling window events makes processWindowEvent receive WINDOW_CLOSING even though no
        // WindowListener is registered.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try  {
            jbInit();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    // Component initialization.
    private void jbInit() throws Exception {
        GUI.setIconFile("kmilogo.gif");
        GUI.setGUIObject(this);
        this.setIconImage(Toolkit.getDefaultToolkit().getImage(Frame1.class.getResource("kmilogo.gif")));
        this.image0 = new ImageIcon(Frame1.class.getResource("Wizard.gif"));
        this.image1 = new ImageIcon(Frame1.class.getResource("open.gif"));
        this.image2 = new ImageIcon(Frame1.class.getResource("multi.gif"));
        this.image3 = new ImageIcon(Frame1.class.getResource("help.gif"));
        this.contentPane = (JPanel)this.getContentPane();
        this.contentPane.setLayout(this.borderLayout1);
        this.setSize(new Dimension(600, 300));
        this.setTitle("K2SAC GUI");
        this.textArea.setBorder(BorderFactory.createRaisedBevelBorder());
        this.textArea.setText("");
        this.setupButton.setIcon(this.image0);
        this.setupButton.addActionListener(new Frame1_setupButton_actionAdapter(this));
        this.setupButton.setToolTipText("Setup K2SAC");
        this.aboutButton.setIcon(this.image3);
        this.aboutButton.addActionListener(new Frame1_aboutButton_actionAdapter(this));
        this.aboutButton.setToolTipText("Help");
        this.openButton.setIcon(this.image1);
        this.openButton.addActionListener(new Frame1_openButton_actionAdapter(this));
        this.openButton.setToolTipText("Convert one EVT file");
        this.treeButton.setIcon(this.image2);
        this.treeButton.addActionListener(new Frame1_treeButton_actionAdapter(this));
        this.treeButton.setToolTipText("Convert ALL EVT files within a directory tree");
        this.statusBar.setBackground(Color.black);
        this.statusBar.setForeground(Color.red);
        this.statusBar.setText("Ready");
        this.jPanel2.setLayout(this.borderLayout3);
        // BorderLayout takes "North", "Center" and "South" as its region constraints, so the
        // toolbar sits on top, the log in the middle and the status bar at the bottom.
        this.contentPane.add(this.toolBar, "North");
        this.toolBar.add(this.setupButton);
        this.toolBar.add(this.openButton);
        this.toolBar.add(this.treeButton);
        this.toolBar.add(this.aboutButton);
        this.contentPane.add(this.jScrollPane1, "Center");
        this.jScrollPane1.getViewport().add(this.textArea, null);
        this.contentPane.add(this.jPanel2, "South");
        this.jPanel2.add(this.statusBar, "South");
    }
    
    public void fileExit_actionPerformed(ActionEvent e) {
        // Stops a running walk first. System.exit follows at once either way, so the walk does not
        // get to finish its current file.
        if(this._conversionWorker != null && this._conversionLoopRunning) {
            this._conversionWorker.gracefulExit();
        }
        System.exit(0);
    }
    
    // Overridden so we can exit when window is closed
    protected void processWindowEvent(WindowEvent e) {
        // Normal frame handling runs first; only a closing event then stops any walk and ends the
        // program.
        super.processWindowEvent(e);
        if(e.getID() == WindowEvent.WINDOW_CLOSING) {
            if(this._conversionWorker != null && this._conversionLoopRunning) {
                this._conversionWorker.gracefulExit();
            }
            System.exit(0);
        }
    }
    
    void setupButton_actionPerformed(ActionEvent e) {
    	// put up setup options dialog
    	SetupDlg dlg = new SetupDlg(this);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = this.getSize();
        Point loc = this.getLocation();
        // Centers the dialog over the frame: a 600x300 frame at (100,100) with a 200x100 dialog
        // gives (300,200).
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setModal(true);
        // Modal, so this blocks until the dialog closes. The new settings take effect at the next
        // conversion, because each conversion calls SetupDlg.readParams again.
        dlg.show();
    }
    
    void aboutButton_actionPerformed(ActionEvent e) {
        GUI.info("K2SAC GUI - v1.1\nCopyright (c) 2003-2004, Example Seismic Co.");
    }
    
    void openButton_actionPerformed(ActionEvent e) {
        // one file only
        JFileChooser fc = new JFileChooser(".");
        // Any result other than approve cancels.
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setDialogTitle("Open an Altus EVT file");
        fc.setFileFilter(new ExtFileFilter(".evt"));
        if(fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        String filename = fc.getSelectedFile().getPath();
        // The check ignores case, so "A.EVT" stays as is, while "quake" becomes "quake.evt".
        if(!filename.toLowerCase().endsWith(".evt")) {
            filename = filename + ".evt";
        }
        // The order matters: clear the log, reload the saved settings, then read the file type
        // index from them.
        this.initGUIForTest();
        SetupDlg.readParams();
        this.fileMode = SetupDlg.getFileTypeIndex();
        this.addToGUI("Processing " + filename);
        // A null output path makes fileConvert write next to the input file. This runs on the
        // event thread, so the window does not repaint until the conversion returns.
        String retMsg = this.fileConvert(filename, null);
        if(retMsg != null) {
            this.addToGUI(retMsg);
        }
		// The status is set even when fileConvert returned an error message.
		this.statusMsg("Conversion completed");
    }

    void treeButton_actionPerformed(ActionEvent e) {
        JFileChooser fc = new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setDialogTitle("Directory containing EVT files");
        if(fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        JFileChooser fco = new JFileChooser();
        fco.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fco.setDialogTitle("Directory for output SAC files");
        // The output chooser starts in the selected input directory.
        fco.setCurrentDirectory(new File(fc.getSelectedFile().getAbsolutePath()));
        if(fco.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        this.initGUIForTest();
        SetupDlg.readParams();
        this.fileMode = SetupDlg.getFileTypeIndex();
        this.statusMsg("Processing...");
        String inroot = fc.getSelectedFile().getAbsolutePath();
        String outroot = fco.getSelectedFile().getAbsolutePath();
        // Each press replaces the reference with a new worker. An earlier worker that is still
        // walking keeps running.
        this._conversionWorker = new ConversionWorker(this);
        this._conversionWorker.setRoot(inroot, outroot);
        this._conversionWorker.start();
    }
    
    /**
     * Walks dirObj recursively and converts every file ending in .evt, ignoring case. inroot is
     * only used for the log line. outroot mirrors the input tree, so in/a/x.evt writes under
     * outroot/a.
     */
    void processDir(File dirObj, String inroot, String outroot) {
        this.addToGUI("Scanning " + inroot);
        String[] fileStrArr = dirObj.list();
        // A folder that cannot be read is skipped.
        if(fileStrArr == null) return;
        for(int i = 0; i < fileStrArr.length; ++i) {
            File fileOrDirObj = new File(dirObj.getAbsolutePath() + Misc.FILESEP + fileStrArr[i]);
            if(fileOrDirObj.isDirectory()) {
                // The subdirectory gets its own output path, outroot plus separator plus its name,
                // so nesting carries down the recursion.
                this.processDir(fileOrDirObj, dirObj.getAbsolutePath() + Misc.FILESEP + fileStrArr[i], outroot + Misc.FILESEP + fileStrArr[i]);
            } else if(fileStrArr[i].toLowerCase().endsWith(".evt")) {
                this.addToGUI("Processing " + fileStrArr[i]);
                String retMsg = this.fileConvert(dirObj.getAbsolutePath() + Misc.FILESEP + fileStrArr[i], outroot);
                if(retMsg != null) {
                    this.addToGUI(retMsg);
                }
            }
            // The flag is checked after each entry, so a stop request takes effect once the
            // current file or subtree finishes. Each enclosing call checks it too and unwinds.
            if(!this._conversionLoopRunning) return;        
        }
    }
    
    /**
     * Writes one SAC file per used channel. Returns null on success and also when the header
     * cannot be loaded. Returns a "* "-prefixed message when the time series fails or an
     * IOException occurs; other exceptions reach the caller.
     */
    String fileConvert(String filePath, String outPath) {
        try {
            GenericEvent ge = new GenericEvent();
            if(ge.loadFromFile(filePath)) {
                StringBuffer errorBuf = new StringBuffer();
                if(ge.readTimeSeriesFromFile(filePath, errorBuf)) {
                    int numSamples = ge.getScanCount();
                    int maxChan = ge.getUsedChannels();
                    for(int chan = 0; chan < maxChan; ++chan) {
                        // channelIndex is 1-based, so subtracting one gives the index used for
                        // per-channel metadata. getEvtData is still addressed by the loop position
                        // chan.
                        int chanSP = ge.channelIndex(chan) - 1;
                        FileBasedTempDataArray sampleArray = new FileBasedTempDataArray("samples", RAMSAMPLES, MAX_ARRAY);
                        // With full scale 2.5 this gives 3355.4432, so a sample of 1.0 is stored
                        // as 3355. The bit weight set below is 2.5e6/8388608, about 0.298, and the
                        // two always multiply to 1000.
                        double scaleFactor = 8388.608 / ge.getFullScale(chanSP);
                        for(int sampleNum = 0; sampleNum < numSamples; ++sampleNum) {
                            sampleArray.set((int)Math.round(ge.getEvtData(chan, sampleNum) * scaleFactor), sampleNum);
                        }
                        SACChannelHolder sac = new SACChannelHolder(ge.getScanCount(), ge.getSampleRate());
                        sac.setStationName(ge.getStationID().getBytes());
                        sac.setNetworkCode(this.netWork.getBytes());
                        sac.setStationSN(ge.getSerialNumber());
                        sac.setLeftHandRule(ge.getSensorType(chanSP));
                        String ut = "";
                        // Unit type codes outside 0-4 leave the instrument type empty.
                        switch(ge.getUnitType()) {
                            case 0: {
                                ut = "K2";
                                break;
                            }
                            case 1: {
                                ut = "Etna";
                                break;
                            }
                            case 2: {
                                ut = "MW";
                                break;
                            }
                            case 3: {
                                ut = "Makalu";
                                break;
                            }
                            case 4: {
                                ut = "ROCK";
                            }
                        }
                        sac.setInstrumentType(ut.getBytes());
                        sac.loadData(sampleArray);
                        // The header stores the 1-based channel number, not the loop position.
                        sac.setChannelNumber(chanSP + 1);
                        sac.setChannelName(ge.getChannelID(chanSP).getBytes());
                        sac.setChannelSN(ge.getSensorSN(chanSP));
                        sac.setChannelNaturalFreq(ge.getNaturalFrequency(chanSP));
                        sac.setChannelDamping(ge.getDamping(chanSP));
                        sac.setChannelBitWt(ge.getFullScale(chanSP) * 1E06 / 8388608.0);
                        sac.setChannelType(GenericEvent.intToSensorType(ge.getSensorType(chanSP)).getBytes());
                        long timeVal = ge.getStartTime();
                        // Splits epoch milliseconds: 1234567 becomes 1234 seconds and 567
                        // milliseconds.
                        sac.setTime((int)(timeVal / 1000), (short)(timeVal % 1000));
                        sac.setLatitude(ge.getLatitude());
                        sac.setLongitude(ge.getLongitude());
                        // Elevation goes into the depth field, and sensor altitude into the
                        // incident field two lines below.
                        sac.setDepth(ge.getElevation());
						sac.setAzimuth(ge.getSensorAzimuth(chanSP));

						sac.setIncident(ge.getSensorAltitude(chanSP));
						
                        String outFile = "";
                        String sfn = filePath;
                        String outroot = "";
                        // Both modes find the output directory and base name the same way. They
                        // differ only in whether the channel ID goes into the generated name.
                        switch(this.fileMode) {
                            case FILE_MODE1: {
                                int si = 0;
                                outroot = "";
                                // Requiring an index above zero means a path whose only separator
                                // is at index 0 leaves outroot empty and sfn unchanged.
                                if((si = sfn.lastIndexOf(File.separator)) > 0) {
                                    outroot = sfn.substring(0, si + 1);
                                    sfn = sfn.substring(si + 1);
                                }
                                // An explicit output path overrides the input file's own
                                // directory.
                                if(outPath != null) {
                                    outroot = outPath + File.separator;
                                }
                                // Only the last extension is removed. A name that
                                // starts with '.' is kept whole.
                                if((si = sfn.lastIndexOf('.')) > 0) {
                                    sfn = sfn.substring(0, si);
                                }
                                sac.setOrigFileName(sfn.getBytes());
                                int secs = (int)(ge.getStartTime() / 1000);
                                int msecs = (int)(ge.getStartTime() % 1000);
                                outFile = outroot + SACChannelHolder.makeFileName(secs, msecs, ge.getStationID().getBytes(), chanSP + 1, "".getBytes(), true, true);
                                break;
                            }
                            case FILE_MODE2: {
                                int si = 0;
                                outroot = "";
                                if((si = sfn.lastIndexOf(File.separator)) > 0) {
                                    outroot = sfn.substring(0, si + 1);
                                    sfn = sfn.substring(si + 1);
                                }
                                if(outPath != null) {
                                    outroot = outPath + File.separator;
                                }
                                if((si = sfn.lastIndexOf('.')) > 0) {
                                    sfn = sfn.substring(0, si);
                                }
                                sac.setOrigFileName(sfn.getBytes());
                                int secs = (int)(ge.getStartTime() / 1000);
                                int msecs = (int)(ge.getStartTime() % 1000);
                                outFile = outroot + SACChannelHolder.makeFileName(secs, msecs, ge.getStationID().getBytes(), chanSP + 1, ge.getChannelID(chanSP).getBytes(), true, true);
                            }
                        }
                        // Creates the output directory, including the mirrored subdirectories from
                        // processDir, before the file is opened.
                        new File(outroot).mkdirs();
                        // A fileMode other than the two modes leaves outFile empty, so conversion
                        // stops at the first channel with this message.
                        if(outFile.length() <= 0) {
                            ge.cleanupBeforeExit();
                            return "* Cannot create output filename";
                        }
						
                        // Header, then samples, into a new or truncated file. An IOException here
                        // leaves the method through the outer catch.
                        try(DataOutputStream sdos = new DataOutputStream(new FileOutputStream(outFile))) {
                            sac.writeHeader(sdos);
                            sac.writeSamples(sdos);
                            sdos.flush();
                            sdos.close();
                        }
                        // Releases the sample store once this channel's file is written.
                        sampleArray.cleanup();
                    }
                    // The event is released once, after every channel has been written.
                    ge.cleanupBeforeExit();
                }
                else {
                    ge.cleanupBeforeExit();
                    return "* " + errorBuf.toString();
                }
            }
            else {
                ge.cleanupBeforeExit();
            }
        }
        catch(IOException ioe) {
            return "* I/O error on reading EVT file";
        }
        return null;
    }
    
    void statusMsg(String msg) {
        this.statusBar.setText(msg);
    }
    
    void initGUIForTest() {
        this.textArea.setText("");
    }
    
    void addToGUI(String msg) {
        this.textArea.append(msg);
        this.textArea.append(System.getProperty("line.separator"));
        // Without this the view would not follow the appended text.
        this.kScroller.scroll();
    }

    //Main method
    public static void main(String[] args) {
        try {
            // If the system look and feel fails, the error is printed and Swing's default is used.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        Frame1 frame = new Frame1();
        frame.validate();
        frame.setVisible(true);
    }

    
    /**
     * Runs one tree conversion off the event thread. setRoot must be called before start, since
     * conversionLoop builds its File from _iroot.
     */
    protected static class ConversionWorker extends Thread {
        String _iroot;
        String _oroot;
        private final Frame1 frame;
        
        protected ConversionWorker(Frame1 frame) {
            this.frame = frame;
            this._iroot = null;
            this._oroot = null;
        }
        
        /**
         * Clearing the shared flag makes processDir return after its current entry; the interrupt
         * does not stop a conversion that is already in progress.
         */
        public void gracefulExit() {
            this.frame._conversionLoopRunning = false;
            this.interrupt();
        }
        
        public void setRoot(String ir, String or) {
            this._iroot = ir;
            this._oroot = or;
        }
        
        public void run() {
            try {
                this.frame._conversionLoopRunning = true;
                this.conversionLoop();
                // A walk started after this one keeps the flag raised.
                if(this.frame._conversionWorker == this) this.frame._conversionLoopRunning = false;
            }
            catch(Exception e) {
                // Errors from the walk are shown to the user; on this path the running flag is
                // left set.
                UserMsg.error(e);
            }
        }
        
        void conversionLoop() {
            File dir = new File(this._iroot);
            this.frame.processDir(dir, this._iroot, this._oroot);
			// The completion status is shown even when the walk was stopped early.
			this.frame.statusMsg("Conversion completed");
        }
    }
	
}
