package kmi.tools;

/**
 * A complex number with public parts. minus and times give a new number; assign and
 * inverseAssign change this one, so a number can be used as a running result.
 */
public class Complex {

  public double re;
  public double im;

  public Complex(double re, double im) {
    this.re = re;
    this.im = im;
  }

  public Complex minus(Complex c) {
    return new Complex(re - c.re, im - c.im);
  }

  public Complex times(Complex c) {
    return new Complex(re*c.re - im*c.im, re*c.im + im*c.re);
  }

  public Complex times(double d) {
    return new Complex(re*d, im*d);
  }

  /**
   * Copies c into this number.
   */
  public void assign(Complex c) {
    re = c.re;
    im = c.im;
  }

  /**
   * Sets this number to 1/c; c may be this number itself. 1/0 gives infinite or NaN parts.
   */
  public void inverseAssign(Complex c) {
    double d = c.re*c.re + c.im*c.im;
    double r = c.re/d;
    im = -c.im/d;
    re = r;
  }
}
