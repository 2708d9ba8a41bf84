/*
 * Forwards each action event from the frame's Help button to
 * KAlignFrame.aboutButton_actionPerformed.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class KAlignFrame_aboutButton_actionAdapter implements ActionListener {
  KAlignFrame adaptee;

  KAlignFrame_aboutButton_actionAdapter(KAlignFrame adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.aboutButton_actionPerformed(e);
  }
}
