package kmi.tools;

/**
 * The transfer function of a system from a known input and its recorded output, as
 * H(f) = Sxy(f) / Sxx(f): the cross spectrum of input and output over the input's own spectrum,
 * each summed over Hann-windowed segments that overlap by the given fraction (Welch's method).
 * Both records should have their mean removed.
 * <p>
 * A segment is 1024 samples, or the largest power of two within a shorter record, so there are at
 * most 513 points, from 0 Hz in steps of sps/segment up to the upper frequency or to sps/2.
 * The mode sets the unit of gain_factor(), as EPITFGainTheoDataSet does for its curves: 0 dB, 1 dB
 * relative to the gain at 0 Hz, 2 the linear gain. The phase is in degrees, unwrapped along the
 * frequency axis.
 */
public class TFDataSet {

  static final int MAX_SEGMENT = 1024;

  int      _points;
  int      _mode;
  double   _freqStep;
  double   _gain0;
  double[] _gain;
  double[] _phase;

  public TFDataSet(double[] input, double[] output, int n, int sps, double upperFreq,
                   double overlap, int mode) {
    _mode = mode;
    int seg = 2;
    while(seg*2 <= n && seg < MAX_SEGMENT) seg *= 2;
    _freqStep = (double) sps / seg;
    _points = seg/2 + 1;
    if(upperFreq >= 0. && (int) (upperFreq/_freqStep) + 1 < _points)
      _points = (int) (upperFreq/_freqStep) + 1;
    // successive segments start seg*(1-overlap) samples apart, at least one
    int hop = (int) Math.round(seg * (1. - overlap));
    if(hop < 1) hop = 1;

    double[] w = new double[seg];
    for(int i = 0; i < seg; i++) w[i] = 0.5 - 0.5*Math.cos(2.*Math.PI*i/seg);

    double[] sxx = new double[_points];
    double[] sxyRe = new double[_points];
    double[] sxyIm = new double[_points];
    double[] xr = new double[seg], xi = new double[seg];
    double[] yr = new double[seg], yi = new double[seg];
    for(int start = 0; start + seg <= n; start += hop) {
      for(int i = 0; i < seg; i++) {
        xr[i] = w[i]*input[start + i];
        yr[i] = w[i]*output[start + i];
        xi[i] = 0.;
        yi[i] = 0.;
      }
      fft(xr, xi);
      fft(yr, yi);
      for(int k = 0; k < _points; k++) {
        sxx[k]   += xr[k]*xr[k] + xi[k]*xi[k];
        // conj(X)*Y
        sxyRe[k] += xr[k]*yr[k] + xi[k]*yi[k];
        sxyIm[k] += xr[k]*yi[k] - xi[k]*yr[k];
      }
    }

    _gain = new double[_points];
    _phase = new double[_points];
    double offset = 0.;
    for(int k = 0; k < _points; k++) {
      double hr = (sxx[k] > 0.) ? sxyRe[k]/sxx[k] : 0.;
      double hi = (sxx[k] > 0.) ? sxyIm[k]/sxx[k] : 0.;
      _gain[k] = Math.sqrt(hr*hr + hi*hi);
      double p = Math.toDegrees(Math.atan2(hi, hr)) + offset;
      if(k > 0) {
        // unwrap: no step between neighbours larger than half a turn
        while(p - _phase[k-1] > 180.) { p -= 360.; offset -= 360.; }
        while(p - _phase[k-1] < -180.) { p += 360.; offset += 360.; }
      }
      _phase[k] = p;
    }
    _gain0 = _gain[0];
    for(int k = 0; k < _points; k++) {
      if(_mode == 0)      _gain[k] = 20.*Math.log10(_gain[k]);
      else if(_mode == 1) _gain[k] = 20.*Math.log10(_gain[k]/_gain0);
    }
  }

  /**
   * In-place radix-2 FFT; the length is a power of two.
   */
  static void fft(double[] re, double[] im) {
    int n = re.length;
    for(int i = 1, j = 0; i < n; i++) {
      int bit = n >> 1;
      for(; (j & bit) != 0; bit >>= 1) j ^= bit;
      j ^= bit;
      if(i < j) {
        double t = re[i]; re[i] = re[j]; re[j] = t;
        t = im[i]; im[i] = im[j]; im[j] = t;
      }
    }
    for(int len = 2; len <= n; len <<= 1) {
      double a = -2.*Math.PI/len;
      for(int i = 0; i < n; i += len) {
        for(int k = 0; k < len/2; k++) {
          double c = Math.cos(a*k), s = Math.sin(a*k);
          int p = i + k, q = i + k + len/2;
          double tr = re[q]*c - im[q]*s;
          double ti = re[q]*s + im[q]*c;
          re[q] = re[p] - tr; im[q] = im[p] - ti;
          re[p] += tr;        im[p] += ti;
        }
      }
    }
  }

  public int tfPoints() {
    return _points;
  }

  public double tfFreqStep() {
    return _freqStep;
  }

  public double tfFreqAt(int i) {
    return i*_freqStep;
  }

  /**
   * 1/f; infinite at 0 Hz.
   */
  public double tfPeriodAt(int i) {
    return 1./tfFreqAt(i);
  }

  /**
   * The gain at 0 Hz as a linear factor, whatever the mode.
   */
  public double gain_factor0() {
    return _gain0;
  }

  public double[] gain_factor() {
    return _gain;
  }

  public double[] phase_factor() {
    return _phase;
  }

  public double tfGainValueAtFreq(double f) {
    return valueAt(_gain, f);
  }

  public double tfPhaseValueAtFreq(double f) {
    return valueAt(_phase, f);
  }

  public double tfGainValueAtPeriod(double t) {
    return valueAt(_gain, 1./t);
  }

  public double tfPhaseValueAtPeriod(double t) {
    return valueAt(_phase, 1./t);
  }

  /**
   * Linear interpolation between the two points around f; the end point outside the range.
   */
  double valueAt(double[] a, double f) {
    double x = f/_freqStep;
    if(x <= 0.) return a[0];
    if(x >= _points - 1) return a[_points - 1];
    int i = (int) x;
    return a[i] + (x - i)*(a[i+1] - a[i]);
  }
}
