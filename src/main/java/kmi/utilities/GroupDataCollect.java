package kmi.utilities;

import java.awt.Frame;

import javax.swing.UIManager;

public class GroupDataCollect
{
  boolean packFrame = false;
  
  public GroupDataCollect()
  {
    GroupDataCollectFrame frame = new GroupDataCollectFrame();
    //Validate frames that have preset sizes
    //Pack frames that have useful preferred size info, e.g. from their layout
    if (packFrame)
    {
      frame.pack();
    }
    else
    {
      frame.validate();
    }
    frame.setExtendedState(Frame.MAXIMIZED_BOTH);
    frame.setVisible(true);
  }
  
  //Main method
  public static void main(String[] args) {
        try
        {
          UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
    
        new GroupDataCollect();
      }
    
}
