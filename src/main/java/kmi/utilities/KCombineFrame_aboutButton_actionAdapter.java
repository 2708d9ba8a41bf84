/*
 * Forwards Help button clicks to the frame's aboutButton_actionPerformed, which shows the
 * information dialog.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class KCombineFrame_aboutButton_actionAdapter implements ActionListener {
  KCombineFrame adaptee;

  KCombineFrame_aboutButton_actionAdapter(KCombineFrame adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.aboutButton_actionPerformed(e);
  }
}
