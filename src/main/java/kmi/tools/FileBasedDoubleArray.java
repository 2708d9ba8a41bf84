package kmi.tools;

/**
 * An array of doubles whose elements past the first ramSamples live in a
 * temporary file, so long records don't need the heap.
 */
public class FileBasedDoubleArray extends FileBasedArray
{
	private double[] _ram;

	/**
	 * @param tempName prefix of the temporary file's name
	 * @param ramSamples the most elements kept in RAM
	 * @param size the number of elements expected; more may be set
	 */
	public FileBasedDoubleArray(String tempName, int ramSamples, int size)
	{
		super(tempName, ramSamples, size, 8);
		_ram = new double[_ramSize];
	}

	public void set(double value, int index)
	{
		if (index < _ramSize)
			_ram[index] = value;
		else {
			int off = fileOffset(index, true);
			_page.putDouble(off, value);
		}
	}

	public double get(int index)
	{
		if (index < _ramSize)
			return _ram[index];
		int off = fileOffset(index, false);
		return _page.getDouble(off);
	}

	/**
	 * Frees the RAM part and deletes the temporary file.
	 */
	public void cleanup()
	{
		_ram = null;
		closeFile();
	}
}
