/*
 * Checks the K2Counts converter from its command line and from its AsciiFrame window, writing EVT
 * input with TestEvt into a temporary folder and reading back the text files it makes. setUp
 * points user.home at that folder and resets the static units and mean settings of K2Counts and
 * AsciiFrame, because statics outlive a test and the window tests change them. tearDown restores
 * user.home.
 */
package kmi.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class K2CountsTest {
  /**
   * The first channel's mean is (0 + 4194304 - 1048576) / 3 = 1048576, so with the mean removed
   * its counts become -1048576, 3145728 and -2097152.
   */
  static final int[][] COUNTS = { { 0, 4194304, -1048576 }, { 1, 2, 3 } };

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  String _home;

  @After
  public void tearDown() {
    System.setProperty("user.home", _home);
  }

  @Before
  public void setUp() {
    // The US locale makes volt values print with a decimal point, as windowOpen expects.
    Locale.setDefault(Locale.US);
    _home = System.getProperty("user.home");
    System.setProperty("user.home", tmp.getRoot().getPath());
    K2Counts.units = K2Counts.COUNTS;
    K2Counts.doMean = false;
    K2Counts.commandline = false;
    AsciiFrame.units = AsciiFrame.COUNTS;
    AsciiFrame.doMean = false;
  }

  static List<String> lines(File dir, String name) throws Exception {
    return Files.readAllLines(new File(dir, name).toPath());
  }

  /**
   * K2Counts with no arguments opens the window; the showing AsciiFrame is then picked from all
   * frames, and null is returned if none is showing.
   */
  static AsciiFrame showFrame() {
    new K2Counts(new String[0]);
    AsciiFrame frame = null;
    for (Frame f : Frame.getFrames())
      if (f instanceof AsciiFrame && f.isShowing())
        frame = (AsciiFrame)f;
    return frame;
  }

  // K2Counts file.evt: one file of decimal counts per used channel
  @Test
  public void commandLine() throws Exception {
    File evt = TestEvt.write(tmp.newFile("run1.evt"), 1, 100, 1700000000000L, COUNTS);
    new K2Counts(new String[] { evt.getPath() });
    // Each output name keeps the input's base name and adds c and a two-digit channel number.
    assertEquals(Arrays.asList("0", "4194304", "-1048576"), lines(tmp.getRoot(), "run1.c01"));
    assertEquals(Arrays.asList("1", "2", "3"), lines(tmp.getRoot(), "run1.c02"));
  }

  // -H -M: 24-bit hex counts, negative ones included, after the mean is removed;
  // each is the hex of the same count as the counts file
  @Test
  public void hexWithoutMean() throws Exception {
    int[][] large = { { -39889, 437456, 26845, -1500001 } };
    File evt = TestEvt.write(tmp.newFile("run3.evt"), 1, 100, 1700000000000L, large);
    new K2Counts(new String[] { evt.getPath(), "-H" });
    // Without -M the counts are written unchanged, and negatives as 24-bit two's complement:
    // -39889 gives 16777216 - 39889 = 16737327, which is FF642F.
    assertEquals(Arrays.asList("FF642F", "06ACD0", "0068DD", "E91C9F"), lines(tmp.getRoot(), "run3.h01"));
    evt = TestEvt.write(tmp.newFile("run2.evt"), 1, 100, 1700000000000L, COUNTS);
    new K2Counts(new String[] { evt.getPath(), "-H", "-M" });
    // -M adds m to the name: -1048576, 3145728 and -2097152 give F00000, 300000 and E00000.
    assertEquals(Arrays.asList("F00000", "300000", "E00000"), lines(tmp.getRoot(), "run2m.h01"));
  }

  // The window: Mean toggle and Units choice, then Open converts the chosen file
  @Test
  public void windowOpen() throws Exception {
    final File evt = TestEvt.write(tmp.newFile("win.evt"), 1, 100, 1700000000000L, COUNTS);
    final AsciiFrame fr = showFrame();
    try {
      ModalAnswers.start(evt);
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          fr.meanButton.doClick();
          fr.unitsSelect.getComboBox().setSelectedIndex(AsciiFrame.VOLTS);
          fr.openButton.doClick();
        }
      });
      // Mean and volts put m and v in the name; -1048576 counts come out as -0.3125 V, so 3145728
      // gives 0.9375 and -2097152 gives -0.625.
      assertEquals(Arrays.asList("-0.312500000", "0.937500000", "-0.625000000"), lines(tmp.getRoot(), "winm.v01"));
    }
    finally {
      fr.dispose();
    }
  }

  // The window's Dir: a folder tree converted into the chosen output folder
  @Test
  public void windowDir() throws Exception {
    File in = tmp.newFolder("in");
    File sub = new File(in, "sub");
    sub.mkdir();
    File out = tmp.newFolder("out");
    TestEvt.write(new File(in, "a.evt"), 1, 100, 1700000000000L, COUNTS);
    TestEvt.write(new File(sub, "B.EVT"), 2, 100, 1700000000000L, COUNTS);
    final AsciiFrame fr = showFrame();
    try {
      ModalAnswers.start(in, out);
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          fr.dirButton.doClick();
        }
      });
      // The conversion finishes after the click returns, so the status bar is polled every 50 ms,
      // 200 times at most, for about 10 s.
      for (int i = 0; i < 200 && !fr.statusBar.getText().equals("Conversion completed"); i++)
        Thread.sleep(50);
      assertEquals(Arrays.asList("1", "2", "3"), lines(out, "a.c02"));
      assertEquals(Arrays.asList("0", "4194304", "-1048576"), lines(new File(out, "sub"), "B.c01"));
      // Output goes only to the chosen folder, keeping the sub folder, and nothing is written
      // beside the inputs.
      assertFalse(new File(in, "a.c02").exists());
    }
    finally {
      fr.dispose();
    }
  }
}
