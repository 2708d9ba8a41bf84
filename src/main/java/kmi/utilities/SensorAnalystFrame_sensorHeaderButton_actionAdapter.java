/*
 * Forwards an action event to the frame's sensorHeaderButton_actionPerformed handler, with the
 * SensorAnalystFrame supplied at construction.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SensorAnalystFrame_sensorHeaderButton_actionAdapter implements ActionListener {
  SensorAnalystFrame adaptee;

  SensorAnalystFrame_sensorHeaderButton_actionAdapter(SensorAnalystFrame adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.sensorHeaderButton_actionPerformed(e);
  }
}
