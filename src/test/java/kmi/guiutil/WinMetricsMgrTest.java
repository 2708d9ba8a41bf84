/*
 * Checks that WinMetricsMgr gives a new frame the default size when its file doesn't exist yet. It
 * also checks that saveXYWH stores the frame's bounds in the named file and that a second manager
 * on the same file restores them. setXY restores only the position.
 */
package kmi.guiutil;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A frame's place and size are kept through the named file for the next run. */
public class WinMetricsMgrTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void savedBoundsComeBackInTheNextRun() throws Exception {
    String file = new File(tmp.getRoot(), "KCombineWinMetrics.cfg").getPath();
    Frame first = new Frame();
    WinMetricsMgr wmm = new WinMetricsMgr(first, new Dimension(400, 300), file);
    wmm.setXYWH();
    assertEquals(new Dimension(400, 300), first.getSize());
    // These bounds are set after setXYWH, and they are what saveXYWH must write.
    first.setBounds(30, 40, 500, 350);
    wmm.saveXYWH();
    first.dispose();

    Frame second = new Frame();
    WinMetricsMgr wmm2 = new WinMetricsMgr(second, new Dimension(400, 300), file);
    wmm2.setXYWH();
    assertEquals(new Rectangle(30, 40, 500, 350), second.getBounds());
    assertEquals(500, wmm2.getW());
    second.setBounds(0, 0, 10, 10);
    // Only x and y come back; the 10 by 10 size set just before is kept.
    wmm2.setXY();
    assertEquals(new Rectangle(30, 40, 10, 10), second.getBounds());
    second.dispose();
  }
}
