package kmi.tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

/**
 * A settings file of key=value lines. read() loads it; the getters give a
 * default for a missing or unreadable value. setValue writes the whole file
 * at once, so a set value is kept without a call to write(), unless
 * setDeferredWrite(true) holds the writes until write() is called.
 */
public class ConfigFile extends Parameters
{
	private String _fileName;
	private boolean _deferredWrite = false;

	public ConfigFile(String fileName)
	{
		_fileName = fileName;
	}

	/**
	 * Loads the key=value lines of the file. Lines without '=' are skipped.
	 * @throws FileNotFoundException if the file is missing
	 */
	public void read() throws IOException
	{
		BufferedReader in = new BufferedReader(new FileReader(_fileName));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				int ix = line.indexOf('=');
				if (ix > 0) {
					_values.put(line.substring(0, ix).trim(), line.substring(ix + 1).trim());
				}
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Writes every value to the file, one key=value line each.
	 */
	public void write() throws IOException
	{
		BufferedWriter out = new BufferedWriter(new FileWriter(_fileName));
		try {
			for (Map.Entry<String, String> e : _values.entrySet()) {
				out.write(e.getKey() + "=" + e.getValue());
				out.newLine();
			}
		} finally {
			out.close();
		}
	}

	/**
	 * When true, setValue no longer writes the file; write() does.
	 */
	public void setDeferredWrite(boolean deferred)
	{
		_deferredWrite = deferred;
	}

	/**
	 * Sets a value, and writes the file unless writes are deferred. A failed
	 * write keeps the value in memory.
	 */
	public void setValue(String key, String value)
	{
		_values.put(key, value);
		if (!_deferredWrite) {
			try {
				write();
			} catch (IOException e) {
			}
		}
	}

	public double getDouble(String key, double defaultValue)
	{
		try {
			return Double.parseDouble(getValue(key, "" + defaultValue));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * True for a stored "true" in any case, false for any other stored value.
	 */
	public boolean getBoolean(String key, boolean defaultValue)
	{
		String s = getValue(key, null);
		return s == null ? defaultValue : s.equalsIgnoreCase("true");
	}
}
