/*
 * Forwards every action event it receives to units_actionPerformed on the AsciiFrame given at
 * construction, so that frame handles it.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AsciiFrame_units_actionAdapter implements
		ActionListener 
{
	AsciiFrame adaptee;

	AsciiFrame_units_actionAdapter (AsciiFrame adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed (ActionEvent e) {
		adaptee.units_actionPerformed(e);
	}
}
