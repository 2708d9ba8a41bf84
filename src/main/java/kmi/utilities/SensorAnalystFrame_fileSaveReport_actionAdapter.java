/*
 * Forwards an action event to the fileSaveReport_actionPerformed handler of the SensorAnalystFrame
 * given at construction.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SensorAnalystFrame_fileSaveReport_actionAdapter implements ActionListener{
  SensorAnalystFrame adaptee;

  SensorAnalystFrame_fileSaveReport_actionAdapter(SensorAnalystFrame adaptee){
      this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
      adaptee.fileSaveReport_actionPerformed(e);
  }
}
