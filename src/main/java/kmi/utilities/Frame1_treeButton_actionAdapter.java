/*
 * Swing listener that hands each action event, unchanged, to treeButton_actionPerformed on the
 * Frame1 it was built with.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Frame1_treeButton_actionAdapter implements ActionListener{
  Frame1 adaptee;

  Frame1_treeButton_actionAdapter(Frame1 adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.treeButton_actionPerformed(e);
  }
}
