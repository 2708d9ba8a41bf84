package kmi.tools;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

/**
 * The common part of the file-based arrays: elements from ramSamples on live
 * in a temporary file of fixed-size records, read and written a page at a
 * time. Elements never written read as 0.
 */
abstract class FileBasedArray
{
	static final int PAGE_RECORDS = 8192;

	private final String _tempName;
	private final int _recordSize;
	/** The number of elements held in RAM */
	final int _ramSize;
	private File _tempFile = null;
	private RandomAccessFile _file = null;
	/** The page of the file in use, PAGE_RECORDS records from record _pageFirst */
	ByteBuffer _page = null;
	private long _pageFirst = -1;
	private boolean _dirty = false;

	FileBasedArray(String tempName, int ramSamples, int size, int recordSize)
	{
		_tempName = tempName;
		_recordSize = recordSize;
		_ramSize = Math.max(0, Math.min(ramSamples, size));
	}

	/**
	 * The byte offset in _page of element index, which is past the RAM part,
	 * after loading its page.
	 */
	int fileOffset(int index, boolean write)
	{
		long rec = (long)index - _ramSize;
		long first = rec - rec % PAGE_RECORDS;
		try {
			if (first != _pageFirst) {
				flush();
				if (_file == null) {
					_tempFile = File.createTempFile(_tempName, ".tmp");
					_tempFile.deleteOnExit();
					_file = new RandomAccessFile(_tempFile, "rw");
					_page = ByteBuffer.allocate(PAGE_RECORDS * _recordSize);
				}
				byte[] b = _page.array();
				java.util.Arrays.fill(b, (byte)0);
				long pos = first * _recordSize;
				if (pos < _file.length()) {
					_file.seek(pos);
					int n = 0;
					int r;
					while (n < b.length && (r = _file.read(b, n, b.length - n)) > 0) {
						n += r;
					}
				}
				_pageFirst = first;
			}
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		if (write) {
			_dirty = true;
		}
		return (int)(rec - first) * _recordSize;
	}

	private void flush() throws IOException
	{
		if (_dirty) {
			_file.seek(_pageFirst * _recordSize);
			_file.write(_page.array());
			_dirty = false;
		}
	}

	/**
	 * Closes and deletes the temporary file.
	 */
	void closeFile()
	{
		try {
			if (_file != null) {
				_file.close();
			}
		}
		catch (IOException e) {
		}
		if (_tempFile != null) {
			_tempFile.delete();
		}
		_file = null;
		_tempFile = null;
		_page = null;
		_pageFirst = -1;
		_dirty = false;
	}
}
