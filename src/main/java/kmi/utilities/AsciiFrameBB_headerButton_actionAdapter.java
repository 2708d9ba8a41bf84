/*
 * Forwards every action event it receives to headerButton_actionPerformed on the AsciiFrameBB
 * given at construction, so that frame handles the click.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AsciiFrameBB_headerButton_actionAdapter implements
		ActionListener {
	AsciiFrameBB adaptee;

	AsciiFrameBB_headerButton_actionAdapter(AsciiFrameBB adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.headerButton_actionPerformed(e);
	}
}
