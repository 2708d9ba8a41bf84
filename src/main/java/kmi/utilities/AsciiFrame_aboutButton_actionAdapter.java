/*
 * Forwards every action event it receives to aboutButton_actionPerformed on the AsciiFrame given
 * at construction, so that frame handles the click.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AsciiFrame_aboutButton_actionAdapter implements
		ActionListener {
	AsciiFrame adaptee;

	AsciiFrame_aboutButton_actionAdapter(AsciiFrame adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.aboutButton_actionPerformed(e);
	}
}
