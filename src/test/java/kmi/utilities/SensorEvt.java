package kmi.utilities;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import kmi.altus.GenericEvent;

/**
 * Sensor test records for the SensorAnalyst tests, written through GenericEvent's write side as
 * TestEvt does, with the header fields SensorAnalyst reads.
 */
class SensorEvt {
  static final int SPS = 1000;
  static final int SCANS = 8192 + 64;
  /** scan at which the SRT signal starts; its pulse then has its minimum at scan 42 */
  static final int SRT_START = 36;

  /**
   * An ETNA SRT record: EPISRTGenerator's signal through the EpiSensor response of
   * EPITFGainTheoDataSet, on each channel, with the poles of channel i scaled by poleScale[i].
   */
  static File srt(File file, double... poleScale) throws IOException {
    double[] prn = new EPISRTGenerator(SCANS - SRT_START, "ETNA").epi_srt();
    double[][] mV = new double[poleScale.length][SCANS];
    for (int ch = 0; ch < poleScale.length; ch++) {
      double[] y = epiSensor(prn, poleScale[ch]);
      for (int i = 0; i < prn.length; i++)
        mV[ch][SRT_START + i] = 0.5 * y[i];
    }
    return write(file, 130, 10, 32, 0x0002, mV);
  }

  /**
   * A K2 FT record of FBA sensors: each channel rests, then oscillates freely from scan 200 at
   * its natural frequency fn[i] (Hz) with damping h[i].
   */
  static File ft(File file, double[] fn, double[] h) throws IOException {
    double[][] mV = new double[fn.length][SCANS];
    for (int ch = 0; ch < fn.length; ch++) {
      double w = 2 * Math.PI * fn[ch], wd = w * Math.sqrt(1 - h[ch] * h[ch]);
      for (int i = 200; i < SCANS; i++) {
        double t = (i - 200) / (double) SPS;
        mV[ch][i] = 10. + 1000. * Math.exp(-h[ch] * w * t) * Math.sin(wd * t);
      }
    }
    return write(file, 130, 0, 12, 0x0001, mV);
  }

  static File write(File file, int version, int instrumentType, int sensorType, int streamFlags,
                    double[][] mV) throws IOException {
    GenericEvent evt = new GenericEvent();
    int scans = mV[0].length;
    evt.setHeaderVersion(version);
    evt.setInstrumentType(instrumentType);
    evt.setSampleRate(SPS);
    evt.setUsedChannels(mV.length);
    evt.setInstalledChan(mV.length);
    evt.setMaxChannels(12);
    evt.initialMemoryAlloc(scans);
    evt.setNewScanCount(scans, false);
    evt.initialChannelIndexes();
    evt.setSerialNumber(1234);
    evt.setStationID("SRT");
    evt.setStartTime(1230768000000L);
    evt.setStreamFlags(streamFlags);
    evt.setHeaderChannelBitmap((1 << mV.length) - 1);
    for (int ch = 0; ch < mV.length; ch++) {
      evt.setFullScale(2.5f, ch);
      evt.setSensorType(sensorType, ch);
      evt.setSensorSN(501 + ch, ch);
      evt.setSensorGain(1, ch);
      evt.setSensitivity(1.25f, ch);
      evt.setCalCoilSensitivity(0.05f, ch);
      for (int i = 0; i < scans; i++)
        evt.setEvtData(ch, i, mV[ch][i]);
      evt.updateEvtChannelData(ch);
    }
    evt.calculatePeaks();
    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
    evt.writeHeader(out);
    evt.writeData(out, false);
    out.close();
    return file;
  }

  /**
   * x through k1 / ((s-p1)(s-p2)(s-p3)(s-p4)), the response EPITFGainTheoDataSet draws, with
   * the poles scaled by scale (and k1 by scale^4, so the gain at 0 Hz stays 1): a linear
   * convolution done with an FFT.
   */
  static double[] epiSensor(double[] x, double scale) {
    double[][] p = { { -981, 1009 }, { -981, -1009 }, { -3290, 1263 }, { -3290, -1263 } };
    int n = 1;
    while (n < 2 * x.length) n *= 2;
    double[] re = new double[n], im = new double[n];
    System.arraycopy(x, 0, re, 0, x.length);
    fft(re, im, 1);
    for (int k = 0; k <= n / 2; k++) {
      double w = 2 * Math.PI * k * SPS / n;
      double hr = 2.46e13 * Math.pow(scale, 4), hi = 0;
      for (double[] pole : p) {
        // h /= (jw - scale*pole)
        double dr = -scale * pole[0], di = w - scale * pole[1];
        double d = dr * dr + di * di;
        double r = (hr * dr + hi * di) / d;
        hi = (hi * dr - hr * di) / d;
        hr = r;
      }
      double a = re[k] * hr - im[k] * hi, b = re[k] * hi + im[k] * hr;
      re[k] = a;
      im[k] = b;
      if (k > 0 && k < n / 2) {
        re[n - k] = a;
        im[n - k] = -b;
      }
    }
    fft(re, im, -1);
    double[] y = new double[x.length];
    for (int i = 0; i < y.length; i++) y[i] = re[i] / n;
    return y;
  }

  static void fft(double[] re, double[] im, int sign) {
    int n = re.length;
    for (int i = 1, j = 0; i < n; i++) {
      int bit = n >> 1;
      for (; (j & bit) != 0; bit >>= 1) j ^= bit;
      j ^= bit;
      if (i < j) {
        double t = re[i]; re[i] = re[j]; re[j] = t;
        t = im[i]; im[i] = im[j]; im[j] = t;
      }
    }
    for (int len = 2; len <= n; len <<= 1) {
      for (int i = 0; i < n; i += len) {
        for (int k = 0; k < len / 2; k++) {
          double a = sign * -2 * Math.PI * k / len, c = Math.cos(a), s = Math.sin(a);
          int u = i + k, v = u + len / 2;
          double tr = re[v] * c - im[v] * s, ti = re[v] * s + im[v] * c;
          re[v] = re[u] - tr; im[v] = im[u] - ti;
          re[u] += tr; im[u] += ti;
        }
      }
    }
  }
}
