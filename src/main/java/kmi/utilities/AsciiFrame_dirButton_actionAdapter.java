/*
 * Forwards every action event it receives to dirButton_actionPerformed on the AsciiFrame given at
 * construction, so that frame handles the click.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AsciiFrame_dirButton_actionAdapter implements
		ActionListener {
	AsciiFrame adaptee;

	AsciiFrame_dirButton_actionAdapter(AsciiFrame adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.dirButton_actionPerformed(e);
	}
}
