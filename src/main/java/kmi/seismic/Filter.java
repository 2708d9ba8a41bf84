package kmi.seismic;

/**
 * A digital filter fed one sample at a time: filter() takes the next input
 * sample and filtered() gives the output for it.
 */
public abstract class Filter
{
	protected double _filtered = 0;

	/**
	 * Clears the filter's memory of earlier samples.
	 */
	public abstract void reset();

	/**
	 * Takes the next input sample.
	 */
	public abstract void filter(int sample);

	/**
	 * @return the output for the last input sample
	 */
	public double filtered()
	{
		return _filtered;
	}
}
