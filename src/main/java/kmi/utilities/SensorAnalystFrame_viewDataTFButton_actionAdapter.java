/*
 * Forwards each button action to viewDataTF_actionPerformed on the SensorAnalystFrame given at
 * construction, passing false as the first argument.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SensorAnalystFrame_viewDataTFButton_actionAdapter implements ActionListener {
   SensorAnalystFrame adaptee;

   SensorAnalystFrame_viewDataTFButton_actionAdapter(SensorAnalystFrame adaptee) {
      this.adaptee = adaptee;
   }

   public void actionPerformed(ActionEvent e) {
      adaptee.viewDataTF_actionPerformed(false, e);
   }
}
