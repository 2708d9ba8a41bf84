/*
 * Runs the frame's file-open handler, at most twice, until a static check flag is set, and then
 * can chain a transfer-function compute and view.
 */
package kmi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SensorAnalystFrame_fileOpen_actionAdapter implements ActionListener {

    SensorAnalystFrame adaptee;

    SensorAnalystFrame_fileOpen_actionAdapter(SensorAnalystFrame adaptee) {

        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {

      // Offer the open once more if neither check passed on the first try
      int j = 0;
      // The static flags of SensorAnalystFrame are read after each open: with j at 1 and both
      // flags false, the open runs again; at j 2 the loop ends whatever the flags are.
      do {

          adaptee.fileOpen_actionPerformed(e);
          j++;
      } while(!SensorAnalystFrame.sensorSRTCheck &&
              !SensorAnalystFrame.sensorFTCheck &&
              j < 2);

      // The compute and view handlers run only when the SRT check and the EpiSensorYes flag are
      // both set; the FT check plays no part here.
      if(SensorAnalystFrame.sensorSRTCheck &&
         SensorAnalystFrame.EpiSensorYes) {

          adaptee.TFCompute_actionPerformed(e);
          adaptee.viewTF_actionPerformed(e);
      }
    }
}
