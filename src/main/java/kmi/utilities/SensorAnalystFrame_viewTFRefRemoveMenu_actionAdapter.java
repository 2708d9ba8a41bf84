/*
 * On a menu action, sets the shared static SensorAnalystFrame.viewTFRefRemove flag to true and
 * then calls viewTF_actionPerformed, so the flag is already set when that call runs.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SensorAnalystFrame_viewTFRefRemoveMenu_actionAdapter implements ActionListener {
   SensorAnalystFrame adaptee;

   SensorAnalystFrame_viewTFRefRemoveMenu_actionAdapter(SensorAnalystFrame adaptee) {
      this.adaptee = adaptee;
   }

   public void actionPerformed(ActionEvent e) {
      SensorAnalystFrame.viewTFRefRemove = true;
      adaptee.viewTF_actionPerformed(e);
   }
}
