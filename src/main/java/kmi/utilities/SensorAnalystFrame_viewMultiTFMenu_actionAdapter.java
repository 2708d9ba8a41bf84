package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The plain transfer-function view is drawn first. The reference view is then added on top,
 * depending on two static frame flags.
 */
class SensorAnalystFrame_viewMultiTFMenu_actionAdapter implements ActionListener {
   SensorAnalystFrame adaptee;

   SensorAnalystFrame_viewMultiTFMenu_actionAdapter(SensorAnalystFrame adaptee) {
      this.adaptee = adaptee;
   }

   public void actionPerformed(ActionEvent e) {
      adaptee.viewTF_actionPerformed(e);
      //** also show the reference transfer function if one is loaded and not removed
      if(SensorAnalystFrame.loadTFRef && !SensorAnalystFrame.viewTFRefRemove) {
         adaptee.viewTFReference_actionPerformed(e);
      }
   }
}
