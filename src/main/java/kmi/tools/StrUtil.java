package kmi.tools;

/**
 * String helpers
 */
public class StrUtil
{
	/**
	 * Replaces every occurrence of from in sb, at or after index start, with
	 * to. The search goes on after each inserted text, so to is never searched.
	 * @return True if anything was replaced
	 */
	public static boolean stringBufferReplace(StringBuffer sb, int start, String from, String to)
	{
		boolean changed = false;
		int ix = sb.indexOf(from, start);
		while (ix >= 0) {
			sb.replace(ix, ix + from.length(), to);
			changed = true;
			ix = sb.indexOf(from, ix + to.length());
		}
		return changed;
	}
}
