/*
 * Forwards an action event to the downButton_actionPerformed handler of the SensorAnalystFrame
 * given at construction.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SensorAnalystFrame_downButton_actionAdapter implements ActionListener {
  SensorAnalystFrame adaptee;

  SensorAnalystFrame_downButton_actionAdapter(SensorAnalystFrame adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.downButton_actionPerformed(e);
  }
}
