/*
 * Writes GenericEvent data out and reads it back to check the header fields, the
 * millivolt-to-24-bit-count scaling with clipping, trimming of leading and trailing scans, and how
 * bad input is reported. Each test builds or loads an event, writes it with writeData (after
 * writeHeader when the header is not written with the data), then reloads it through read. read
 * only returns when loadFromFile and readTimeSeriesFromFile both succeed. counts turns read-back
 * millivolts into whole counts, so samples compare exactly.
 */
package kmi.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import kmi.altus.GenericEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenericEventTest {
  static final long START = 1700000000250L;

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Fails the test instead of returning a half-loaded event: loadFromFile reads the header,
   * readTimeSeriesFromFile the samples, and any error text collected in err becomes the failure
   * message.
   */
  static GenericEvent read(File f) throws IOException {
    GenericEvent evt = new GenericEvent();
    assertTrue(evt.loadFromFile(f.getPath()));
    StringBuffer err = new StringBuffer();
    assertTrue(err.toString(), evt.readTimeSeriesFromFile(f.getPath(), err));
    return evt;
  }

  static int counts(GenericEvent evt, int ch, int scan) {
    // Full scale of the channel's header slot maps to 8388608 counts; channelIndex is 1-based,
    // hence the minus one. For example 1.0 mV on a 2.5 full scale gives 1 * 8388.608 / 2.5 =
    // 3355.4, rounded to 3355.
    return (int)Math.round(evt.getEvtData(ch, scan) * 8388.608 / evt.getFullScale(evt.channelIndex(ch) - 1));
  }

  // Header values and samples written through the write side read back unchanged, and the used
  // channels keep the physical channels of the bitmap
  @Test
  public void roundTrip() throws IOException {
    GenericEvent evt = new GenericEvent();
    evt.setHeaderVersion(150);
    evt.setSampleRate(200);
    evt.setUsedChannels(2);
    evt.initialMemoryAlloc(4);
    evt.setNewScanCount(4, false);
    evt.setStartTime(START);
    evt.setSerialNumber(4321);
    evt.setStationID("ABCD");
    evt.setInstrumentType(30);
    evt.setStreamFlags(3);
    evt.setLatitude(45.5f);
    // Bits 2 and 16 mark physical channels 3 and 17 as used, so used channel 0 reads its settings
    // from header slot 2 and used channel 1 from slot 16, where the settings below are put.
    evt.setHeaderChannelBitmap((1 << 2) | (1 << 16));
    evt.setFullScale(2.5f, 2);
    evt.setFullScale(20f, 16);
    evt.setChannelID("HNZ", 16);
    evt.setSensorType(32, 16);
    evt.setSensorGain(4, 16);
    evt.setSensitivity(1.25f, 16);
    // The second value is one count below full scale; channel 1 gets each value times eight on a
    // full scale eight times larger, so both channels end on the same counts.
    double[] mv = { 0.0, 2500.0 * 8388607 / 8388608, -2500.0, 1.0 };
    for (int i = 0; i < 4; i++) {
      evt.setEvtData(0, i, mv[i]);
      evt.setEvtData(1, i, mv[i] * 8);
    }
    evt.calculatePeaks();
    File f = tmp.newFile("a.evt");
    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
    evt.writeData(out, true);
    out.close();
    // Each of the 4 scans holds 2 channels of 3-byte samples, so 24 data bytes follow the header.
    assertEquals(evt.getHeaderSize() + 4 * 2 * 3, f.length());

    GenericEvent back = read(f);
    assertEquals(150, back.getHeaderVersion());
    assertEquals(200, back.getSampleRate());
    assertEquals(START, back.getStartTime());
    assertEquals(4321, back.getSerialNumber());
    assertEquals("ABCD", back.getStationID());
    assertEquals(3, back.getUnitType());
    assertEquals(3, back.getStreamFlags());
    assertEquals(45.5f, back.getLatitude(), 0f);
    assertEquals(2, back.getUsedChannels());
    assertEquals(4, back.getScanCount());
    assertEquals(3, back.channelIndex(0));
    assertEquals(17, back.channelIndex(1));
    assertEquals("HNZ", back.getChannelID(16));
    assertEquals(32, back.getSensorType(16));
    assertEquals(4, back.getEpiSensorGain(16));
    assertEquals(1.25f, back.getSensitivity(16), 0f);
    assertEquals(20f, back.getFullScale(16), 0f);
    int[] c = new int[4];
    for (int i = 0; i < 4; i++) {
      assertEquals(mv[i], back.getEvtData(0, i), 1e-3);
      assertEquals(mv[i] * 8, back.getEvtData(1, i), 1e-2);
      c[i] = counts(back, 0, i);
    }
    // -2500 mV is the whole negative full scale, giving -8388608, the lowest 24-bit count.
    assertArrayEquals(new int[] { 0, 8388607, -8388608, 3355 }, c);
  }

  // Millivolts past the full scale are clipped to the 24-bit counts, not wrapped
  @Test
  public void clipsToTwentyFourBits() throws IOException {
    File f = TestEvt.write(tmp.newFile("b.evt"), 1, 100, START, new int[][] { { 0, 0 } });
    GenericEvent evt = read(f);
    // Both values lie past the full scale of the file's channel, so each must end at the 24-bit
    // limit of its sign.
    evt.setEvtData(0, 0, 3000.0);
    evt.setEvtData(0, 1, -3000.0);
    DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
    evt.writeData(out, true);
    out.close();
    GenericEvent back = read(f);
    assertEquals(8388607, counts(back, 0, 0));
    assertEquals(-8388608, counts(back, 0, 1));
  }

  // deleteBeforeScan drops leading scans and moves the start time; storeHeader carries it, and
  // setNewScanCount(n, true) cuts the samples that are written
  @Test
  public void trimAndCut() throws IOException {
    int[][] counts = { { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 } };
    GenericEvent evt = read(TestEvt.write(tmp.newFile("c.evt"), 7, 40, START, counts));
    // At 40 samples a second a scan lasts 25 ms, so dropping 3 scans moves the start 75 ms later
    // and leaves 7 of the 10, the first being count 4.
    evt.deleteBeforeScan(3);
    assertEquals(START + 75, evt.getStartTime());
    assertEquals(7, evt.getScanCount());
    assertEquals(4, counts(evt, 0, 0));
    // Keeps the first 5 of the remaining scans, counts 4 to 8; the true flag cuts the samples too,
    // which the file written below shows.
    evt.setNewScanCount(5, true);

    // storeHeader fills a buffer of getHeaderSize bytes; loading it into a fresh event shows the
    // new start time and scan count travel in the header bytes alone.
    byte[] header = new byte[evt.getHeaderSize()];
    evt.storeHeader(header);
    GenericEvent copy = new GenericEvent();
    assertTrue(copy.loadHeader(header));
    assertEquals(START + 75, copy.getStartTime());
    assertEquals(5, copy.getScanCount());

    File f = tmp.newFile("d.evt");
    DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
    evt.writeHeader(out);
    // false because writeHeader has already put the header in the stream.
    evt.writeData(out, false);
    out.close();
    GenericEvent back = read(f);
    assertEquals(START + 75, back.getStartTime());
    int[] c = new int[back.getScanCount()];
    for (int i = 0; i < c.length; i++)
      c[i] = counts(back, 0, i);
    assertArrayEquals(new int[] { 4, 5, 6, 7, 8 }, c);
  }

  // A short file, a file that is no EVT file and a missing file are each reported
  @Test
  public void badFiles() throws IOException {
    File f = TestEvt.write(tmp.newFile("e.evt"), 1, 100, START, new int[][] { new int[50] });
    RandomAccessFile raf = new RandomAccessFile(f, "rw");
    // One channel of 50 samples of 3 bytes is 150 bytes; cutting 4 leaves 146, room for 48 whole
    // samples, the count the error text must give.
    raf.setLength(raf.length() - 4);
    raf.close();
    GenericEvent evt = new GenericEvent();
    assertTrue(evt.loadFromFile(f.getPath()));
    StringBuffer err = new StringBuffer();
    assertFalse(evt.readTimeSeriesFromFile(f.getPath(), err));
    assertTrue(err.toString(), err.toString().contains("48 of 50"));

    File txt = tmp.newFile("f.evt");
    FileOutputStream o = new FileOutputStream(txt);
    // 2000 zero bytes make no valid header, so loadFromFile returns false rather than throwing.
    o.write(new byte[2000]);
    o.close();
    assertFalse(new GenericEvent().loadFromFile(txt.getPath()));
    try {
      // A missing file, unlike a bad one, ends in an IOException.
      new GenericEvent().loadFromFile(new File(tmp.getRoot(), "none.evt").getPath());
      assertTrue("no IOException", false);
    }
    catch (IOException e) {
    }
  }
}
