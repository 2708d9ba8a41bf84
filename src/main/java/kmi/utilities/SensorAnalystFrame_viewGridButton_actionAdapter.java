/*
 * Forwards each button action to viewGrid_actionPerformed on the SensorAnalystFrame given at
 * construction, passing false as the first argument.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SensorAnalystFrame_viewGridButton_actionAdapter implements ActionListener {
   SensorAnalystFrame adaptee;

   SensorAnalystFrame_viewGridButton_actionAdapter(SensorAnalystFrame adaptee) {
      this.adaptee = adaptee;
   }

   public void actionPerformed(ActionEvent e) {
      adaptee.viewGrid_actionPerformed(false, e);
   }
}
