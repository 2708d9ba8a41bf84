/*
 * Forwards each action event from the frame's Setup button to
 * KAlignFrame.setupButton_actionPerformed.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class KAlignFrame_setupButton_actionAdapter implements ActionListener {
  KAlignFrame adaptee;

  KAlignFrame_setupButton_actionAdapter(KAlignFrame adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.setupButton_actionPerformed(e);
  }
}
