/*
 * Passes one action event to two SensorAnalystFrame handlers in turn, with the same event object
 * going to each.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Loads the TF reference file and then displays it.
 */
class SensorAnalystFrame_loadTFReference_actionAdapter implements ActionListener {

    SensorAnalystFrame adaptee;

    SensorAnalystFrame_loadTFReference_actionAdapter(SensorAnalystFrame adaptee) {

        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {

        // The view handler is called unconditionally, after the load handler returns.
        adaptee.loadTFReference_actionPerformed(e);
        adaptee.viewTFReference_actionPerformed(e);
    }
}
