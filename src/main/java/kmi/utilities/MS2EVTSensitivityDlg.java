/*
 * A modal-style settings dialog that edits three calibration values held on the parent
 * MS2EVTFrame: full-scale ADC count, full-scale volts and sensitivity in volts per g. The
 * constructor builds the layout, prefilling each field from the frame's current value. OK parses
 * the fields back into those frame fields and disposes the dialog, while closing the window
 * disposes it without copying anything back.
 */
package kmi.utilities;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import kmi.guiutil.GUI;
import kmi.guiutil.LabeledTextField;
import kmi.tools.Misc;

public class MS2EVTSensitivityDlg extends JDialog {
  JPanel panel1 = new JPanel();
  JPanel panel2 = new JPanel();
  JPanel insetsPanel1 = new JPanel();
  JPanel insetsPanel2 = new JPanel();
  JButton closeButton = new JButton();
  kmi.guiutil.LabeledTextField fullScaleADC = new kmi.guiutil.LabeledTextField();
  kmi.guiutil.LabeledTextField fullScaleVolts = new kmi.guiutil.LabeledTextField();
  kmi.guiutil.LabeledTextField sensitivity = new kmi.guiutil.LabeledTextField();
  BorderLayout borderLayout1 = new BorderLayout();
  BorderLayout borderLayout2 = new BorderLayout();
  FlowLayout flowLayout1 = new FlowLayout();
  FlowLayout flowLayout2 = new FlowLayout();
  GridLayout gridLayout1 = new GridLayout();
  /**
   * Frame whose three calibration fields are read to prefill the dialog and written on OK; jbInit
   * and setVisible dereference it, so it must not be null.
   */
  MS2EVTFrame _fview = null;


  public MS2EVTSensitivityDlg(Frame frame, MS2EVTFrame fview) {
    super(frame);
    // Assigned before jbInit because jbInit reads the frame's values to fill the text fields.
    _fview = fview;
    // Needed so processWindowEvent receives WINDOW_CLOSING and can dispose the dialog.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    pack();
  }

  /** Center on the parent frame when becoming visible. */
  public void setVisible(boolean b) {
    // Recenters on the frame on every call, including setVisible(false).
    GUI.centerComponent(this, _fview);
    super.setVisible(b);
  }


  private void jbInit() throws Exception {
    this.setTitle("Digitizer Bit Weight");
    this.setResizable(false);

    // Replaces the placeholder fields created at declaration, so the declared instances are never
    // shown; each value is turned to text by string concatenation.
    fullScaleADC = new LabeledTextField("Full Scale ADC:", _fview._fullScaleADC+"",
                                        true, null);
    fullScaleVolts = new LabeledTextField("Full Scale (Volts):", _fview._fullScaleVolts+"",
                                          true, null);
    sensitivity = new LabeledTextField("Sensitivity (Volts/g):", _fview._sensitivity+"",
                                       true, null);

    panel1.setLayout(borderLayout1);
    panel2.setLayout(borderLayout2);
    insetsPanel1.setLayout(flowLayout1);
    // Four rows although only three fields are added, so the last grid cell stays empty.
    gridLayout1.setRows(4);
    gridLayout1.setColumns(1);
    insetsPanel2.setLayout(gridLayout1);
    insetsPanel2.setBorder(new EmptyBorder(10, 60, 10, 10));


    closeButton.addActionListener(new MS2EVTSensitivityDlg_close_actionAdapter(this));
    closeButton.setText("OK");
    this.getContentPane().add(panel1, null);
    insetsPanel2.add(fullScaleADC, null);
    insetsPanel2.add(fullScaleVolts, null);
    insetsPanel2.add(sensitivity, null);
    panel2.add(insetsPanel2, BorderLayout.CENTER);
    insetsPanel1.add(closeButton, null);
    panel1.add(insetsPanel1, BorderLayout.SOUTH);
    panel1.add(panel2,  BorderLayout.NORTH);
  }

  void close_actionPerformed(ActionEvent e) {
    // Parsed values go straight into the frame with no range check; the frame sees them as soon as
    // OK is pressed.
    _fview._fullScaleADC = Misc.atoi(fullScaleADC.getText());
    _fview._fullScaleVolts = Misc.atof(fullScaleVolts.getText());
    _fview._sensitivity = Misc.atof(sensitivity.getText());

    dispose();
  }

  protected void processWindowEvent(WindowEvent e) {
    super.processWindowEvent(e);
    // Closing from the title bar disposes without the copy done in close_actionPerformed, so edits
    // are discarded.
    if(e.getID() == WindowEvent.WINDOW_CLOSING) {
      dispose();
    }
  }

  /**
   * Forwards the OK button's click to close_actionPerformed on the dialog.
   */
  class MS2EVTSensitivityDlg_close_actionAdapter implements ActionListener {
    MS2EVTSensitivityDlg adaptee;
    MS2EVTSensitivityDlg_close_actionAdapter(MS2EVTSensitivityDlg adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.close_actionPerformed(e);
    }
  }
}
