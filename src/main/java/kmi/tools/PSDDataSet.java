package kmi.tools;

/**
 * The power spectral density of a series of samples, in counts squared per
 * Hz, one-sided, at the frequencies above 0 up to half the sample rate.
 * Welch's method: the samples are cut into half-overlapping segments of a
 * power of two long (the longest that gives at least 7 segments), each
 * segment has its mean removed and a Hann window applied, and the segments'
 * periodograms are averaged.
 */
public class PSDDataSet
{
	private double[] _freq = new double[0];
	private double[] _psd = new double[0];

	public PSDDataSet(double[] counts, int sps)
	{
		int n = counts.length;
		int seg = 1;
		while (seg * 2 <= n / 4) {
			seg *= 2;
		}
		if (seg < 2 || sps <= 0) {
			return;
		}

		double[] window = new double[seg];
		double windowPower = 0;
		for (int i = 0; i < seg; ++i) {
			window[i] = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / seg);
			windowPower += window[i] * window[i];
		}

		int points = seg / 2;
		double[] sum = new double[points + 1];
		int segments = 0;
		for (int start = 0; start + seg <= n; start += seg / 2) {
			double mean = 0;
			for (int i = 0; i < seg; ++i) {
				mean += counts[start + i];
			}
			mean /= seg;

			double[] re = new double[seg];
			double[] im = new double[seg];
			for (int i = 0; i < seg; ++i) {
				re[i] = (counts[start + i] - mean) * window[i];
			}
			TFDataSet.fft(re, im);
			for (int k = 1; k <= points; ++k) {
				sum[k] += re[k] * re[k] + im[k] * im[k];
			}
			++segments;
		}

		_freq = new double[points];
		_psd = new double[points];
		for (int k = 1; k <= points; ++k) {
			// both sides of the spectrum, except at half the sample rate
			double sides = (k == points) ? 1 : 2;
			_freq[k - 1] = (double) k * sps / seg;
			_psd[k - 1] = Math.max(Double.MIN_NORMAL, sides * sum[k] / (segments * sps * windowPower));
		}
	}

	public int psdPoints()
	{
		return _psd.length;
	}

	public double psdFreqAt(int i)
	{
		return _freq[i];
	}

	public double psdValueAt(int i)
	{
		return _psd[i];
	}

	public double[] psdValues()
	{
		return _psd;
	}
}
