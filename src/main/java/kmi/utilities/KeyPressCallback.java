/*
 * Moves the frame's current channel index by one step in response to two key codes and redraws
 * that channel, also redrawing the _TF view when SensorAnalystFrame.EpiSensorYes is set.
 */
package kmi.utilities;

import kmi.guiutil.KGraphicPanel;
import kmi.tools.StringCallback;

class KeyPressCallback implements StringCallback
{
	KGraphicPanel _panel = null;
	SensorAnalystFrame _frame = null;

	public KeyPressCallback(KGraphicPanel panel, SensorAnalystFrame frame)
	{
		_panel = panel;
		_frame = frame;
	}

	public void handle(String keyCode)
	{
		if (keyCode.equals("34"))
		{
			// The index stays within 0 to chanCount-1; at either end the key does nothing and
			// nothing is redrawn.
			if (_frame.channelIndex>0)
			{
				_frame.channelIndex--;
				_frame.displayCurrentChannel();
				if (SensorAnalystFrame.EpiSensorYes) {
					_frame.displayCurrentChannel_TF();
				}
			}
		}
		else if (keyCode.equals("33"))
		{
			if (_frame.channelIndex<_frame.chanCount-1)
			{
				_frame.channelIndex++;
				_frame.displayCurrentChannel();
				if (SensorAnalystFrame.EpiSensorYes) {
					_frame.displayCurrentChannel_TF();
				}
			}
		}
	}
}
