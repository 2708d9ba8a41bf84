package kmi.utilities;

import java.awt.Dimension;

import javax.swing.UIManager;

import kmi.guiutil.GUI;
import kmi.guiutil.WinMetricsMgr;

public class KAlign
{
  /**
   * While packFrame is false, the frame keeps the size it set for itself instead of its preferred
   * size.
   */
  boolean packFrame = false;
  
  // these variables keep the maximum application size at three quarters
  // of the screen size.
  private final int _maxHeight = (3 * (GUI.SCREEN_SIZE.height / 4));
  /**
   * Division happens first: a 1366-pixel width gives 3 * 341 = 1023.
   */
  private final int _maxWidth = (3 * (GUI.SCREEN_SIZE.width / 4));
  private static WinMetricsMgr wmm = null;
  
  /**
   *Constructor for the KAlign object
   */
  public KAlign()
  {
  	/**
  	 * Size the application to fit the contents of the frame, capped
  	 * at the maximum width and height.
  	 */
  	
    // initialize variables
    boolean bHeightCapped = false;
    int nW;
    int nH;

  	KAlignFrame _kCenter = new KAlignFrame();
  	
    if (packFrame)
      _kCenter.pack();
    else
      _kCenter.validate();

    // get the width & height of the app
    nW = _kCenter.getWidth();
    nH = _kCenter.getHeight();

    // check for maximums
    if (nW > _maxWidth)
      nW = _maxWidth;
    if (nH > _maxHeight)
    {
      bHeightCapped = true;
      nH = _maxHeight;
    }

    // create the new WinMetricsMgr with the current size of the frame
		wmm = new WinMetricsMgr(_kCenter, new Dimension(nW + 40, nH), "KAlignWinMetrics.cfg");
	  // read and set the user options
		wmm.setXYWH();    

    // override the height settings
    if (bHeightCapped)  // max user defined height reached
      wmm.setXYWH();    // override with the current height
    else
    {
      // When the height is not capped, the saved width is kept but the height follows the content.
      _kCenter.setSize(wmm.getW(), nH);
      wmm.setXY();        // only set the x & y
    }
		
    _kCenter.setVisible(true);
    wmm.saveXYWH();		// keep this guy updated
  }

	/**
	 * wmm is still null if this runs before the constructor reaches it, so nothing is saved.
	 */
	public static void exitApp()
  {
  	if (wmm != null)
  		wmm.saveXYWH();
  	
  	System.exit(0);
  }
  
  /**
   * Main routine invoked at application run.
   *
   */
  public static void main(String[] args)
  {
		try
		{
			// This must be set before any frame is built. On failure the default look and feel
			// stays.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
  	new KAlign();
  }
}
