package kmi.smarts.lib;

import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.zip.CRC32;

/**
 * A QSCD packet as QSCDClient sends it and QSCDHost checks it.
 * <p>
 * Layout, 8 bytes, numbers big-endian:
 * <pre>
 *   bytes 0-3  time, seconds since 1970-01-01 UTC (signed int)
 *   bytes 4-7  CRC-32 (java.util.zip.CRC32) of bytes 0-3
 * </pre>
 */
public class QSCDPacket
{
	private static final int TIME = 0;
	private static final int CRC = 4;
	private static final int PKT_SIZE = 8;
	private byte[] _pkt = new byte[PKT_SIZE];

	public QSCDPacket()
	{
	}

	/**
	 * A received packet: its first getPktSize() bytes are copied.
	 */
	public QSCDPacket(byte[] pkt)
	{
		System.arraycopy(pkt, 0, _pkt, 0, Math.min(pkt.length, PKT_SIZE));
	}

	public static int getPktSize()
	{
		return PKT_SIZE;
	}

	public byte[] getPkt()
	{
		return _pkt;
	}

	public void setTime(int epochSec)
	{
		ByteBuffer.wrap(_pkt).putInt(TIME, epochSec);
	}

	/**
	 * Stores the CRC of the rest of the packet.
	 */
	public void setCRC()
	{
		ByteBuffer.wrap(_pkt).putInt(CRC, (int)calcCRC());
	}

	/**
	 * The CRC of the rest of the packet, as it is now
	 */
	public long calcCRC()
	{
		CRC32 crc = new CRC32();
		crc.update(_pkt, 0, CRC);
		return crc.getValue();
	}

	/**
	 * The CRC stored in the packet
	 */
	public long getCRC()
	{
		return ByteBuffer.wrap(_pkt).getInt(CRC) & 0xffffffffL;
	}

	public boolean checkCRC()
	{
		return calcCRC() == getCRC();
	}

	public String toString()
	{
		int time = ByteBuffer.wrap(_pkt).getInt(TIME);
		return "QSCD packet: time " + time + " (" + Instant.ofEpochSecond(time) + "), CRC " + getCRC();
	}
}
