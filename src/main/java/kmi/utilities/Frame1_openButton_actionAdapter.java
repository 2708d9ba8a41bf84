/*
 * Forwards each click on the open toolbar button to Frame1.openButton_actionPerformed, which
 * converts one chosen EVT file.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Frame1_openButton_actionAdapter implements ActionListener {
    Frame1 adaptee;

    Frame1_openButton_actionAdapter(Frame1 adaptee) {
        this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
        adaptee.openButton_actionPerformed(e);
    }
}
