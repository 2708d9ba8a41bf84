/*
 * ActionListener that passes every action event, unchanged, to analyzeButton_actionPerformed on
 * the GroupDataCollectFrame given to its constructor.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class GroupDataCollectFrame_analyzeButton_actionAdapter implements ActionListener{
  GroupDataCollectFrame adaptee;

  GroupDataCollectFrame_analyzeButton_actionAdapter(GroupDataCollectFrame adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.analyzeButton_actionPerformed(e);
  }
}
