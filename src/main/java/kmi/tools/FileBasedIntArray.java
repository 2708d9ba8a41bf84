package kmi.tools;

/**
 * An array of ints whose elements past the first ramSamples live in a
 * temporary file, so long records don't need the heap.
 */
public class FileBasedIntArray extends FileBasedArray
{
	private int[] _ram;

	/**
	 * @param tempName prefix of the temporary file's name
	 * @param ramSamples the most elements kept in RAM
	 * @param size the number of elements expected; more may be set
	 */
	public FileBasedIntArray(String tempName, int ramSamples, int size)
	{
		this(tempName, ramSamples, size, 4);
	}

	/**
	 * @param width bytes an element takes in the file, the int first
	 */
	protected FileBasedIntArray(String tempName, int ramSamples, int size, int width)
	{
		super(tempName, ramSamples, size, width);
		_ram = new int[_ramSize];
	}

	public void set(int value, int index)
	{
		if (index < _ramSize)
			_ram[index] = value;
		else {
			int off = fileOffset(index, true);
			_page.putInt(off, value);
		}
	}

	public int get(int index)
	{
		if (index < _ramSize)
			return _ram[index];
		int off = fileOffset(index, false);
		return _page.getInt(off);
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
