package kmi.utilities;

import javax.swing.UIManager;

public class SlateTest
{
	/**
	 * False, so the frame keeps its preset size and is only validated.
	 */
	boolean packFrame = false;

	//Construct the application
	public SlateTest() {
		SlateTestFrame frame = new SlateTestFrame();
		//Validate frames that have preset sizes
		//Pack frames that have useful preferred size info, e.g. from their layout
		if (packFrame) {
			frame.pack();
		}
		else {
			frame.validate();
		}
		// Maximizing after layout makes the frame fill the screen whichever path ran.
		frame.setExtendedState(frame.MAXIMIZED_BOTH);
		frame.setVisible(true);
	}
	
	//Main method
	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		new SlateTest();
	}
}
