package kmi.guiutil;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.io.IOException;

import kmi.tools.ConfigFile;

/**
 * Keeps a frame's place and size between runs, in a key=value file (X, Y, W and H) that the
 * caller names. Without a saved file the frame gets the default size, centered on the screen.
 */
public class WinMetricsMgr {
  private Frame _frame;
  private ConfigFile _file;
  private int _x;
  private int _y;
  private int _w;
  private int _h;

  /**
   * Reads the saved place and size.
   * @param frame the frame to place
   * @param deflt its size when none was saved
   * @param fileName the file that keeps them
   */
  public WinMetricsMgr(Frame frame, Dimension deflt, String fileName) {
    _frame = frame;
    _file = new ConfigFile(fileName);
    try {
      _file.read();
    }
    catch (IOException e) {
      // nothing saved yet: defaults below
    }
    _w = _file.getInt("W", deflt.width);
    _h = _file.getInt("H", deflt.height);
    _x = _file.getInt("X", (GUI.SCREEN_SIZE.width - _w) / 2);
    _y = _file.getInt("Y", (GUI.SCREEN_SIZE.height - _h) / 2);
  }

  /** Give the frame the saved place and size. */
  public void setXYWH() {
    _frame.setBounds(_x, _y, _w, _h);
  }

  /** Give the frame the saved place only. */
  public void setXY() {
    _frame.setLocation(_x, _y);
  }

  /** The saved width. */
  public int getW() {
    return _w;
  }

  /** Save the frame's present place and size to the file. */
  public void saveXYWH() {
    Rectangle r = _frame.getBounds();
    _x = r.x;
    _y = r.y;
    _w = r.width;
    _h = r.height;
    _file.setDeferredWrite(true);
    _file.setValue("X", "" + _x);
    _file.setValue("Y", "" + _y);
    _file.setValue("W", "" + _w);
    _file.setValue("H", "" + _h);
    try {
      _file.write();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }
}
