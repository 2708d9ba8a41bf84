/*
 * Forwards an action event to the upButton_actionPerformed handler of the SensorAnalystFrame given
 * at construction.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SensorAnalystFrame_upButton_actionAdapter implements ActionListener {
  SensorAnalystFrame adaptee;

  SensorAnalystFrame_upButton_actionAdapter(SensorAnalystFrame adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.upButton_actionPerformed(e);
  }
}
