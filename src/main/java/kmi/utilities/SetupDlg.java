/*
 * Shows a dialog that lets the user choose one of two output-file naming conventions and saves the
 * choice as the FileType key of k2sacgui.ini. The constructor first loads the saved index and the
 * two label strings into static fields through readParams, then builds the Swing layout, fills the
 * combo box from those labels and packs the window. Changing the combo selection rebuilds its
 * items and copies the chosen index into the static _fileTypeIndex, which getFileTypeIndex exposes
 * to other code in the package. OK rereads the file, stores the index and closes; Cancel only
 * closes.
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
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import kmi.tools.ConfigFile;

public class SetupDlg extends JDialog {
  Border titledBorder1;
  Border titledBorder2;
  Border fileTypeSelectBorder;
  JPanel parametersPane = new JPanel();
  JPanel innerPane = new JPanel();
  JPanel fileTypeSelectPane = new JPanel();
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
  JComboBox fileTypeSelection = new JComboBox();
  BorderLayout borderLayout4 = new BorderLayout();
  BorderLayout borderLayout1 = new BorderLayout();
  /**
   * Number of naming conventions; readParams fills exactly this many labels and
   * updateFileTypeSelection adds exactly this many combo items, so both depend on it.
   */
  static final int FILE_TYPES = 2;
  static Vector _fileType = new Vector();
  /**
   * Static, so every dialog instance and getFileTypeIndex share it; it follows the combo as soon
   * as the selection changes, and readParams reloads it from the file.
   */
  static int _fileTypeIndex = 0;
  private static String[] _fileTypeNames;
  
  /**
   * Owner frame, used for the status messages in okButton_actionPerformed.
   */
  Frame1 _parent = null;

  public SetupDlg(Frame1 parent) {
    super(parent);
    _parent = parent;
    // Must run before jbInit, because updateFileTypeSelection reads _fileTypeNames, which stays
    // null until readParams has filled it.
    readParams();
    try {
      jbInit();
    } catch(Exception ex) {
      ex.printStackTrace();
    }
    // Sizes the dialog from its components' preferred sizes; it runs even if jbInit failed part
    // way.
    pack();
  }

  private void jbInit() throws Exception {
    this.getContentPane().setBackground(SystemColor.control);
    this.setTitle("K2SACGUI Setup");
    titledBorder1 = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),"Example file param 1",TitledBorder.LEFT,TitledBorder.TOP,new java.awt.Font("Dialog", 0, 12),Color.black);
    titledBorder2 = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),"Example file param 2",TitledBorder.LEFT,TitledBorder.TOP,new java.awt.Font("Dialog", 0, 12),Color.black);
    fileTypeSelectBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black),"File Naming",TitledBorder.LEFT,TitledBorder.TOP,new java.awt.Font("Dialog", 0, 12),Color.black);
    mainPane.setLayout(borderLayout2);
    innerPane.setMinimumSize(new Dimension(119, 41));
    innerPane.setLayout(borderLayout1);
    parametersPane.setLayout(gridLayout2);
    // Two rows by one column, so Cancel sits above OK with a 5 pixel gap.
    okCancelPane.setLayout(gridLayout1);
    gridLayout1.setColumns(1);
    gridLayout1.setRows(2);
    gridLayout1.setVgap(5);
    gridLayout2.setColumns(1);
    gridLayout2.setRows(1);
    gridLayout2.setVgap(1);
    gridLayout3.setColumns(2);
    gridLayout3.setRows(2);
    gridLayout3.setVgap(1);
    cancelButton.addActionListener(new SetupDlg_cancelButton_actionAdapter(this));
    cancelButton.setToolTipText("Exit and discard changes");
    cancelButton.setText("Cancel");
    okButton.addActionListener(new SetupDlg_okButton_actionAdapter(this));
    okButton.setText("OK");
    okButton.setToolTipText("Save the modified parameters");
    fileTypeSelectPane.setLayout(flowLayout1);
    fileTypeSelectPane.setBorder(fileTypeSelectBorder);
    fileTypeSelection.addActionListener(new SetupDlg_fileTypeSelection_actionAdapter(this));
    fileTypeSelection.setToolTipText("Select a naming convention for storing output files");
    flowLayout1.setAlignment(FlowLayout.LEFT);
    getContentPane().setLayout(borderLayout4);
    getContentPane().add(innerPane, BorderLayout.CENTER);
    innerPane.add(parametersPane,  BorderLayout.NORTH);
    parametersPane.add(fileTypeSelectPane, null);
    fileTypeSelectPane.add(fileTypeSelection, null);
    innerPane.add(mainPane,  BorderLayout.SOUTH);
    mainPane.add(okCancelPane, BorderLayout.EAST);
    okCancelPane.add(cancelButton, null);
    okCancelPane.add(okButton, null);
    
    // Fills the combo with the labels and selects the index loaded by readParams, e.g. FileType=1
    // in the file preselects the second label.
    updateFileTypeSelection(_fileTypeIndex);
  }
  /**
   * Runs on every construction, so an opened dialog shows the value in k2sacgui.ini rather than an
   * unsaved one. A missing or unreadable file is ignored, and getInt is passed 0 as the fallback,
   * which selects the default naming.
   */
  public static void readParams() {
    ConfigFile c = new ConfigFile("k2sacgui.ini");
    try {
      c.read();              // read config file from disk
    } catch(IOException e){
    }
    _fileTypeIndex = 0;
    _fileTypeNames = new String[FILE_TYPES];
    _fileTypeNames[0] = "Names files as yyyydddhhmmss.ssss.staid.chxx.sac (default)";
    _fileTypeNames[1] = "Names files as yyyydddhhmmss.ssss.staid.chid.sac";
    _fileTypeIndex = c.getInt("FileType", 0);
    _fileType = new Vector();
  }
  /**
   * Returns the latest value from readParams or from a combo change, not only what OK has saved.
   */
  static int getFileTypeIndex() {
    return _fileTypeIndex;
  }
  /**
   * Rereads the file first so other keys are kept when it is rewritten; only FileType changes.
   * A read error is ignored and a write error is logged; the dialog closes either way.
   */
  void okButton_actionPerformed(ActionEvent e) {
    _parent.addToGUI("Configuration updated");
    ConfigFile c = new ConfigFile("k2sacgui.ini");
    try {
      c.read();              // read config file from disk
    } catch(IOException ex){
    }
    try {
      // Stored as decimal text, e.g. index 1 becomes FileType=1, which readParams reads back with
      // getInt.
      c.setValue("FileType", ""+_fileTypeIndex);
      c.write();
    } catch(IOException ex){
      _parent.addToGUI("* Unable to write k2sacgui.ini: " + ex.getMessage());
    }
    this.dispose();
  }

  void cancelButton_actionPerformed(ActionEvent e) {
    this.dispose();
  }

  void fileTypeSelection_actionPerformed(ActionEvent e) {
    updateFileTypeSelection(fileTypeSelection.getSelectedIndex());
  }
  /**
   * Rebuilds the item list from _fileTypeNames and records the selection. selected must lie in
   * 0..FILE_TYPES-1 to match an item; setSelectedIndex rejects larger values with
   * IllegalArgumentException before _fileTypeIndex is set.
   */
  void updateFileTypeSelection(int selected) {
    // Clearing first keeps the list at exactly FILE_TYPES items however often this runs.
    fileTypeSelection.removeAllItems();
    for(int i=0;i<FILE_TYPES;++i) {
      String fileTypeName = _fileTypeNames[i];
      fileTypeSelection.addItem(fileTypeName);
    }
    fileTypeSelection.setSelectedIndex(selected);
    _fileTypeIndex = selected;
  }

  /**
   * Forwards OK clicks to okButton_actionPerformed; the two adapters below do the same for the
   * combo and for Cancel.
   */
  class SetupDlg_okButton_actionAdapter implements ActionListener {
    SetupDlg adaptee;

    SetupDlg_okButton_actionAdapter(SetupDlg adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.okButton_actionPerformed(e);
    }
  }

  class SetupDlg_fileTypeSelection_actionAdapter implements ActionListener {
    SetupDlg adaptee;

    SetupDlg_fileTypeSelection_actionAdapter(SetupDlg adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.fileTypeSelection_actionPerformed(e);
    }
  }

  class SetupDlg_cancelButton_actionAdapter implements ActionListener {
    SetupDlg adaptee;

    SetupDlg_cancelButton_actionAdapter(SetupDlg adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.cancelButton_actionPerformed(e);
    }
  }
}
