/*
 * Forwards an action event to the allButton_actionPerformed handler of the SensorAnalystFrame
 * given at construction.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SensorAnalystFrame_allButton_actionAdapter implements ActionListener {
  SensorAnalystFrame adaptee;

  SensorAnalystFrame_allButton_actionAdapter(SensorAnalystFrame adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.allButton_actionPerformed(e);
  }
}
