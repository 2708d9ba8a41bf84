/*
 * Forwards an action event to SensorAnalystFrame.about_actionPerformed on the frame passed in at
 * construction.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SensorAnalystFrame_about_actionAdapter implements ActionListener {

    SensorAnalystFrame adaptee;

    SensorAnalystFrame_about_actionAdapter(SensorAnalystFrame adaptee) {

       this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {

       adaptee.about_actionPerformed(e);
    }
}
