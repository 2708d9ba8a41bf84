/*
 * Computes a gain curve, k1 / |(j2πf − p1)(j2πf − p2)(j2πf − p3)(j2πf − p4)|, at tfPoints
 * frequencies spaced tfFreqStep apart, using two conjugate pole pairs. Mode 0 converts each value
 * to decibels, mode 1 converts it to decibels relative to the zero-frequency value, and any other
 * mode leaves it linear. The constructor computes the curve, and gain_theo() recomputes it and
 * returns the field array.
 */
package kmi.utilities;

import kmi.tools.Complex;

public class EPITFGainTheoDataSet {

  static final int TF_PTS = 513;
  static final double k1 = 2.46e+13;
  Complex p1 = new Complex(-9.81e+2, +1.009e+3);
  Complex p2 = new Complex(-9.81e+2, -1.009e+3);
  Complex p3 = new Complex(-3.29e+3, +1.263e+3);
  Complex p4 = new Complex(-3.29e+3, -1.263e+3);
  boolean gainTheoDetermined;
  int tfPoints = TF_PTS;
  int gainTheoDB;
  double gain_theo[] = new double[TF_PTS];
  double tfFreq;
  double tfFreqStep;


  /**
   * tfPts must not exceed TF_PTS, the fixed length of gain_theo, or the loop runs past the end of
   * the array.
   */
  public EPITFGainTheoDataSet(int tfPts, double tfFrqStp, int gainTheoDb) {
    tfPoints = tfPts;
    tfFreqStep = tfFrqStp;
    gainTheoDB = gainTheoDb;
    gainTheoDetermined = false;
    gainTheo();
  }

  public double[] gain_theo() {
    gainTheo();
    return gain_theo;
  }

  boolean gainTheo() {

    if(!gainTheoDetermined) {
      Complex s = new Complex(0.0,2.0*Math.PI);
      Complex c1 = new Complex(0.0,0.0);
      Complex c2 = new Complex(0.0,0.0);
      Complex c3 = new Complex(0.0,0.0);
      Complex c4 = new Complex(0.0,0.0);
      Complex cr = new Complex(0.0,0.0);
      tfFreq = 0.0;


      for(int i =0; i < tfPoints; i++) {
        // Point i sits at i*tfFreqStep, so point 0 is at frequency zero. There the gain is k1
        // divided by the product of the four pole magnitudes, which is never zero, so the
        // logarithms below are defined.
        tfFreq = i*tfFreqStep;
        c1.assign(s.times(tfFreq).minus(p1));
        c2.assign(s.times(tfFreq).minus(p2));
        c3.assign(s.times(tfFreq).minus(p3));
        c4.assign(s.times(tfFreq).minus(p4));
        c2.assign(c1.times(c2)); //running product of pole terms
        c3.assign(c2.times(c3)); //running product of pole terms
        c4.assign(c4.times(c3)); //product of all four pole terms
        cr.inverseAssign(c4); //reciprocal of the pole product
        gain_theo[i] = k1*Math.sqrt(cr.re*cr.re+cr.im*cr.im);
      }

      if(gainTheoDB == 0) {
        for(int i =0; i < tfPoints; i++) {
          // Dividing the natural logarithm by ln 10 gives log10, so each point becomes 20·log10 of
          // its gain.
          gain_theo[i] = 20.0*Math.log(gain_theo[i])/2.3025850916887434;
        }
      }
      else if( gainTheoDB == 1) {
        // The loop starts at 1 because gain_theo[0] is the reference for every ratio. It is set to
        // 0 only after the loop, since 0 dB is its value relative to itself.
        for(int i =1; i < tfPoints; i++) {
          gain_theo[i] = 20.0*Math.log(gain_theo[i]/gain_theo[0])/2.3025850916887434;
        }
        gain_theo[0] = 0.0;
      }

    }
    return true;
  }

}
