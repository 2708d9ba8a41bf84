/*
 * Drives the KCombine window. Setup saves the association window to KCombineConfig.ini under the
 * redirected user.home. Run combines the EVT files of a chosen folder into one EVT file per
 * channel number in the output folder. setUp resets a static flag, opens the program and finds its
 * showing frame. run answers Run's dialogs, presses Run on the event thread and waits for the work
 * to end.
 */
package kmi.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.function.Consumer;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import kmi.altus.GenericEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KCombineTest {
  static final long T = 1700000000000L;   // 2023-11-14 22:13:20 UTC

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  String _home;
  KCombineFrame _frame;

  @Before
  public void setUp() {
    _home = System.getProperty("user.home");
    System.setProperty("user.home", tmp.getRoot().getPath());
    // This field is static, so it is set again before each test and one test's value does not
    // carry into the next.
    KCombineSetupDlg._updateNeeded = true;
    new KCombine();
    for (Frame f : Frame.getFrames())
      if (f instanceof KCombineFrame && f.isShowing())
        _frame = (KCombineFrame)f;
  }

  @After
  public void tearDown() {
    System.setProperty("user.home", _home);
    _frame.dispose();
  }

  /** Three channels of counts file*100000 + ch*10000 + scan. */
  static int[][] counts(int file, int scans) {
    int[][] c = new int[3][scans];
    for (int ch = 0; ch < 3; ch++)
      for (int i = 0; i < scans; i++)
        c[ch][i] = file * 100000 + ch * 10000 + i;
    return c;
  }

  void run(File in, File out) throws Exception {
    // Queues the answers for the dialogs Run shows: in, out, then yes twice.
    ModalAnswers.start(in, out, "yes", "yes");
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        _frame.runButton.doClick();
      }
    });
    // Run returns before the work ends, so this waits at most 40 × 250 ms = 10 s while processing
    // is on or _log is still set.
    for (int i = 0; i < 40 && (_frame._processing || _frame._log != null); i++)
      Thread.sleep(250);
    assertFalse(_frame._processing);
  }

  // Setup, from the toolbar: the association window is saved to KCombineConfig.ini
  @Test
  public void setup() throws Exception {
    assertTrue(Arrays.asList(_frame.toolBar.getComponents()).contains(_frame.setupButton));
    ModalAnswers.start(new Consumer<JDialog>() {
      public void accept(JDialog d) {
        ((KCombineSetupDlg)d).associationWindow.setText("4");
        ((KCombineSetupDlg)d).okButton.doClick();
      }
    });
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        _frame.setupButton.doClick();
      }
    });
    File ini = new File(tmp.getRoot(), "KCombineConfig.ini");
    assertTrue(new String(Files.readAllBytes(ini.toPath())).contains("AssociationWindow=4"));
  }

  // Run: three overlapping files are trimmed to the common time and written as one file per
  // channel number, with one channel per input file and the samples unchanged
  @Test
  public void run() throws Exception {
    File in = tmp.newFolder("in");
    File out = tmp.newFolder("out");
    TestEvt.write(new File(in, "A.evt"), 11, 100, T, counts(0, 2000));
    TestEvt.write(new File(in, "B.evt"), 12, 100, T + 1000, counts(1, 2000));
    // A covers T to T+20 s, B covers T+1 s to T+21 s, and C's 1900 scans cover T+2 s to T+21 s.
    // The common time is T+2 s to T+20 s: 1800 scans, named 20231114221322.
    TestEvt.write(new File(in, "C.evt"), 13, 100, T + 2000, counts(2, 1900));
    run(in, out);
    assertTrue(new File(out, "results.txt").exists());
    for (int i = 0; i < 3; i++) {
      GenericEvent evt = GenericEventTest.read(new File(out, "20231114221322.CH" + (i + 1) + ".evt"));
      assertEquals(T + 2000, evt.getStartTime());
      assertEquals(3, evt.getUsedChannels());
      assertEquals(1800, evt.getScanCount());
      assertEquals("CH" + (i + 1), evt.getStationID());
      // Channel 1 of each output comes from B, the second input, so it carries 12, the number B
      // was written with.
      assertEquals("12", evt.getChannelID(1));
      int[] first = new int[3];
      for (int file = 0; file < 3; file++)
        first[file] = GenericEventTest.counts(evt, file, 0);
      // The first common scan is A's scan 200, B's scan 100 and C's scan 0, so channel i gives 200
      // + i*10000 from A; C's last kept scan is 1799.
      assertArrayEquals(new int[] { 200 + i * 10000, 100100 + i * 10000, 200000 + i * 10000 }, first);
      assertEquals(200000 + i * 10000 + 1799, GenericEventTest.counts(evt, 2, 1799));
    }
  }

  // A sample-rate mismatch, an overlap under 10 s and a folder with no EVT files are reported in
  // the window
  @Test
  public void refused() throws Exception {
    File in = tmp.newFolder("in");
    File out = tmp.newFolder("out");
    TestEvt.write(new File(in, "A.evt"), 11, 100, T, counts(0, 2000));
    TestEvt.write(new File(in, "B.evt"), 12, 200, T, counts(1, 4000));
    run(in, out);
    assertTrue(_frame.textArea.getText().contains("Sample rates do not match"));

    File in2 = tmp.newFolder("in2");
    TestEvt.write(new File(in2, "A.evt"), 11, 100, T, counts(0, 2000));
    // A ends at T+20 s and B starts at T+11 s, leaving only 9 s in common.
    TestEvt.write(new File(in2, "B.evt"), 12, 100, T + 11000, counts(1, 2000));
    run(in2, out);
    assertTrue(_frame.textArea.getText().contains("Files do not overlap by at least 10 seconds"));
    // Neither refused run writes an EVT file, so out holds only results.txt.
    assertEquals(1, out.list().length);   // results.txt only

    run(tmp.newFolder("empty"), out);
    assertTrue(_frame.textArea.getText().contains("No readable EVT files found"));
  }

  // A file whose header does not load is reported and left out; Run pressed again while a run is
  // pending neither asks for nor creates other directories
  @Test
  public void badHeaderAndSecondRun() throws Exception {
    File in = tmp.newFolder("in");
    File out = tmp.newFolder("out");
    File out2 = new File(tmp.getRoot(), "out2");
    TestEvt.write(new File(in, "A.evt"), 11, 100, T, counts(0, 2000));
    TestEvt.write(new File(in, "B.evt"), 12, 100, T + 1000, counts(1, 2000));
    // 2000 zero bytes make a C.evt whose header cannot be read.
    Files.write(new File(in, "C.evt").toPath(), new byte[2000]);
    KAlignTest.runTwice(_frame.runButton, in, out, out2, () -> _frame._processing || _frame._log != null);
    assertFalse(_frame._processing);
    assertFalse(out2.exists());
    assertTrue(_frame.textArea.getText().contains("C.evt: Unable to read"));
    // The output starts at T+1 s, B's start, and holds two channels, A's and B's, with C left out.
    assertEquals(2, GenericEventTest.read(new File(out, "20231114221321.CH1.evt")).getUsedChannels());
  }
}
