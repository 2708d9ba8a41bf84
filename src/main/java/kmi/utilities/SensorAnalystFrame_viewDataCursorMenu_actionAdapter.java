/*
 * Forwards a menu action event to viewDataCursor_actionPerformed with true as the first argument;
 * the button adapter passes false instead.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SensorAnalystFrame_viewDataCursorMenu_actionAdapter implements ActionListener {
  SensorAnalystFrame adaptee;

  SensorAnalystFrame_viewDataCursorMenu_actionAdapter(SensorAnalystFrame adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.viewDataCursor_actionPerformed(true, e);
  }
}
