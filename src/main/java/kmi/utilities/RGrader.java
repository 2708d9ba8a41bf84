/*
 * Opens the RGraderFrame window, after main has set Swing to the platform's own look and feel.
 */
package kmi.utilities;

import javax.swing.UIManager;

public class RGrader
{
  public RGrader()
  {
    RGraderFrame frame = new RGraderFrame();
    frame.validate();
    frame.setVisible(true);
  }

  //Main method
  public static void main(String[] args) {
        try
        {
          // This runs before any frame exists, so every component is created with this look; if it
          // fails, the default look is kept and the window still opens.
          UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }

        new RGrader();
      }

}
