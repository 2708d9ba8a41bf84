package kmi.tools;

/**
 * One series of samples. The constructor keeps its own copy, so a caller may refill the array
 * it passed for the next series.
 */
public class DataSet {

  double[] _values;
  int      _meanType = 0;

  public DataSet(double[] values) {
    _values = values.clone();
  }

  /**
   * The mean that removeMean() takes away: 0 (the default) is the mean of the whole series; a
   * type n above 0 is the mean of the first n samples (a pre-event mean).
   */
  public void meanType(int type) {
    _meanType = type;
  }

  /**
   * The mean of the whole series as it is now; 0 for an empty series.
   */
  public double mean() {
    return mean(_values.length);
  }

  double mean(int count) {
    if(count > _values.length) count = _values.length;
    if(count < 1) return 0.;
    double sum = 0.;
    for(int i = 0; i < count; i++) sum += _values[i];
    return sum/count;
  }

  /**
   * Takes the mean chosen by meanType() away from every sample.
   */
  public void removeMean() {
    double m = (_meanType > 0) ? mean(_meanType) : mean();
    for(int i = 0; i < _values.length; i++) _values[i] -= m;
  }

  public double valueAt(int i) {
    return _values[i];
  }

  public int size() {
    return _values.length;
  }

  public double maxPeak() {
    double max = Double.NEGATIVE_INFINITY;
    for(int i = 0; i < _values.length; i++) if(_values[i] > max) max = _values[i];
    return max;
  }

  public double minPeak() {
    double min = Double.POSITIVE_INFINITY;
    for(int i = 0; i < _values.length; i++) if(_values[i] < min) min = _values[i];
    return min;
  }
}
