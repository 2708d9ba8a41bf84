/*
 * Forwards every action event it receives to openButton_actionPerformed on the AsciiFrame given at
 * construction, so that frame handles the click.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AsciiFrame_openButton_actionAdapter implements
		ActionListener {
	AsciiFrame adaptee;

	AsciiFrame_openButton_actionAdapter(AsciiFrame adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.openButton_actionPerformed(e);
	}
}
