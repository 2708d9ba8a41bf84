/*
 * Forwards an action event to the fileExit_actionPerformed handler of the SensorAnalystFrame given
 * at construction.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SensorAnalystFrame_fileExit_actionAdapter implements ActionListener{

    SensorAnalystFrame adaptee;

    SensorAnalystFrame_fileExit_actionAdapter(SensorAnalystFrame adaptee){

        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e){

        adaptee.fileExit_actionPerformed(e);
    }
}
