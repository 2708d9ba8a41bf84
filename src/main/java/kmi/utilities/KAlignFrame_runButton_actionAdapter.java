/*
 * Forwards each action event from the frame's Run button to KAlignFrame.runButton_actionPerformed.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class KAlignFrame_runButton_actionAdapter implements ActionListener {
  KAlignFrame adaptee;

  KAlignFrame_runButton_actionAdapter(KAlignFrame adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.runButton_actionPerformed(e);
  }
}
