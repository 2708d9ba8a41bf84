/*
 * Hands every action event it receives to selectButton_actionPerformed on the SlateTestFrame
 * stored at construction, with no processing in between.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SlateTestFrame_selectButton_actionAdapter implements ActionListener {
  SlateTestFrame adaptee;

  SlateTestFrame_selectButton_actionAdapter(SlateTestFrame adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.selectButton_actionPerformed(e);
  }
}
