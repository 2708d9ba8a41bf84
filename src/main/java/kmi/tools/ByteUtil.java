package kmi.tools;

/**
 * Byte order helpers
 */
public class ByteUtil
{
	/**
	 * The int with its four bytes in reverse order
	 */
	public static int swapInt(int n)
	{
		return Integer.reverseBytes(n);
	}

	/**
	 * Stores the low 16 bits of n at buf[offset], most significant byte first
	 */
	public static void stuff2ByteInt(int n, byte[] buf, int offset)
	{
		buf[offset] = (byte) (n >> 8);
		buf[offset + 1] = (byte) n;
	}

	/**
	 * The unsigned 16-bit number at buf[offset], most significant byte first
	 */
	public static int toInt2(byte[] buf, int offset)
	{
		return ((buf[offset] & 0xff) << 8) | (buf[offset + 1] & 0xff);
	}
}
