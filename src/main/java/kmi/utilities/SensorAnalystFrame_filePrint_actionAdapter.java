/*
 * Forwards an action event to the filePrint_actionPerformed handler of the SensorAnalystFrame
 * given at construction.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SensorAnalystFrame_filePrint_actionAdapter implements ActionListener{
  SensorAnalystFrame adaptee;

  SensorAnalystFrame_filePrint_actionAdapter(SensorAnalystFrame adaptee){
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.filePrint_actionPerformed(e);
  }
}
