/*
 * Hands every action event it receives to aboutButton_actionPerformed on the SlateTestFrame stored
 * at construction, with no processing in between.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SlateTestFrame_aboutButton_actionAdapter implements ActionListener {
  SlateTestFrame adaptee;

  SlateTestFrame_aboutButton_actionAdapter(SlateTestFrame adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.aboutButton_actionPerformed(e);
  }
}
