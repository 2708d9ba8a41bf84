/*
 * Starts the combiner GUI and sizes its main window. The constructor builds the frame and clamps
 * its size to three quarters of the screen in each direction. A WinMetricsMgr then places the
 * frame and saves its bounds to a file in the user's home directory, and exitApp saves them again
 * before the JVM ends.
 */
package kmi.utilities;

import java.awt.Dimension;
import java.io.File;

import javax.swing.UIManager;

import kmi.guiutil.GUI;
import kmi.guiutil.WinMetricsMgr;

/**
 * Main class for the KCombine application.
 */
public class KCombine
{
	boolean packFrame = false;
	/**
	 * For a 1920x1080 screen this is 3*(1080/4) = 810, and the width limit is 3*(1920/4) = 1440;
	 * the integer division happens before the multiply.
	 */
	private final int _maxHeight = 3*(GUI.SCREEN_SIZE.height/4);
	private final int _maxWidth = 3*(GUI.SCREEN_SIZE.width/4);
	/**
	 * Static so that exitApp, which the frame calls, can reach the instance made by the
	 * constructor; it stays null until then.
	 */
	private static WinMetricsMgr wmm = null;

	public KCombine() {
		KCombineFrame frame = new KCombineFrame();
	    //Validate frames that have preset sizes
	    //Pack frames that have useful preferred size info, e.g. from their layout
	    int newY = 0;
	    // packFrame is never set true here, so the frame keeps the 450x300 size it set itself.
	    if (packFrame) {
	      frame.pack();
	    }
	    else {
	      frame.validate();
	    }
	    int newX = 0;
	    int tempX = frame.getWidth();
	    int tempY = frame.getHeight();
	    if (tempX > _maxWidth) {
	    	newX = _maxWidth;
	    }
	    else {
	    	newX = tempX;
	    }
	    if (tempY > _maxHeight) {
	    	newY = _maxHeight;
	    }
	    else {
	    	newY = tempY;
	    }
	    // Extra 40 pixels of width go into the default size given to the manager, so a 450x300
	    // frame asks for 490x300.
	    wmm = new WinMetricsMgr(frame, new Dimension(newX+40, newY), System.getProperty("user.home")+File.separatorChar+"KCombineWinMetrics.cfg");
	    wmm.setXYWH();
	    if (tempY > _maxHeight) {
	    	wmm.setXYWH();
	    }
	    else {
	    	// If the frame fits within the height limit, its height is forced back to newY while
	    	// keeping the width the manager chose.
	    	frame.setSize(wmm.getW(), newY);
	    	wmm.setXY();
	    }
		frame.setVisible(true);
		// Saved right after showing, so the metrics file exists even if the app is killed later.
		wmm.saveXYWH();
	}
	
	public static void exitApp() {
		if (wmm != null) wmm.saveXYWH();
		System.exit(0);
	}
	public static void main(String[] args) {
		try {
			// If the system look and feel fails, the error is printed and Swing's default is kept.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		new KCombine();
	}
}
