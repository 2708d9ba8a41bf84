package kmi.tools;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A set of key=value parameters, such as a unit's console lists in reply to
 * "rtparams". The getters give a default for a missing or unreadable value.
 */
public class Parameters
{
	protected Map<String, String> _values = new LinkedHashMap<String, String>();

	/**
	 * Sets a value, replacing any earlier one of the same key.
	 */
	public void setValue(String key, String value)
	{
		_values.put(key.trim(), value.trim());
	}

	/**
	 * The value of a key, or null when it is missing.
	 */
	public String getValue(String key)
	{
		return _values.get(key);
	}

	public String getValue(String key, String defaultValue)
	{
		String s = _values.get(key);
		return s == null ? defaultValue : s;
	}

	public int getInt(String key, int defaultValue)
	{
		try {
			return Integer.parseInt(getValue(key, "" + defaultValue));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
