package kmi.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import kmi.altus.GenericEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KAlignTest {
  static final long T = 1700000000000L;   // 2023-11-14 22:13:20 UTC
  // KAlign keeps its settings in the working folder
  static final File INI = new File("KAlignConfig.ini");

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  String _home;
  boolean _hadIni;
  KAlignFrame _frame;

  @Before
  public void setUp() {
    _home = System.getProperty("user.home");
    System.setProperty("user.home", tmp.getRoot().getPath());
    _hadIni = INI.exists();
    _frame = new KAlignFrame();
    _frame.setVisible(true);
  }

  @After
  public void tearDown() {
    System.setProperty("user.home", _home);
    _frame.dispose();
    if (!_hadIni)
      INI.delete();
  }

  static int[] ramp(int n) {
    int[] r = new int[n];
    for (int i = 0; i < n; i++)
      r[i] = i;
    return r;
  }

  // Setup: the association window is saved to KAlignConfig.ini
  @Test
  public void setup() throws Exception {
    ModalAnswers.start(new Consumer<JDialog>() {
      public void accept(JDialog d) {
        ((KAlignSetupDlg)d).associationWindow.setText("3");
        ((KAlignSetupDlg)d).okButton.doClick();
      }
    });
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        _frame.setupButton.doClick();
      }
    });
    assertTrue(new String(Files.readAllBytes(INI.toPath())).contains("AssociationWindow=3"));
    assertEquals(3, KAlignSetupDlg.associationWindow());
  }

  // Run: files of several units within the association window are aligned to the latest start
  // under <out>/YYYYMMDDhhmmss/, with results.txt; the erased output folder is emptied first
  @Test
  public void run() throws Exception {
    KAlignSetupDlg._associationWindow = 1;
    KAlignSetupDlg.writeParams();
    File in = tmp.newFolder("in");
    File out = tmp.newFolder("out");
    new File(out, "Old.txt").createNewFile();
    TestEvt.write(new File(in, "Unit1.EVT"), 101, 100, T, new int[][] { ramp(1000) });
    TestEvt.write(new File(in, "unit2.evt"), 102, 100, T + 500, new int[][] { ramp(1000) });
    TestEvt.write(new File(in, "unit3.evt"), 103, 100, T + 60000, new int[][] { ramp(1000) });
    ModalAnswers.start(in, out, "yes", "yes");
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        _frame.runButton.doClick();
      }
    });
    for (int i = 0; i < 40 && (_frame._processing || _frame._log != null); i++)
      Thread.sleep(250);
    assertFalse(_frame._processing);

    assertFalse(new File(out, "Old.txt").exists());
    assertTrue(new File(out, "results.txt").exists());
    File group = new File(out, "20231114221320");
    GenericEvent trimmed = GenericEventTest.read(new File(group, "00101_Unit1.EVT"));
    assertEquals(T + 500, trimmed.getStartTime());
    assertEquals(950, trimmed.getScanCount());
    assertEquals(50, GenericEventTest.counts(trimmed, 0, 0));
    assertEquals(T + 500, GenericEventTest.read(new File(group, "00102_unit2.evt")).getStartTime());
    assertEquals(2, group.list().length);
    assertTrue(new File(out, "20231114221420" + File.separator + "00103_unit3.evt").exists());
  }

  // A file whose header does not load is reported and left out, not grouped at time zero; Run
  // pressed again while a run is pending neither asks for nor creates other directories
  @Test
  public void badHeaderAndSecondRun() throws Exception {
    File in = tmp.newFolder("in");
    File out = tmp.newFolder("out");
    File out2 = new File(tmp.getRoot(), "out2");
    TestEvt.write(new File(in, "unit1.evt"), 101, 100, T, new int[][] { ramp(1000) });
    Files.write(new File(in, "junk.evt").toPath(), new byte[2000]);
    runTwice(_frame.runButton, in, out, out2, () -> _frame._processing || _frame._log != null);
    assertFalse(_frame._processing);
    assertFalse(out2.exists());
    assertTrue(_frame.textArea.getText().contains("junk.evt: Unable to read"));
    assertFalse(new File(out, "19700101000000").exists());
    assertEquals(2, out.list().length);   // 20231114221320 and results.txt
  }

  // Presses Run twice, answering the first run's choosers with in and out and the second's with in
  // and out2, and waits while busy holds
  static void runTwice(final JButton run, File in, File out, File out2, BooleanSupplier busy) throws Exception {
    ModalAnswers answers = ModalAnswers.start(in, out, JOptionPane.NO_OPTION, in, out2, JOptionPane.NO_OPTION);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        run.doClick();
        // pressed without doClick's pause, so the first run is still pending or running
        run.doClick(0);
      }
    });
    for (int i = 0; i < 40 && busy.getAsBoolean(); i++)
      Thread.sleep(250);
    answers.interrupt();
  }
}
