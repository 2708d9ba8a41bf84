/*
 * Forwards a menu action event to viewDataDac_actionPerformed with true as the first argument; the
 * button adapter passes false.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SensorAnalystFrame_viewDataDacMenu_actionAdapter implements ActionListener {
  SensorAnalystFrame adaptee;

  SensorAnalystFrame_viewDataDacMenu_actionAdapter(SensorAnalystFrame adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.viewDataDac_actionPerformed(true, e);
  }
}
