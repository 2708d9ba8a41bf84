package kmi.utilities;

import java.awt.Frame;
import java.io.FileOutputStream;
import java.nio.channels.FileLock;

import javax.swing.UIManager;

public class SensorAnalyst 
{
  boolean packFrame = false;
  private static FileOutputStream _lockFile;
  private static FileLock _lock;

  /**
   * The frame is maximized before it is shown, and the debug level is passed after it is visible.
   */
  public SensorAnalyst(String debugLevel) 
  {
    SensorAnalystFrame frame = new SensorAnalystFrame();
    // Validate frames that have preset sizes
    // Pack frames that have useful preferred size info, e.g. from their layout
    if (packFrame) 
      frame.pack();
    else 
      frame.validate();

    frame.setExtendedState(Frame.MAXIMIZED_BOTH);
   frame.setVisible(true);
   frame.setDebugLevel(debugLevel);
  }

  public static void exitApp() 
  {
    System.exit(0);
  }                                                               
    
  //Main method
  public static void main(String[] args) 
  {
    // Set before any frame exists. On failure the default look and feel is used.
    try 
    {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch(Exception e) 
    {
      e.printStackTrace();
    }
    // Check for argument
    if (args.length == 1)
      new SensorAnalyst(args[0]);
    else 
      new SensorAnalyst("-0");
  }
}
