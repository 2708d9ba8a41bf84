/*
 * Lets the user edit two MS2EVT settings kept in ms2evt.ini in the user's home directory: whether
 * to skip the MiniSEED scaling question at file open, and the start time alignment limit in
 * seconds. The current values live in static fields, so other code can read them without a dialog
 * instance once readParams has run. The constructor loads them before building the widgets so the
 * checkbox and text field show stored values. OK copies the widgets into the statics, writes both
 * keys back to the file and reports to the parent's log; Cancel just closes.
 */
package kmi.utilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

import kmi.guiutil.LabeledTextField;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;

/** Dialog for main parameters for MS2EVT */

public class MS2EVTSetupDlg extends JDialog {
  JPanel parametersPane = new JPanel();
  JPanel innerPane = new JPanel();
  JPanel configItemsPane = new JPanel();
  JPanel mainPane = new JPanel();
  JPanel okCancelPane = new JPanel();
  BorderLayout borderLayout2 = new BorderLayout();
  GridLayout gridLayout1 = new GridLayout();
  GridLayout gridLayout2 = new GridLayout();
  GridLayout gridLayout3 = new GridLayout();
  JButton cancelButton = new JButton();
  JButton okButton = new JButton();
  JCheckBox dontAskMSEEDScaling = new JCheckBox();
  /**
   * Label states 0 disables the limit; the text is parsed as an int when OK is pressed.
   */
  kmi.guiutil.LabeledTextField startTimeAlignment =
            new kmi.guiutil.LabeledTextField("Start time alignment limit (0=none):", "", true, null);

  // Values stored in the ini file
  static boolean _dontAskScaling = false;
  /**
   * Starts at 0 but readParams overwrites it, with 60 when the key is missing from the file.
   */
  static int _startTimeAlignment = 0;


  BorderLayout borderLayout4 = new BorderLayout();
  BorderLayout borderLayout1 = new BorderLayout();
  /**
   * Receives status and error messages through addToGUI.
   */
  MS2EVTFrame _parent = null;

  public MS2EVTSetupDlg(MS2EVTFrame parent) {
    super(parent);
    _parent = parent;
    // Must precede jbInit, which copies the static values into the checkbox and text field.
    readParams();    // Read config values from ini file
    try {
      jbInit();
    }
    catch( Exception ex ) {
      ex.printStackTrace();
    }
    pack();
  }

  private void jbInit() throws Exception {
    this.getContentPane().setBackground(SystemColor.control);
    this.setTitle("MS2EVT Setup");

    mainPane.setLayout(borderLayout2);
    innerPane.setMinimumSize(new Dimension(119, 41));
    innerPane.setLayout(borderLayout1);


    // parametersPane is a single cell holding configItemsPane; okCancelPane uses two rows so OK
    // sits above Cancel.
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
    gridLayout3.setVgap(5);

    cancelButton.addActionListener(new MS2EVTSetupDlg_cancelButton_actionAdapter(this));
    cancelButton.setToolTipText("Exit and discard changes");
    cancelButton.setText("Cancel");
    okButton.addActionListener(new MS2EVTSetupDlg_okButton_actionAdapter(this));
    okButton.setText("OK");
    okButton.setToolTipText("Save the modified parameters");

    // Reuses the two-row, one-column grid settings, giving the checkbox and the alignment field
    // one row each.
    configItemsPane.setLayout(gridLayout1);

    dontAskMSEEDScaling.setText("Don't ask about MiniSEED scaling at file open");
    dontAskMSEEDScaling.setToolTipText("Avoid asking about MiniSEED scaling at file open");
    dontAskMSEEDScaling.setSelected(_dontAskScaling);

    startTimeAlignment.setToolTipText("Time alignment window - file start times must align within this number of seconds");
    startTimeAlignment.setText(_startTimeAlignment+"");

    this.getContentPane().setLayout(borderLayout4);
    this.getContentPane().add(innerPane, BorderLayout.CENTER);
    innerPane.add(parametersPane, BorderLayout.NORTH);
    parametersPane.add(configItemsPane, null);
    configItemsPane.add(dontAskMSEEDScaling, null);
    configItemsPane.add(startTimeAlignment, null);
    innerPane.add(mainPane, BorderLayout.SOUTH);
    // East placement puts the stacked OK and Cancel buttons at the right edge of the bottom area.
    mainPane.add(okCancelPane, BorderLayout.EAST);
    okCancelPane.add(okButton, null);
    okCancelPane.add(cancelButton, null);

  }

  /** Read config values from ini file */
  public static void readParams() {
    // Same path as okButton_actionPerformed builds, so reads and writes use one file.
    ConfigFile cf = new ConfigFile(System.getProperty("user.home")+File.separatorChar+"ms2evt.ini");
    try {
      // A missing or unreadable file is ignored, leaving the defaults below to apply.
      cf.read();
    }
    catch (IOException ioe) {
    }
    // Defaults are false and 60 seconds when a key is absent.
    _dontAskScaling = cf.getBoolean("DontAskMSEEDScaling", false);
    _startTimeAlignment = cf.getInt("StartTimeAlignment", 60);
  }

	/** OK pressed, write parameters to config file */
  void okButton_actionPerformed(ActionEvent e) {
    // Logged before the write, so it appears even when the write fails.
    _parent.addToGUI("Configuration updated");
    ConfigFile cf = new ConfigFile(System.getProperty("user.home")+File.separatorChar+"ms2evt.ini");
    try {
      // The current file is loaded before the two keys are set and written; a failed read is
      // ignored as in readParams.
      cf.read();
    }
    catch (IOException ioe) {
    }
    try {
      // Statics are updated before cf.write, so the new values are in effect for this run even if
      // saving fails.
      _dontAskScaling = dontAskMSEEDScaling.isSelected();
      cf.setValue("DontAskMSEEDScaling", ""+_dontAskScaling);

	    // The parsed number, not the raw text, is stored; for example "30" becomes 30 and is saved
	    // as StartTimeAlignment=30.
	    _startTimeAlignment = Misc.atoi(startTimeAlignment.getText());
      cf.setValue("StartTimeAlignment", ""+_startTimeAlignment);

      cf.write();
    }
    catch (IOException ioe) {
      // A write failure is only reported; the dialog still closes below.
      _parent.addToGUI("* Unable to write ms2evt.ini: " + ioe.getMessage());
    }
    this.dispose();
  }

	/** Cancelled */
  void cancelButton_actionPerformed(ActionEvent e) {
    // Leaves the static values and the ini file untouched.
    dispose();
  }

  /**
   * Forwards Cancel clicks to cancelButton_actionPerformed; the OK adapter below does the same for
   * okButton_actionPerformed.
   */
  class MS2EVTSetupDlg_cancelButton_actionAdapter implements java.awt.event.ActionListener {
    MS2EVTSetupDlg adaptee;

    MS2EVTSetupDlg_cancelButton_actionAdapter(MS2EVTSetupDlg adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.cancelButton_actionPerformed(e);
    }
  }

  class MS2EVTSetupDlg_okButton_actionAdapter implements java.awt.event.ActionListener {
    MS2EVTSetupDlg adaptee;

    MS2EVTSetupDlg_okButton_actionAdapter(MS2EVTSetupDlg adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.okButton_actionPerformed(e);
    }
  }
}
