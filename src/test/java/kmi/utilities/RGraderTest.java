package kmi.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipFile;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import kmi.altus.GenericEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RGraderTest {
  static final long T = 1700000000000L;   // 2023-11-14 22:13:20 UTC
  // RGrader keeps its settings in the working folder
  static final File INI = new File("RGraderConfig.ini");
  // the drive-root folder where QGrader leaves its RDX files and RGrader collects them
  static final File RGRADER = new File(File.separator + "data" + File.separator + "events" + File.separator + "rgrader");

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  byte[] _ini;
  RGraderFrame _frame;

  @Before
  public void setUp() throws Exception {
    _ini = INI.exists() ? Files.readAllBytes(INI.toPath()) : null;
    _frame = new RGraderFrame();
    _frame.setVisible(true);
  }

  @After
  public void tearDown() throws Exception {
    _frame.dispose();
    if (_ini != null)
      Files.write(INI.toPath(), _ini);
    else
      INI.delete();
    RGraderSetupDlg._updateNeeded = true;
  }

  static void setPaths(String qgrader, String base, String station) {
    RGraderSetupDlg.readParams();
    RGraderSetupDlg._qgraderWindow = qgrader;
    RGraderSetupDlg._zipWindow = "/usr/bin/zip";
    RGraderSetupDlg._baseWindow = base;
    RGraderSetupDlg._stationWindow = station;
    RGraderSetupDlg.writeParams();
  }

  // an EVT file of channels C1, C2, ... with the given counts
  static void evt(File f, int serial, long start, int[][] counts) throws Exception {
    TestEvt.write(f, serial, 100, start, counts);
    GenericEvent evt = GenericEventTest.read(f);
    for (int ch = 0; ch < counts.length; ch++)
      evt.setChannelID("C" + (ch + 1), ch);
    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
    evt.writeData(out, true);
    out.close();
  }

  // a batch folder: a sequence of two noise tests; for each unit n, serial 41 + n, its logs, its
  // two EVT sets of two channels (C1 alternating 1000 and 3000 counts, C2 steady at 500, then the
  // other way round) and its recorder's data
  File batch(String name, int units) throws Exception {
    File batch = tmp.newFolder(name);
    Files.write(new File(batch, "rock.SEQ").toPath(), ("TEMP 25\nRHCOMMAND 1 NOISETEST 0 0 0 0 60\n"
        + "TEMP -10\nRHCOMMAND 1 NOISETEST 0 0 0 0 60\nRHCOMMAND 1 SETTEMP 0 0 0 0 60\n").getBytes());
    int[] alt = new int[1000], steady = new int[1000];
    for (int i = 0; i < 1000; i++) {
      alt[i] = i % 2 == 0 ? 1000 : 3000;
      steady[i] = 500;
    }
    for (int n = 1; n <= units; n++) {
      String unit = "unit_" + n + "_data" + File.separator;
      File events = new File(batch, unit + "events");
      File day = new File(events, "dig1" + File.separator + "Data" + File.separator + "2023_318");
      day.mkdirs();
      Files.write(new File(day, "00" + (41 + n) + ".C1.m").toPath(), new byte[512]);
      Files.write(new File(batch, unit + "unit_" + n + "_log.txt").toPath(), "log".getBytes());
      Files.write(new File(batch, unit + "unit_" + n + "_soh.txt").toPath(), "soh".getBytes());
      Files.write(new File(batch, "unit_" + n + "_chamber.txt").toPath(), "chamber".getBytes());
      evt(new File(events, (T / 1000) + ".00" + (41 + n) + ".ch1.1.evt"), 41 + n, T, new int[][] { alt, steady });
      evt(new File(events, (T / 1000 + 3600) + ".00" + (41 + n) + ".ch1.2.evt"), 41 + n, T + 3600000, new int[][] { steady, alt });
    }
    return batch;
  }

  static String[] rdx(String name) throws Exception {
    return new String(Files.readAllBytes(new File(RGRADER, name).toPath()), "ISO-8859-1").split("\n");
  }

  void useQGrader() {
    String cp = System.getProperty("java.class.path");
    setPaths("QGRADER_CP='" + cp + "' " + new File("stubs/bin/qgrader").getAbsolutePath(), "", "");
  }

  static void click(final javax.swing.AbstractButton b) throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        b.doClick();
      }
    });
  }

  // Setup: the four paths typed or browsed for are saved to RGraderConfig.ini; Browse ends the
  // base folder in a separator
  @Test
  public void setup() throws Exception {
    final File base = tmp.newFolder("base");
    new Thread() {
      public void run() {
        try {
          final RGraderSetupDlg d = (RGraderSetupDlg)ModalAnswers.showing(RGraderSetupDlg.class);
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              d.qgraderWindow.setText("/opt/stubs/bin/qgrader");
              d.zipWindow.setText("/usr/bin/zip");
              d.stationWindow.setText("/opt/station.ini");
              d.baseBrowse.doClick();
            }
          });
          final JFileChooser fc = ModalAnswers.find(ModalAnswers.showing(JFileChooser.class), JFileChooser.class);
          SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
              fc.setSelectedFile(base);
              fc.approveSelection();
            }
          });
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              d.okButton.doClick();
            }
          });
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    }.start();
    click(_frame.setupButton);
    String ini = new String(Files.readAllBytes(INI.toPath()));
    assertTrue(ini, ini.contains("QGraderLink=/opt/stubs/bin/qgrader"));
    assertTrue(ini, ini.contains("ZIPLink=/usr/bin/zip"));
    assertTrue(ini, ini.contains("BaseLink=" + base.getPath() + File.separator));
    assertTrue(ini, ini.contains("StationLink=/opt/station.ini"));
    assertEquals(base.getPath() + File.separator, RGraderSetupDlg.baseWindow());
  }

  // Process Batch: logs copied, each EVT channel graded by the QGrader stand-in in both stages,
  // the RDX files patched with their unit numbers into the rgrader folder and zipped into
  // rdxarchive.zip
  @Test
  public void process() throws Exception {
    useQGrader();
    File batch = batch("batch", 2);
    ModalAnswers answers = ModalAnswers.start(batch);
    click(_frame.procButton);
    answers.join(1000);

    String[] names = RGRADER.list();
    Arrays.sort(names);
    assertArrayEquals(new String[] { "0042.0.U1.RDX", "0042.0.U2.RDX", "0042.1.U1.RDX", "0042.1.U2.RDX",
        "0042.2.U1.RDX", "0042.2.U2.RDX", "0042.3.U1.RDX", "0042.3.U2.RDX",
        "0043.0.U1.RDX", "0043.0.U2.RDX", "0043.1.U1.RDX", "0043.1.U2.RDX",
        "0043.2.U1.RDX", "0043.2.U2.RDX", "0043.3.U1.RDX", "0043.3.U2.RDX", "unit_1_log.txt", "unit_2_log.txt" }, names);
    // pass 1 (time series, second set): channel 2 alternates; the unit byte is 2 - 1
    String[] lines = rdx("0043.1.U2.RDX");
    assertEquals("0043", lines[0]);
    assertEquals("Test 1: 100sps, -10C (Time Series)", lines[1]);
    assertEquals("Channel C2", lines[5]);
    assertEquals("\u0001", lines[6]);
    assertEquals("Mean 2000.000", lines[7]);
    assertEquals("RMS 1000.000", lines[8]);
    assertEquals("PeakToPeak 2000", lines[11]);
    // pass 2 (PSD, first set): channel 1 alternates, so its power is all at 50 Hz, 0.2 Hz a line
    lines = rdx("0042.2.U1.RDX");
    assertEquals("Test 2: 100sps, 25C (PSD)", lines[1]);
    assertEquals("\u0000", lines[6]);
    assertEquals(7 + 256, lines.length);
    assertTrue(lines[7 + 255].startsWith("50.0000 "));
    assertTrue(Double.parseDouble(lines[7 + 255].split(" ")[1]) > 100);
    assertTrue(Double.parseDouble(lines[7 + 200].split(" ")[1]) < 0);

    File zip = new File(batch, "rdxarchive.zip");
    for (int i = 0; i < 100 && !zip.exists(); i++)
      Thread.sleep(100);
    ZipFile z = new ZipFile(zip);
    assertEquals(18, z.size());
    assertTrue(z.getEntry("data/events/rgrader/0043.3.U2.RDX") != null);
    z.close();
  }

  // A batch of one unit may combine freezer box channels: each RDX file then names box BF0<n/4>
  // and position P0<1 + n%4> of its sensor n (0-based)
  @Test
  public void freezerBox() throws Exception {
    useQGrader();
    File batch = batch("box", 1);
    // "Combine single freezer box channels?": yes
    ModalAnswers.start(batch, JOptionPane.YES_OPTION);
    click(_frame.procButton);

    String[] lines = rdx("0042.3.U2.RDX");
    assertEquals("BF00", lines[0]);
    assertEquals("Channel P02", lines[5]);
    assertEquals("\u0001", lines[6]);
  }

  // Processing stops before anything is touched unless the batch has one sequence file and each
  // unit one EVT set for each noise test of it
  @Test
  public void processChecks() throws Exception {
    File batch = batch("checks", 1);
    RGRADER.mkdirs();
    File kept = new File(RGRADER, "kept.txt");
    kept.createNewFile();
    new File(batch, "unit_1_data" + File.separator + "events" + File.separator + (T / 1000 + 3600) + ".0042.ch1.2.evt").delete();
    ModalAnswers answers = ModalAnswers.start(batch, JOptionPane.OK_OPTION);
    click(_frame.procButton);
    answers.join(1000);
    Files.write(new File(batch, "copy.seq").toPath(), new byte[0]);
    ModalAnswers answers2 = ModalAnswers.start(batch, JOptionPane.OK_OPTION);
    click(_frame.procButton);
    answers2.join(1000);

    assertEquals("[There must be 2 sent of EVT files for each unit. unit_1_data has 1 sets.]", answers.messages.toString());
    assertEquals("[There must be 1 and only 1 sequence file. There are 2]", answers2.messages.toString());
    assertTrue(kept.delete());
  }

  // Archive Batch (Process menu): the batch goes under Batch Tests, the recorder's data under Units, station.ini
  // from the template and the unit's section into Programs/stations.ini
  @Test
  public void archive() throws Exception {
    File base = tmp.newFolder("base");
    File programs = new File(base, "Programs");
    programs.mkdirs();
    Files.write(new File(programs, "stations.ini").toPath(), "[Gr0007_1]\ndir=x\n".getBytes());
    File template = tmp.newFile("station.ini");
    Files.write(template.toPath(), "  [xxx]\nname=xxx unit\n".getBytes());
    setPaths("", base.getPath() + File.separator, template.getPath());
    File batch = batch("0412", 1);
    ModalAnswers.start(batch, JOptionPane.YES_OPTION, "Granite");
    click(_frame.jMenu2.getItem(2));

    String s = File.separator;
    File batchTest = new File(base, "Batch Tests" + s + "Batch test 0412");
    assertTrue(new File(batchTest, "rock.SEQ").exists());
    assertTrue(new File(batchTest, "unit_1_data" + s + "events" + s + T / 1000 + ".0042.ch1.1.evt").exists());
    assertTrue(new File(batchTest, "unit_1_data" + s + "unit_1_log.txt").exists());
    assertTrue(new File(batchTest, "unit_1_data" + s + "unit_1_chamber.txt").exists());
    File unit = new File(base, "Units" + s + "Granite1_1");
    assertTrue(new File(unit, "Data" + s + "2023_318" + s + "0042.C1.m").exists());
    assertEquals("[Granite1]\nname=Granite1 unit\n", new String(Files.readAllBytes(new File(unit, "station.ini").toPath())));
    String stations = new String(Files.readAllBytes(new File(programs, "stations.ini").toPath()));
    assertTrue(stations, stations.endsWith("\n[Gr0001_1]\ndesc=\ndir=" + unit.getPath() + s + "\nsource=q330\n"));
    assertEquals("Granite", RGraderSetupDlg.unitType());
  }

  // Launch QGrader (Process menu) runs the configured program
  @Test
  public void launchQGrader() throws Exception {
    File ran = new File(tmp.getRoot(), "ran");
    setPaths("touch " + ran.getPath(), "", "");
    click(_frame.jMenu2.getItem(3));
    for (int i = 0; i < 50 && !ran.exists(); i++)
      Thread.sleep(100);
    assertTrue(ran.exists());
  }

  // About (Help menu) shows the version, and only that
  @Test
  public void about() throws Exception {
    ModalAnswers answers = ModalAnswers.start(JOptionPane.OK_OPTION);
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        _frame.jMenu3.getItem(0).doClick();
      }
    });
    answers.join(10000);
    assertEquals(1, answers.messages.size());
    assertTrue(answers.messages.get(0).contains("RGrader Program - v1.1"));
    Thread.sleep(500);
    assertFalse(showingDialog());
  }

  static boolean showingDialog() {
    for (Window w : Window.getWindows())
      if (w instanceof JDialog && w.isShowing())
        return true;
    return false;
  }
}
