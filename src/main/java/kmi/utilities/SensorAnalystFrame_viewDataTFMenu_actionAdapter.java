/*
 * Forwards each menu action to viewDataTF_actionPerformed on the SensorAnalystFrame given at
 * construction, passing true where the button adapter passes false.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SensorAnalystFrame_viewDataTFMenu_actionAdapter implements ActionListener {
   SensorAnalystFrame adaptee;

   SensorAnalystFrame_viewDataTFMenu_actionAdapter(SensorAnalystFrame adaptee) {
      this.adaptee = adaptee;
   }

   public void actionPerformed(ActionEvent e) {
      adaptee.viewDataTF_actionPerformed(true, e);
   }
}
