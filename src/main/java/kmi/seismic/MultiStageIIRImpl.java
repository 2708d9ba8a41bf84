package kmi.seismic;

/**
 * IIR filter stages in cascade, each stage's output the next one's input.
 * A stage with coefficients b[0..n] and a[0..m] gives
 * y[i] = b[0]x[i] + ... + b[n]x[i-n] + a[1]y[i-1] + ... + a[m]y[i-m]
 * (a[0] is 1 and not used).
 */
public class MultiStageIIRImpl extends Filter
{
	private double[][] _b = new double[0][];
	private double[][] _a = new double[0][];
	private double[][] _x = new double[0][];	// past inputs of each stage, newest first
	private double[][] _y = new double[0][];	// past outputs of each stage, newest first

	public MultiStageIIRImpl(int stages)
	{
		setStages(stages);
	}

	/**
	 * Sets the number of stages; each stage then needs its coefficients.
	 */
	public void setStages(int stages)
	{
		_b = new double[stages][0];
		_a = new double[stages][0];
		_x = new double[stages][0];
		_y = new double[stages][0];
	}

	public void setCoefficients(int stage, double[] b, double[] a)
	{
		_b[stage] = b.clone();
		_a[stage] = a.clone();
		_x[stage] = new double[b.length];
		_y[stage] = new double[a.length];
	}

	public void reset()
	{
		for (int s = 0; s < _b.length; ++s) {
			_x[s] = new double[_b[s].length];
			_y[s] = new double[_a[s].length];
		}
		_filtered = 0;
	}

	public void filter(int sample)
	{
		double v = sample;

		for (int s = 0; s < _b.length; ++s) {
			double[] x = _x[s];
			double[] y = _y[s];

			if (x.length > 0) {
				System.arraycopy(x, 0, x, 1, x.length - 1);
				x[0] = v;
			}

			double out = 0;
			for (int k = 0; k < x.length; ++k) {
				out += _b[s][k] * x[k];
			}
			// y[k-1] holds the output k samples back
			for (int k = 1; k < _a[s].length; ++k) {
				out += _a[s][k] * y[k - 1];
			}

			if (y.length > 0) {
				System.arraycopy(y, 0, y, 1, y.length - 1);
				y[0] = out;
			}
			v = out;
		}
		_filtered = v;
	}
}
