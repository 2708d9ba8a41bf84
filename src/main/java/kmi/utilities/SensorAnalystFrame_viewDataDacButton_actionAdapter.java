/*
 * Forwards a button action event to viewDataDac_actionPerformed with false as the first argument;
 * the menu adapter passes true.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SensorAnalystFrame_viewDataDacButton_actionAdapter implements ActionListener {
  SensorAnalystFrame adaptee;

  SensorAnalystFrame_viewDataDacButton_actionAdapter(SensorAnalystFrame adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.viewDataDac_actionPerformed(false, e);
  }
}
