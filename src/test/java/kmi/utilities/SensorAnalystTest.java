/*
 * Exercises the sensor analyst window end to end. Each test writes SRT or FT records with
 * SensorEvt into a per-test temporary folder and opens them through the frame's open button. It
 * then checks the status bar, the shown panel, frame fields and the files the frame saves. Every
 * button press goes through click, which starts a ModalAnswers helper with the answers for the
 * modal dialogs the press opens, then presses on the event thread. setUp points user.home at the
 * temporary folder, so preferences land there. The last tests call SensorAnalystTester.main,
 * TFDataSet and FBANFDAMPDataSet directly, without the frame.
 */
package kmi.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.print.PrintServiceLookup;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import kmi.altus.GenericEvent;
import kmi.tools.FBANFDAMPDataSet;
import kmi.tools.TFDataSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SensorAnalyst through its frame's buttons and menus, and SensorAnalystTester through its main,
 * on SRT and FT records written by SensorEvt.
 */
public class SensorAnalystTest {
  /**
   * A fresh folder for every test; it holds the records and, through setUp, the home directory, so
   * each test's files and preferences start empty.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * Built anew for every test in setUp and disposed in tearDown.
   */
  SensorAnalystFrame frame;
  /**
   * The ModalAnswers of the most recent click, which lastMessage reads.
   */
  ModalAnswers answered;

