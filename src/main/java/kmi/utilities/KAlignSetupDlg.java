/*
 * Holds three settings in static fields backed by KAlignConfig.ini: the association window in
 * seconds and the input and output directories. KAlignFrame reads and sets these statics without
 * opening the dialog, and the dialog only edits the association window. readParams reloads from
 * disk only when _updateNeeded is set. writeParams and the dialog constructor set that flag, so a
 * value saved elsewhere is picked up on the next read. OK saves the edited value and closes;
 * Cancel closes without saving.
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

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;

/**
 * <p>Setup dialog</p>
 */

public class KAlignSetupDlg extends JDialog {
  Border titledBorder1;
  Border titledBorder2;
  JPanel parametersPane = new JPanel();
  JPanel innerPane = new JPanel();
  JPanel associationWindowPane = new JPanel();
  JPanel mainPane = new JPanel();
  BorderLayout borderLayout3 = new BorderLayout();
  JPanel okCancelPane = new JPanel();
  BorderLayout borderLayout2 = new BorderLayout();
  GridLayout gridLayout1 = new GridLayout();
  GridLayout gridLayout2 = new GridLayout();
  GridLayout gridLayout3 = new GridLayout();
  JButton cancelButton = new JButton();
  JButton okButton = new JButton();
  Border associationWindowBorder;
  FlowLayout flowLayout1 = new FlowLayout();
  JTextField associationWindow = new JTextField();
  BorderLayout borderLayout4 = new BorderLayout();
  BorderLayout borderLayout1 = new BorderLayout();
  
  /**
   * Values shared by every dialog instance and by KAlignFrame. These defaults stay in effect when
   * the file is missing, cannot be read, or lacks a key.
   */
  static int _associationWindow = 1;
  static String _inputDirectory  = ".";
  static String _outputDirectory = ".";
  /**
   * True means the cached values may be out of date, and the next readParams must reload the file.
   */
  static boolean _updateNeeded = true;
  
  KAlignFrame _parent = null;

  public KAlignSetupDlg(KAlignFrame parent) {
    super(parent);
    _parent = parent;

    // Forces a reload, so the text field shows the value currently on disk rather than a cached
    // one.
    _updateNeeded = true;
    readParams();
    try {
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    pack();
  }

  private void jbInit() throws Exception {
    getContentPane().setBackground(SystemColor.control);
    setTitle("KAlign Setup");
    associationWindowBorder = BorderFactory.createTitledBorder(
      BorderFactory.createLineBorder(Color.black),"Association Window",
                            TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", Font.PLAIN, 12),Color.black);
    mainPane.setLayout(borderLayout2);
    innerPane.setMinimumSize(new Dimension(119, 91));
    innerPane.setLayout(borderLayout1);
    parametersPane.setLayout(gridLayout2);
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

    cancelButton.addActionListener(new KAlignSetupDlg_cancelButton_actionAdapter(this));
    cancelButton.setToolTipText("Exit and discard changes");
    cancelButton.setText("Cancel");

    okButton.addActionListener(new KAlignSetupDlg_okButton_actionAdapter(this));
    okButton.setText("OK");
    okButton.setToolTipText("Save the modified parameters");

    associationWindowPane.setLayout(flowLayout1);
    associationWindowPane.setBorder(associationWindowBorder);
    associationWindow.setToolTipText("Association Window (in seconds) for sorting closely spaced files");
    flowLayout1.setAlignment(FlowLayout.LEFT);
    getContentPane().setLayout(borderLayout4);
    getContentPane().add(innerPane, BorderLayout.CENTER);
    innerPane.add(parametersPane, BorderLayout.NORTH);
    parametersPane.add(associationWindowPane, null);
    associationWindowPane.add(associationWindow, null);
    innerPane.add(mainPane, BorderLayout.SOUTH);
    mainPane.add(okCancelPane, BorderLayout.EAST);
    okCancelPane.add(cancelButton, null);
    okCancelPane.add(okButton, null);
    // Filled from the static value that readParams loaded in the constructor.
    associationWindow.setText("" + _associationWindow);
    associationWindow.setColumns(20);
  }

  /**
   * Clears the flag before reading, so later calls reuse the cached values until writeParams or a
   * new dialog sets it again. A read error is ignored, and the getInt and getValue defaults then
   * apply.
   */
  public static void readParams() {
    
    if (_updateNeeded) {
      _updateNeeded = false;
      ConfigFile configFile = new ConfigFile("KAlignConfig.ini");
      try {
        configFile.read();
      }
      catch (IOException e) {
      }
      _associationWindow = configFile.getInt("AssociationWindow", 1);
      _inputDirectory    = configFile.getValue("InputDirectory", ".");
      _outputDirectory   = configFile.getValue("OutputDirectory", ".");
      
    }
  }


  /**
   * Calls readParams first, so a value written since the last read is reloaded before being
   * returned.
   */
  public static int associationWindow() {
    readParams();
    return _associationWindow;
  }

  /**
   * Changes only the cached value. writeParams must follow to persist it, as
   * runButton_actionPerformed does.
   */
  public static void setInputDirectory(String dir) {
    _inputDirectory = dir;
  }
  public static void setOutputDirectory(String dir) {
    _outputDirectory = dir;
  }
  public static String inputDirectory() {
    return _inputDirectory;
  }
  public static String outputDirectory() {
    return _outputDirectory;
  }
  
  void okButton_actionPerformed(ActionEvent e) {
    _parent.addToGUINormal("Configuration updated");
    // The field text is converted with Misc.atoi. The directory values are saved unchanged
    // alongside it.
    _associationWindow      = Misc.atoi(associationWindow.getText());
    writeParams();
    dispose();
  }
  /**
   * Reads the existing file first, then sets the three keys and writes it out. A read failure is
   * ignored; a write failure is shown to the user.
   */
  public static void writeParams() {
    ConfigFile configFile = new ConfigFile("KAlignConfig.ini");
    try {
      configFile.read();
    }
    catch (IOException e) {
    }
    try {
      configFile.setValue("AssociationWindow", "" + _associationWindow);
      configFile.setValue("InputDirectory", _inputDirectory);
      configFile.setValue("OutputDirectory", _outputDirectory);
      
      configFile.write();
      // Set only after a successful write, so the next readParams rereads the file that was just
      // saved.
      _updateNeeded = true;
    }
    catch (IOException e) {
      GUI.error("Could not save KAlignConfig.ini: " + e.getMessage());
    }
  }
  void cancelButton_actionPerformed(ActionEvent e) {
    dispose();
  }
  /**
   * Routes the Cancel button to cancelButton_actionPerformed, which closes the dialog without
   * writing anything.
   */
  class KAlignSetupDlg_cancelButton_actionAdapter implements java.awt.event.ActionListener {
    KAlignSetupDlg adaptee;

    KAlignSetupDlg_cancelButton_actionAdapter(KAlignSetupDlg adaptee) {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
      adaptee.cancelButton_actionPerformed(e);
    }
  }

  /**
   * Routes the OK button to okButton_actionPerformed, which stores and saves the association
   * window before closing.
   */
  class KAlignSetupDlg_okButton_actionAdapter implements java.awt.event.ActionListener {
    KAlignSetupDlg adaptee;

    KAlignSetupDlg_okButton_actionAdapter(KAlignSetupDlg adaptee) {
      this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
      adaptee.okButton_actionPerformed(e);
    }
  }

}
