/*
 * Passes each action event straight to setupButton_actionPerformed on the SlateTestFrame given to
 * its constructor, adding no logic of its own.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SlateTestFrame_setupButton_actionAdapter implements ActionListener {
  SlateTestFrame adaptee;

  SlateTestFrame_setupButton_actionAdapter(SlateTestFrame adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.setupButton_actionPerformed(e);
  }
}
