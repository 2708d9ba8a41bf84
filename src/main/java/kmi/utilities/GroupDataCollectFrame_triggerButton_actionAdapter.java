/*
 * ActionListener that passes every action event, unchanged, to triggerButton_actionPerformed on
 * the GroupDataCollectFrame given to its constructor.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class GroupDataCollectFrame_triggerButton_actionAdapter implements ActionListener{
  GroupDataCollectFrame adaptee;

  GroupDataCollectFrame_triggerButton_actionAdapter(GroupDataCollectFrame adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.triggerButton_actionPerformed(e);
  }
}