  @Before public void setUp() throws Exception {
    // Set before the frame is built, so the preferences file it writes lands in the temporary
    // folder, where viewControlsAndChannelPaging reads SensorAnalystPreferences.cfg.
    System.setProperty("user.home", tmp.getRoot().getPath());
    // Building and showing the frame on the event thread, and waiting for that, means every test
    // starts with a fully laid out window.
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        frame = new SensorAnalystFrame();
        frame.setSize(1000, 700);
        frame.setVisible(true);
      }
    });
  }

  /**
   * Disposed on the event thread, so no window from one test outlives it.
   */
  @After public void tearDown() throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        frame.dispose();
      }
    });
  }

  /**
   * Answers are started before the press because doClick runs inside invokeAndWait: a modal dialog
   * it opens blocks the event thread until answered, so without a running answerer invokeAndWait
   * would never return. The tests pass files, option constants, strings and Consumer<JDialog>
   * values, in the order the dialogs appear.
   */
  void click(final AbstractButton b, Object... answers) throws Exception {
    answered = ModalAnswers.start(answers);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        b.doClick();
      }
    });
    // The join is given 1 when nothing is to be answered, so a plain press does not hold the test,
    // and 15000 when dialogs must be worked through.
    answered.join(answers.length == 0 ? 1 : 15000);
  }

  /** the message of the last JOptionPane the last click answered, or null */
  String lastMessage() {
    return answered.messages.isEmpty() ? null : answered.messages.get(answered.messages.size() - 1);
  }

  /**
   * Searches only the direct items of each top-level menu, not nested submenus; an unknown text
   * fails the test with an AssertionError rather than returning null.
   */
  JMenuItem menu(String text) {
    for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++)
      for (Component c : frame.getJMenuBar().getMenu(i).getMenuComponents())
        if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) return (JMenuItem) c;
    throw new AssertionError("no menu item " + text);
  }

  /**
   * A panel counts as shown only while it is a direct child of the frame's content pane, so a
   * panel the view toggles take out reads false.
   */
  boolean shown(Component c) {
    return c.getParent() == frame.contentPane;
  }

  /**
   * One channel per entry. 1 gives the nominal EpiSensor response and 0.5 puts that channel's
   * corner at half the frequency. 0 makes the gain factor scale^4 zero, so that channel is flat.
   * The fixed name allows one call per test, because TemporaryFolder.newFile refuses an existing
   * name; a second record needs its own name, as two.evt does.
   */
  File srt(double... poleScale) throws Exception {
    return SensorEvt.srt(tmp.newFile("srt.evt"), poleScale);
  }

  /**
   * Two free-oscillation channels, 50 Hz with damping 0.7 and 40 Hz with damping 0.3, the values
   * openFtShowsNaturalFrequencyAndDamping expects back.
   */
  File ft() throws Exception {
    return SensorEvt.ft(tmp.newFile("ft.evt"), new double[] { 50, 40 }, new double[] { 0.7, 0.3 });
  }

  /**
   * Three nominal channels pass gain and phase; the sensor numbers 00501 to 00503 come from
   * SensorEvt's serial 501 + ch.
   */
  @Test public void openSrtShowsTransferFunctionWithinLimits() throws Exception {
    click(frame.fileOpenButton, srt(1, 1, 1));
    assertTrue(shown(frame.graphicPanel2));
    assertEquals(" ETNA 1234, Gain, Phase Within Limits  Sensors:   (1) 00501  (2) 00502  (3) 00503",
                 frame.statusBar.getText());
    assertEquals(205, frame.tfPoints);
    assertTrue(frame.getTitle().contains("EpiSensor 00501  00502  00503"));
  }

  @Test public void channelOutsideTheGainLimitsIsNamed() throws Exception {
    // channel 3's corner at half the nominal frequency
    click(frame.fileOpenButton, srt(1, 1, 0.5));
    assertTrue(frame.statusBar.getText().contains("Test Outside Limits: Gain Ch  3, Phase Within Limits"));
    // The status bar must take colors[5] as its foreground when a channel fails.
    assertEquals(frame.colors[5], frame.statusBar.getForeground());
  }

  /**
   * Starts from a two-channel nominal record read back through GenericEvent, so only channel 2's
   * pulse differs from what srt writes.
   */
  @Test public void etnaUnipolarPulseWithItsMinimumAtScan38IsKept() throws Exception {
    File f = srt(1, 1);
    GenericEvent evt = new GenericEvent();
    evt.loadFromFile(f.getPath());
    evt.readTimeSeriesFromFile(f.getPath(), new StringBuffer());
    double[][] mV = new double[2][evt.getScanCount()];
    for (int ch = 0; ch < 2; ch++)
      for (int i = 0; i < mV[ch].length; i++) mV[ch][i] = evt.getEvtData(ch, i);
    // channel 2 falls to scan 38 and rises by less than 5 at scan 39
    System.arraycopy(new double[] { 0, -100, -300, -596, -593, -300, -100, 50 }, 0, mV[1], 35, 8);
    // Scans 35 to 42 of channel 2 become 0, -100, -300, -596, -593, -300, -100, 50: the minimum
    // -596 at scan 38, then a rise of only 3 at scan 39. Written with the same header values as
    // srt, the record must still list both sensors.
    click(frame.fileOpenButton, SensorEvt.write(tmp.newFile("unipolar.evt"), 130, 10, 32, 0x0002, mV));
    assertTrue(frame.statusBar.getText(), frame.statusBar.getText().endsWith("Sensors:   (1) 00501  (2) 00502"));
  }

  @Test public void srtRecordWithOnlyAnFbaLeftIsRefused() throws Exception {
    // channel 1 is an EpiSensor with a flat record, channel 2 an FBA
    File f = srt(0, 1), mixed = tmp.newFile("mixed.evt");
    // The flat EpiSensor record is read back, channel index 1 is retyped as sensor type 12 (the
    // type ft writes), and header and data are written again.
    GenericEvent evt = new GenericEvent();
    evt.loadFromFile(f.getPath());
    evt.readTimeSeriesFromFile(f.getPath(), new StringBuffer());
    evt.setSensorType(12, 1);
    DataOutputStream out = new DataOutputStream(new FileOutputStream(mixed));
    evt.writeHeader(out);
    evt.writeData(out, false);
    out.close();
    // Answers: the mixed file for the chooser, then OK for the refusal message that lastMessage
    // returns.
    click(frame.fileOpenButton, mixed, JOptionPane.OK_OPTION);
    assertEquals("** File " + mixed.getPath() + " Unable to identify SRT records **", lastMessage());
  }

  /**
   * The Data/TF button puts the raw data panel in place of the transfer function panel and enables
   * the DAC toggle; the Data/TF menu item toggles back.
   */
  @Test public void dataTFToggleShowsRawData() throws Exception {
    click(frame.fileOpenButton, srt(1, 1, 1));
    click(frame.viewDataTFButton);
    assertTrue(shown(frame.graphicPanel1));
    assertFalse(shown(frame.graphicPanel2));
    assertTrue(frame.viewDataDacButton.isEnabled());
    click(menu("Data/TF"));
    assertTrue(shown(frame.graphicPanel2));
  }

  @Test public void cancelledOpenLeavesTheControlsOff() throws Exception {
    // Each chooser is closed through cancelSelection, as by a user pressing Cancel.
    Consumer<JDialog> cancel = new Consumer<JDialog>() {
      public void accept(JDialog d) {
        ModalAnswers.find(d, JFileChooser.class).cancelSelection();
      }
    };
    // the chooser is offered twice when nothing opened
    click(frame.fileOpenButton, cancel, cancel);
    // With nothing open, the view toggles must change nothing, and the data-dependent buttons stay
    // disabled.
    click(frame.viewDataTFButton);
    click(menu("Data/TF"));
    assertFalse(frame.viewDataTFButton.isEnabled() || frame.fileSaveReportButton.isEnabled()
                || frame.filePrintButton.isEnabled());
  }

  @Test public void viewControlsAndChannelPaging() throws Exception {
    click(frame.fileOpenButton, srt(1, 1, 1));
    // Grid mode is a static flag, and it is written to the preferences file at once as GRID=true.
    click(frame.viewGridButton);
    assertTrue(SensorAnalystFrame.gridMode);
    assertTrue(new String(Files.readAllBytes(new File(tmp.getRoot(), "SensorAnalystPreferences.cfg").toPath()))
               .contains("GRID=true"));
    // Up and PAGE_UP step channelIndex forward, 0 to 1 to 2; PAGE_DOWN and Down step it back to 0.
    // The status bar numbers channels from 1, so index 1 reads Channel 2.
    click(frame.upButton);
    assertEquals(1, frame.channelIndex);
    assertTrue(frame.statusBar.getText().endsWith("[Channel 2 EpiSensor #00502]"));
    key(frame.TFGainArea1, KeyEvent.VK_PAGE_UP);
    assertEquals(2, frame.channelIndex);
    key(frame.TFGainArea1, KeyEvent.VK_PAGE_DOWN);
    click(frame.downButton);
    assertEquals(0, frame.channelIndex);
    // With the multiple TF view and All, no single channel is named. In the data view the cursor
    // and DAC toggles set their static flags, and PAGE_UP on the data area steps channelIndex from
    // 0 to 1.
    click(menu("View Multiple TF"));
    click(frame.allButton);
    assertFalse(frame.statusBar.getText().contains("[Channel"));
    click(frame.viewDataTFButton);
    click(frame.viewDataCursorButton);
    assertTrue(SensorAnalystFrame.mouseedit);
    click(frame.viewDataDacButton);
    assertTrue(SensorAnalystFrame.dacMode);
    key(frame.DataArea, KeyEvent.VK_PAGE_UP);
    assertEquals(1, frame.channelIndex);
  }

  /**
   * Dispatching straight to the component on the event thread delivers the key without it needing
   * keyboard focus.
   */
  void key(final Component c, final int code) throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code,
                                     KeyEvent.CHAR_UNDEFINED));
      }
    });
  }

  /**
   * A three-channel record's reference is saved and loaded back; NO_OPTION and then the file
   * answer the dialogs each button raises, in turn.
   */
  @Test public void saveLoadAndRemoveTFReference() throws Exception {
    click(frame.fileOpenButton, srt(1, 1, 1));
    File ref = new File(tmp.getRoot(), "unit.ref");
    click(frame.fileSaveTFReferenceButton, JOptionPane.NO_OPTION, ref);
    String saved = new String(Files.readAllBytes(ref.toPath()));
    // The saved reference is key=value text; Gain.2.204 is channel index 2 at point 204, the last
    // of 205, and must carry exactly the frame's gainDB value.
    assertTrue(saved.contains("NoChannel=3") && saved.contains("TFPoints=205"));
    assertTrue(saved.contains("Gain.2.204=" + frame.gainDB[2][204]));
    click(frame.fileLoadTFReferenceButton, JOptionPane.NO_OPTION, ref);
    // The reference comes from the same recording, so its phase error must equal the current phase
    // error exactly.
    assertTrue(SensorAnalystFrame.loadTFRef);
    assertEquals(frame.phaseDBErr[1][100], frame.phaseDBErrRef[1][100], 0.);
    assertTrue(menu("Remove TF Ref").isEnabled());
    click(menu("Remove TF Ref"));
    assertTrue(SensorAnalystFrame.viewTFRefRemove);
  }

  /**
   * A reference saved from three channels is loaded after a two-channel record is opened; the
   * frame refuses it, keeps chanCount at 2, and the All view still works afterwards.
   */
  @Test public void referenceOfAnotherChannelCountIsRefused() throws Exception {
    click(frame.fileOpenButton, srt(1, 1, 1));
    File ref = new File(tmp.getRoot(), "unit.ref");
    click(frame.fileSaveTFReferenceButton, JOptionPane.NO_OPTION, ref);
    click(frame.fileOpenButton, SensorEvt.srt(tmp.newFile("two.evt"), 1, 1));
    click(frame.fileLoadTFReferenceButton, JOptionPane.NO_OPTION, ref, JOptionPane.OK_OPTION);
    assertEquals("** " + ref.getPath() + " does not match this recording's channels and TF points **", lastMessage());
    assertEquals(2, frame.chanCount);
    click(frame.allButton);
  }

  @Test public void saveReportWithDebugBlock() throws Exception {
    // With debug on, the report also writes ETNA_1234.asc in the working directory, outside the
    // temporary folder, so it is removed both before and in finally.
    File asc = new File("ETNA_1234.asc");
    asc.delete();
    click(frame.fileOpenButton, srt(1, 1, 1));
    // -1 turns on the static debugYes flag, which finally resets so later tests write no debug
    // blocks.
    frame.setDebugLevel("-1");
    File report = new File(tmp.getRoot(), "report.txt");
    try {
      click(frame.fileSaveReportButton, report);
      String text = new String(Files.readAllBytes(report.toPath()));
      assertTrue(text.contains("ETNA Sensor Test Within Limits, Station ID: SRT, SerialNumber: 1234, NoChannel: 3, TFPoints: 205"));
      assertTrue(text.contains(" F(100Hz) GainDB1 GainDB2 GainDB3   Phase1  Phase2  Phase3"));
      // the debug block holds the curves before the sensitivity correction
      String[] rows = text.split("\r?\n");
      // The debug header sits 206 rows from the end: itself plus one row for each of the 205
      // transfer function points.
      assertEquals(" F(100Hz) GainD1 GainD2 GainD3  PhaseD1 PhaseD2 PhaseD3", rows[rows.length - 206]);
      String[] last = rows[rows.length - 1].trim().split(" +");
      // Frequency, three gains and three phases make 7 fields; the uncorrected gain at point 204
      // is the corrected gainDB plus 20·log10(gainFactor0[0]), within 0.01.
      assertEquals(7, last.length);
      assertEquals(20 * Math.log10(frame.gainFactor0[0]) + frame.gainDB[0][204], Double.parseDouble(last[1]), 0.01);
      assertTrue(asc.isFile());
    }
    finally {
      SensorAnalystFrame.debugYes = false;
      asc.delete();
    }
  }

  @Test public void reportJudgesOnlyTheEpiSensorChannels() throws Exception {
    // channel 3 is flat, so it is no EpiSensor record and has no pass flags
    click(frame.fileOpenButton, srt(1, 1, 0));
    File report = new File(tmp.getRoot(), "report.txt");
    click(frame.fileSaveReportButton, report);
    String text = new String(Files.readAllBytes(report.toPath()));
    assertTrue(text, text.contains("ETNA Sensor Test Within Limits,") && !text.contains("Outside Limits"));
  }

  @Test public void sensorHeaderDialogShowsTheHeader() throws Exception {
    click(frame.fileOpenButton, srt(1, 1, 1));
    final String[] sn = new String[1];
    // The Consumer reads the dialog's S/N and sensor type fields and closes the dialog itself; 501
    // is SensorEvt's serial for channel 1 and 32 the sensor type srt writes.
    click(frame.sensorHeaderButton, new Consumer<JDialog>() {
      public void accept(JDialog d) {
        sn[0] = ((SensorAnalystDlg) d).sensorSNSelect.getText() + ((SensorAnalystDlg) d).sensorTypeSelect.getText();
        ((SensorAnalystDlg) d).closeButton.doClick();
      }
    });
    assertEquals(" 501 " + GenericEvent.intToSensorType(32), sn[0]);
  }

  @Test public void aboutNamesTheVersion() throws Exception {
    click(frame.aboutButton, JOptionPane.OK_OPTION);
    assertTrue(lastMessage().startsWith("ACME Sensor Analyst - v 1.9 "));
  }

  @Test public void printMakesAPage() throws Exception {
    // with no printer AWT says so and gives no PrintJob; with one (cups-pdf) a PDF page appears
    boolean printer = PrintServiceLookup.lookupPrintServices(null, null).length > 0;
    // Print output left from earlier is deleted first, so only this run's pages count.
    printed(true);
    click(frame.fileOpenButton, srt(1, 1, 1));
    // A print dialog is answered with its Print button; without a printer the only dialog is AWT's
    // message, answered with OK.
    click(frame.filePrintButton, printer ? "Print" : "OK");
    assertEquals(printer ? null : "No print service found.", lastMessage());
    // The PDF appears some time after the job, so this polls up to 300 times, 100 ms apart, 30
    // seconds in all.
    for (int i = 0; printer && printed(false) == 0 && i < 300; i++) Thread.sleep(100);
    assertEquals(printer, printed(false) > 0);
  }

  /** the bytes of the PDFs cups-pdf made of the frame's print job in ~/PDF; delete removes them */
  static long printed(boolean delete) {
    long size = 0;
    // Uses the HOME environment variable rather than user.home, so the redirected property does
    // not move the search.
    File[] files = new File(System.getenv("HOME"), "PDF").listFiles();
    for (int i = 0; files != null && i < files.length; i++)
      if (files[i].getName().startsWith("SensorAnalyst_Print_Job")) {
        size += files[i].length();
        if (delete) files[i].delete();
      }
    return size;
  }

  @Test public void openFtShowsNaturalFrequencyAndDamping() throws Exception {
    click(frame.fileOpenButton, ft());
    assertTrue(shown(frame.textPanel0));
    String text = frame.textPanel0.getText();
    // Captures the channel digit, natural frequency and damping of each channel line. Frequencies
    // must come within 0.2 Hz and dampings within 0.01 of ft's values. After the loop, m holds
    // channel 2's match, whose text the saved report must repeat verbatim.
    Matcher m = Pattern.compile("Channel\\[(\\d)\\], S/N 0050\\d,  Natural Frequency= (\\S+), Damping= (\\S+)").matcher(text);
    double[][] expected = { { 50, 0.7 }, { 40, 0.3 } };
    for (int ch = 0; ch < 2; ch++) {
      assertTrue(text, m.find());
      assertEquals(expected[ch][0], Double.parseDouble(m.group(2)), 0.2);
      assertEquals(expected[ch][1], Double.parseDouble(m.group(3)), 0.01);
    }
    File report = new File(tmp.getRoot(), "ft.txt");
    click(frame.fileSaveReportButton, report);
    assertTrue(new String(Files.readAllBytes(report.toPath()))
               .contains(" Channel[2], Natural Frequency= " + m.group(2) + ", Damping= " + m.group(3)));
  }

  @Test public void fileWithoutSensorRecordsIsRefusedAndTheChooserOfferedAgain() throws Exception {
    // One channel written with stream flags 0, unlike srt's 0x0002 and ft's 0x0001.
    File plain = SensorEvt.write(tmp.newFile("plain.evt"), 130, 10, 32, 0, new double[1][100]);
    // Answers: the plain file, OK for its refusal, then the FT record for the chooser offered
    // again; the FT text in the panel shows the second file opened.
    click(frame.fileOpenButton, plain, JOptionPane.OK_OPTION, ft());
    assertEquals("** " + plain.getPath() + " is not a SRT or FT record file **", lastMessage());
    assertTrue(frame.textPanel0.getText(), frame.textPanel0.getText().contains("Natural Frequency= "));
  }

  @Test public void testerPrintsSummaryAndTable() throws Exception {
    File f = srt(1, 1, 1);
    GenericEvent evt = new GenericEvent();
    evt.loadFromFile(f.getPath());
    evt.readTimeSeriesFromFile(f.getPath(), new StringBuffer());
    // the header 130 search finds no dip at 40..42 in this record, so every channel starts at 35
    double sum = 0;
    // All three channels are identical, so one mean, summed over channel index 0 from scan 35 to
    // the end, serves all three columns of the summary line.
    for (int i = 35; i < evt.getScanCount(); i++) sum += evt.getEvtData(0, i);
    // Five fixed decimals without grouping, to match the mean the tester prints.
    DecimalFormat f5 = new DecimalFormat();
    f5.setMinimumFractionDigits(5);
    f5.setMaximumFractionDigits(5);
    f5.setGroupingUsed(false);
    String mean = f5.format(sum / (evt.getScanCount() - 35));

    // System.out is swapped for a buffer around main and restored in finally, even if main throws.
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      SensorAnalystTester.main(new String[] { f.getPath() });
    }
    finally {
      System.setOut(out);
    }
    String text = buf.toString();
    assertTrue(text.contains("Complex Number Times Test: -5.0 10.0"));
    assertTrue(text.contains("Complex Number inverse Test: -0.04 -0.08"));
    assertTrue(text.contains("1234," + f.getPath() + ",00:00:00,2009/01/01," + mean + "," + mean + "," + mean));
    assertTrue(text.contains("Mean for Data Channel (mv): " + mean));
    assertTrue(text.contains("TF Points: 205"));
    // Finds the table row that starts with 0.09766 and 0.10240 and captures the three values after
    // them. Group 2 must equal group 1 minus 20·log10(0.5/0.03125), which is 20·log10(16), about
    // 24.08 dB, within 0.05.
    Matcher m = Pattern.compile("(?m)^  0\\.09766  0\\.10240  (\\S+)  (\\S+)   (\\S+)").matcher(text);
    assertTrue(m.find());
    // measured gain against the EpiSensor's, in dB, near 0 as the record follows that response
    assertEquals(Double.parseDouble(m.group(2)), Double.parseDouble(m.group(1)) - 20 * Math.log10(0.5 / 0.03125), 0.05);
  }

  @Test public void transferFunctionOfAGainAndADelay() {
    // y = 2 x delayed 3 samples: gain 2 at every frequency, phase -360 f 3 / sps, unwrapped
    int n = 4096;
    // x is EPISRTGenerator's 4096-sample signal and y is twice x delayed 3 samples, with its first
    // 3 values 0.
    double[] x = new EPISRTGenerator(n, "ETNA").epi_srt(), y = new double[n];
    for (int i = 3; i < n; i++) y[i] = 2 * x[i - 3];
    // At 1000 sps the asserts imply a step of 0.9765625 Hz (1000/1024), and points 0 to 204 reach
    // 200 Hz, 205 in all. Gain 2 is 20·log10(2), about 6.02 dB. Point 200 is 195.3125 Hz, where
    // the phase should be -360·195.3125·3/1000, about -210.9 degrees. Period 0.1024 s is 9.765625
    // Hz, about -35.2 degrees.
    TFDataSet tf = new TFDataSet(x, y, n, 1000, 200., 0.5, 0);
    assertEquals(205, tf.tfPoints());
    assertEquals(2., tf.gain_factor0(), 0.02);
    assertEquals(6.02, tf.tfGainValueAtFreq(150.), 0.1);
    assertEquals(-360. * 195.3125 * 3 / 1000, tf.phase_factor()[200], 2.);
    assertEquals(-360. * 9.765625 * 3 / 1000, tf.tfPhaseValueAtPeriod(0.1024), 1.);
    // The last constructor argument changes what the gain accessors give: with 1,
    // gain_factor()[100] is near 0; with 2, the gain at 9.765625 Hz reads 2 rather than 6.02.
    assertEquals(0., new TFDataSet(x, y, n, 1000, 200., 0.5, 1).gain_factor()[100], 0.1);
    assertEquals(2., new TFDataSet(x, y, n, 1000, 200., 0.5, 2).tfGainValueAtFreq(9.765625), 0.02);
    // a record shorter than a segment: the segment is the largest power of two within it
    TFDataSet shortTf = new TFDataSet(x, y, 987, 1000, 1000., 0.63, 0);
    // 987 samples hold at most 512, so the step is 1000/512 = 1.953125 Hz; the 1000 Hz limit lies
    // past 500, which gives 512/2 + 1 = 257 points.
    assertEquals(257, shortTf.tfPoints());
    assertEquals(1000. / 512, shortTf.tfFreqStep(), 0.);
  }

  @Test public void recordWithoutOscillationGivesNoFrequency() {
    // A single step from 0 to 100 at sample 500 never oscillates, so frequency and damping both
    // come back 0.
    double[] step = new double[1000];
    for (int i = 500; i < 1000; i++) step[i] = 100;
    FBANFDAMPDataSet d = new FBANFDAMPDataSet(step, 1000, 1000);
    d.sensitivity(1000.);
    assertEquals(0., d.SRTFreq(), 0.);
    assertEquals(0., d.SRTDamping(), 0.);
  }
}
