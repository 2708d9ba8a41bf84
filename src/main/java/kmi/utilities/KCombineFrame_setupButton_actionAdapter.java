/*
 * Forwards Setup button clicks to the frame's setupButton_actionPerformed, which opens the modal
 * setup dialog.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class KCombineFrame_setupButton_actionAdapter implements ActionListener
{
	  KCombineFrame adaptee;

	  KCombineFrame_setupButton_actionAdapter(KCombineFrame adaptee) {
	    this.adaptee = adaptee;
	  }
	  public void actionPerformed(ActionEvent e) {
		adaptee.setupButton_actionPerformed(e);
	  }
}
