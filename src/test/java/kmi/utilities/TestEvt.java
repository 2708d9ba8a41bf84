package kmi.utilities;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import kmi.altus.GenericEvent;

/** Writes EVT files for tests through GenericEvent's own write side. */
public class TestEvt {
  /** Writes file: one channel per row of counts (full scale 2.5 V), unit serial, sps, start in UTC ms. */
  public static File write(File file, int serial, int sps, long start, int[][] counts) throws IOException {
    GenericEvent evt = new GenericEvent();
    int scans = counts[0].length;
    evt.setHeaderVersion(counts.length <= 12 ? 140 : 150);
    evt.setSampleRate(sps);
    evt.setUsedChannels(counts.length);
    evt.setInstalledChan(counts.length);
    evt.setMaxChannels(counts.length);
    evt.initialMemoryAlloc(scans);
    evt.setNewScanCount(scans, false);
    evt.initialChannelIndexes();
    evt.setSerialNumber(serial);
    evt.setStationID("ST" + serial);
    evt.setStartTime(start);
    evt.setHeaderChannelBitmap((1 << counts.length) - 1);
    for (int ch = 0; ch < counts.length; ch++) {
      evt.setFullScale(2.5f, ch);
      for (int i = 0; i < scans; i++)
        evt.setEvtData(ch, i, counts[ch][i] * 2500.0 / 8388608.0);
      evt.updateEvtChannelData(ch);
    }
    evt.calculatePeaks();
    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
    evt.writeHeader(out);
    evt.writeData(out, false);
    out.close();
    return file;
  }
}
