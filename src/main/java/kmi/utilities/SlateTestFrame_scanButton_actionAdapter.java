/*
 * Passes each action event straight to scanButton_actionPerformed on the SlateTestFrame given to
 * its constructor, adding no logic of its own.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SlateTestFrame_scanButton_actionAdapter implements ActionListener {
  SlateTestFrame adaptee;

  SlateTestFrame_scanButton_actionAdapter(SlateTestFrame adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.scanButton_actionPerformed(e);
  }
}
