/*
 * Forwards an action event to the saveTFReference_actionPerformed handler of the
 * SensorAnalystFrame given at construction.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SensorAnalystFrame_saveTFReference_actionAdapter implements ActionListener {

    SensorAnalystFrame adaptee;

    SensorAnalystFrame_saveTFReference_actionAdapter(SensorAnalystFrame adaptee) {

        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {

        adaptee.saveTFReference_actionPerformed(e);
    }
}
