/*
 * Forwards each menu action to viewGrid_actionPerformed on the SensorAnalystFrame given at
 * construction, passing true where the button adapter passes false.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SensorAnalystFrame_viewGridMenu_actionAdapter implements ActionListener {
   SensorAnalystFrame adaptee;

   SensorAnalystFrame_viewGridMenu_actionAdapter(SensorAnalystFrame adaptee) {
      this.adaptee = adaptee;
   }

   public void actionPerformed(ActionEvent e) {
      adaptee.viewGrid_actionPerformed(true, e);
   }
}
