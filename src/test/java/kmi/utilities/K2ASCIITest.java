/*
 * Runs the K2ASCII converter from command-line arguments and from its window on small EVT files
 * written by TestEvt, and checks what it writes beside the input: a text file of volts per used
 * channel, the .shd summary and, with the header option, the .hdr. setUp fixes the US locale so
 * numbers print with a decimal point and points user.home at the temporary folder; tearDown
 * restores user.home.
 */
package kmi.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

public class K2ASCIITest {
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
    Locale.setDefault(Locale.US);
    _home = System.getProperty("user.home");
    System.setProperty("user.home", tmp.getRoot().getPath());
  }

  static String text(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()));
  }

  // K2ASCII file.evt -H: a file of volts per used channel, the .shd and the .hdr
  @Test
  public void commandLine() throws Exception {
    File evt = TestEvt.write(tmp.newFile("run1.evt"), 77, 100, 1700000000000L, COUNTS);
    new K2ASCII(new String[] { evt.getPath(), "-H" });
    List<String> ch1 = Files.readAllLines(new File(tmp.getRoot(), "run1.001").toPath());
    // Volts are count / 8388608 * 2.5, printed to nine decimals: 4194304 gives 1.25 and -1048576
    // gives -0.3125.
    assertEquals(Arrays.asList("0.000000000", "1.250000000", "-0.312500000"), ch1);
    assertEquals(3, Files.readAllLines(new File(tmp.getRoot(), "run1.002").toPath()).size());
    String shd = text(new File(tmp.getRoot(), "run1.shd"));
    assertTrue(shd, shd.contains("run1.001") && shd.contains("run1.002") && shd.contains("Header File written"));
    assertTrue(text(new File(tmp.getRoot(), "run1.hdr")).contains("Serial Number = 77"));
  }

  // K2ASCII with no argument: the window's Header toggle and Open convert the chosen file
  @Test
  public void window() throws Exception {
    File evt = TestEvt.write(tmp.newFile("win.evt"), 5, 100, 1700000000000L, COUNTS);
    new K2ASCII(new String[0]);
    AsciiFrameBB frame = null;
    // The constructor hands back no reference to its window, so the showing AsciiFrameBB is looked
    // up among the open frames.
    for (Frame f : Frame.getFrames())
      if (f instanceof AsciiFrameBB && f.isShowing())
        frame = (AsciiFrameBB)f;
    final AsciiFrameBB fr = frame;
    try {
      ModalAnswers.start(evt);
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          // Header is toggled before Open so the .hdr is written; both clicks run on the event
          // thread in a single call.
          fr.headerButton.doClick();
          fr.openButton.doClick();
        }
      });
      assertEquals("Conversion completed", fr.statusBar.getText());
      assertEquals(3, Files.readAllLines(new File(tmp.getRoot(), "win.002").toPath()).size());
      assertTrue(text(new File(tmp.getRoot(), "win.hdr")).contains("Serial Number = 5"));
    }
    finally {
      fr.dispose();
    }
  }

  // a .shd file that cannot be created ends the conversion as failed, on the command line and in the window
  @Test
  public void shdFileThatCannotBeCreated() throws Exception {
    File evt = TestEvt.write(tmp.newFile("bad.evt"), 5, 100, 1700000000000L, COUNTS);
    // A folder now holds the name bad.shd, so the .shd file cannot be created there.
    tmp.newFolder("bad.shd");
    // The field is static, so a value left by an earlier test in the same JVM would carry over; it
    // is cleared first.
    K2ASCII.shdFile = null;    // as at the start of a run
    new K2ASCII(new String[] { evt.getPath() });
    // The failed .shd ends the conversion before any channel file is written.
    assertFalse(new File(tmp.getRoot(), "bad.001").exists());

    final AsciiFrameBB fr = new AsciiFrameBB();
    try {
      ModalAnswers.start(evt);
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          fr.openButton.doClick();
        }
      });
      assertEquals("Conversion failed", fr.statusBar.getText());
    }
    finally {
      fr.dispose();
    }
  }
}
