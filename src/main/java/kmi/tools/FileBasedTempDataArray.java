package kmi.tools;

/**
 * Time-series samples, each an int with a clock-quality byte, whose
 * elements past the first ramSamples live in a temporary file, so long
 * records don't need the heap.
 */
public class FileBasedTempDataArray extends FileBasedIntArray
{
	private byte[] _clock;

	/**
	 * @param tempName prefix of the temporary file's name
	 * @param ramSamples the most elements kept in RAM
	 * @param size the number of elements expected; more may be set
	 */
	public FileBasedTempDataArray(String tempName, int ramSamples, int size)
	{
		super(tempName, ramSamples, size, 5);
		_clock = new byte[_ramSize];
	}

	/**
	 * Sets the clock quality of sample index.
	 */
	public void setClock(byte clock, int index)
	{
		if (index < _ramSize)
			_clock[index] = clock;
		else {
			int off = fileOffset(index, true);
			_page.put(off + 4, clock);
		}
	}

	public byte getClock(int index)
	{
		if (index < _ramSize)
			return _clock[index];
		int off = fileOffset(index, false);
		return _page.get(off + 4);
	}

	/**
	 * Frees the RAM part and deletes the temporary file.
	 */
	public void cleanup()
	{
		_clock = null;
		super.cleanup();
	}
}
