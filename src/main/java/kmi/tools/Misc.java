package kmi.tools;

import java.io.File;

/**
 * Small helpers shared by the utilities: C-style number parsing, padded
 * number formatting, sleeping and the platform's separators.
 */
public class Misc
{
	/** The platform's line end */
	public static final String EOL = System.getProperty("line.separator");
	/** The platform's path separator */
	public static final String FILESEP = File.separator;

	/**
	 * True when running on Windows
	 */
	public static boolean isWindows()
	{
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	/**
	 * The leading number of a string, as C's atoi reads it: leading blanks are
	 * skipped, then an optional sign and the digits up to the first other
	 * character. Null or text without a leading number gives 0.
	 */
	public static int atoi(String s)
	{
		return (int) atol(s);
	}

	/**
	 * As atoi, for a long.
	 */
	public static long atol(String s)
	{
		if (s == null) return 0;
		int i = 0;
		int len = s.length();
		while (i < len && Character.isWhitespace(s.charAt(i))) i++;
		boolean negative = false;
		if (i < len && (s.charAt(i) == '+' || s.charAt(i) == '-')) {
			negative = s.charAt(i) == '-';
			i++;
		}
		long n = 0;
		while (i < len && s.charAt(i) >= '0' && s.charAt(i) <= '9') {
			n = n * 10 + (s.charAt(i) - '0');
			i++;
		}
		return negative ? -n : n;
	}

	/**
	 * The leading floating point number of a string, as C's atof reads it:
	 * leading blanks, sign, digits, a decimal point and an exponent. Null or
	 * text without a leading number gives 0.
	 */
	public static double atod(String s)
	{
		if (s == null) return 0;
		int i = 0;
		int len = s.length();
		while (i < len && Character.isWhitespace(s.charAt(i))) i++;
		int start = i;
		if (i < len && (s.charAt(i) == '+' || s.charAt(i) == '-')) i++;
		int digits = 0;
		while (i < len && Character.isDigit(s.charAt(i))) { i++; digits++; }
		if (i < len && s.charAt(i) == '.') {
			i++;
			while (i < len && Character.isDigit(s.charAt(i))) { i++; digits++; }
		}
		if (digits == 0) return 0;
		int end = i;
		// An exponent counts only when it has digits
		if (i < len && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
			i++;
			if (i < len && (s.charAt(i) == '+' || s.charAt(i) == '-')) i++;
			if (i < len && Character.isDigit(s.charAt(i))) {
				while (i < len && Character.isDigit(s.charAt(i))) i++;
				end = i;
			}
		}
		return Double.parseDouble(s.substring(start, end));
	}

	/**
	 * As atod.
	 */
	public static double atof(String s)
	{
		return atod(s);
	}

	/**
	 * The number in decimal, zero-padded on the left to at least width
	 * characters, a minus sign included, as C's "%0*d" gives it. For example
	 * itoa(7, 2) is "07" and itoa(123, 2) is "123".
	 */
	public static String itoa(int n, int width)
	{
		StringBuffer sb = new StringBuffer(Long.toString(Math.abs((long) n)));
		while (sb.length() < (n < 0 ? width - 1 : width)) sb.insert(0, '0');
		if (n < 0) sb.insert(0, '-');
		return sb.toString();
	}

	/**
	 * The low digits hex digits of n, upper case and zero-padded.
	 * For example toHex(255, 4) is "00FF".
	 */
	public static String toHex(int n, int digits)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = digits - 1; i >= 0; i--) {
			sb.append(Character.toUpperCase(Character.forDigit(i < 8 ? (n >>> (i * 4)) & 0xf : 0, 16)));
		}
		return sb.toString();
	}

	/**
	 * Sleeps for ms milliseconds; an interrupt ends the sleep early.
	 */
	public static void sleep(long ms)
	{
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
