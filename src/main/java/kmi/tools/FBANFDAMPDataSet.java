package kmi.tools;

/**
 * Natural frequency and damping of a force-balance (FBA) sensor from the free oscillation that
 * follows the test pulse of its functional test record.
 * <p>
 * The pulse is the largest excursion from the rest level (the mean of the record's last
 * quarter). After it, the record crosses the rest level every half period of the damped
 * oscillation, and the extremes between successive crossings fall by the same ratio each time.
 * So the crossings give the damped frequency fd, and the logarithmic decrement d = ln(a1/a2) of
 * neighbouring half-cycle extremes gives the damping h = d / sqrt(pi^2 + d^2); the natural
 * frequency is fd / sqrt(1 - h^2). Half cycles whose extreme is below the pulse's amplitude
 * divided by the sensitivity are taken as noise and end the search.
 */
public class FBANFDAMPDataSet {

  double[] _values;
  int      _n;
  int      _sps;
  double   _sensitivity = 1000.;
  boolean  _determined = false;
  double   _freq = 0.;
  double   _damping = 0.;

  public FBANFDAMPDataSet(double[] record, int n, int sps) {
    _n = Math.min(n, record.length);
    _values = new double[_n];
    System.arraycopy(record, 0, _values, 0, _n);
    _sps = sps;
  }

  /**
   * The ratio of the pulse's amplitude to the smallest extreme still taken as oscillation.
   */
  public void sensitivity(double scale) {
    _sensitivity = scale;
    _determined = false;
  }

  /**
   * The natural frequency in Hz; 0 when the record holds no oscillation after its pulse.
   */
  public double SRTFreq() {
    determine();
    return _freq;
  }

  /**
   * The damping as a fraction of critical; 0 when the record holds no oscillation.
   */
  public double SRTDamping() {
    determine();
    return _damping;
  }

  void determine() {
    if(_determined) return;
    _determined = true;
    _freq = 0.;
    _damping = 0.;
    if(_n < 8 || _sps <= 0) return;

    double rest = 0.;
    for(int i = _n - _n/4; i < _n; i++) rest += _values[i];
    rest /= _n/4;
    double[] x = new double[_n];
    int peak = 0;
    for(int i = 0; i < _n; i++) {
      x[i] = _values[i] - rest;
      if(Math.abs(x[i]) > Math.abs(x[peak])) peak = i;
    }
    double floor = Math.abs(x[peak]) / _sensitivity;
    if(floor <= 0.) return;

    // crossings of the rest level after the pulse (in fractional samples) and the extremes
    // between them
    double firstCrossing = -1., lastCrossing = -1.;
    int halfCycles = 0;
    double decrementSum = 0.;
    int decrements = 0;
    double lastExtreme = 0.;
    int i = peak;
    while(true) {
      int j = i;
      while(j + 1 < _n && (x[j+1] == 0. || Math.signum(x[j+1]) == Math.signum(x[i]))) j++;
      if(j + 1 >= _n) break;
      double crossing = j + x[j]/(x[j] - x[j+1]);
      // the extreme of the half cycle that starts here
      int k = j + 1, ext = k;
      while(k < _n && Math.signum(x[k]) == Math.signum(x[j+1])) {
        if(Math.abs(x[k]) > Math.abs(x[ext])) ext = k;
        k++;
      }
      if(k >= _n || Math.abs(x[ext]) < floor) break;
      if(firstCrossing < 0.) firstCrossing = crossing;
      else halfCycles++;
      lastCrossing = crossing;
      double a = extreme(x, ext);
      if(lastExtreme != 0.) {
        decrementSum += Math.log(lastExtreme/a);
        decrements++;
      }
      lastExtreme = a;
      i = k - 1;
    }
    // the crossing that ends the last half cycle taken
    if(lastCrossing >= 0. && i + 1 < _n) {
      halfCycles++;
      lastCrossing = i + x[i]/(x[i] - x[i+1]);
    }
    if(halfCycles < 1) return;
    double fd = halfCycles / (2. * (lastCrossing - firstCrossing) / _sps);
    if(decrements > 0) {
      double d = decrementSum/decrements;
      _damping = d/Math.sqrt(Math.PI*Math.PI + d*d);
    }
    _freq = fd/Math.sqrt(1. - _damping*_damping);
  }

  /**
   * The size of the extreme at sample i, refined by a parabola through its neighbours.
   */
  static double extreme(double[] x, int i) {
    double a = Math.abs(x[i]);
    if(i < 1 || i + 1 >= x.length) return a;
    double y0 = Math.abs(x[i-1]), y2 = Math.abs(x[i+1]);
    double den = y0 - 2.*a + y2;
    if(den >= 0.) return a;
    return a - (y0 - y2)*(y0 - y2)/(8.*den);
  }
}
