/*
 * Builds a SACChannelHolder from four counts at 200 samples per second and writes its header and
 * samples to memory. It then checks fields by byte position: floats and ints from offset 0,
 * strings from offset 440, and samples as floats from offset 632.
 */
package kmi.seismic;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

import org.junit.Test;

import kmi.tools.FileBasedTempDataArray;

public class SACChannelHolderTest
{
	/**
	 * Reads a fixed-width header string and strips its space padding.
	 */
	static String k(byte[] b, int off, int len)
	{
		return new String(b, off, len).trim();
	}

	// the SAC header: word and byte positions, undefined fields, derived values, then the samples
	@Test
	public void headerFieldsAndSamplesLandInPlace() throws Exception
	{
		int[] counts = {-5, 10, 3, -20};
		FileBasedTempDataArray data = new FileBasedTempDataArray("samples", 10, 10);
		for (int i = 0; i < counts.length; i++)
			data.set(counts[i], i);
		SACChannelHolder sac = new SACChannelHolder(counts.length, 200);
		sac.setStationName("ST42".getBytes());
		sac.setNetworkCode("NW".getBytes());
		sac.setInstrumentType("K2".getBytes());
		sac.setChannelNumber(3);
		sac.setChannelName("".getBytes());
		sac.setLeftHandRule(32);
		sac.setChannelBitWt(0.25);
		sac.loadData(data);
		sac.setTime(1100000000, (short) 123);	// 2004-11-09 (day 314) 11:33:20.123 UTC
		sac.setLatitude(45.5f);
		sac.setDepth(120);
		sac.setAzimuth(90);
		sac.setIncident(90);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(bytes);
		sac.writeHeader(os);
		sac.writeSamples(os);
		byte[] b = bytes.toByteArray();
		// The header is 632 bytes, and each sample adds a 4-byte float.
		assertEquals(632 + 4 * counts.length, b.length);
		ByteBuffer f = ByteBuffer.wrap(b);

		// 1 / 200 samples per second gives 0.005 s.
		assertEquals(0.005f, f.getFloat(0), 1e-9);			// DELTA
		assertEquals(-20f, f.getFloat(4), 0);				// DEPMIN
		assertEquals(10f, f.getFloat(8), 0);				// DEPMAX
		assertEquals(0.25f, f.getFloat(12), 0);				// SCALE
		assertEquals(0f, f.getFloat(20), 0);				// B
		// E is B plus three sample intervals: 3 × 0.005 = 0.015 s.
		assertEquals(0.015f, f.getFloat(24), 1e-6);			// E
		// -12345 marks a field that isn't set, both as a float and as a string.
		assertEquals(-12345f, f.getFloat(28), 0);			// O undefined
		assertEquals(45.5f, f.getFloat(31 * 4), 0);			// STLA
		assertEquals(120f, f.getFloat(33 * 4), 0);			// STEL
		// The mean of -5, 10, 3 and -20 is -12 / 4 = -3.
		assertEquals(-3f, f.getFloat(56 * 4), 0);			// DEPMEN
		assertEquals(90f, f.getFloat(57 * 4), 0);			// CMPAZ
		assertEquals(0f, f.getFloat(58 * 4), 0);			// CMPINC: a vertical sensor
		// Day 314 and 123 ms come from the seconds and milliseconds passed to setTime; 6 is the
		// header version.
		int[] time = {2004, 314, 11, 33, 20, 123, 6};		// NZYEAR..NZMSEC, NVHDR
		for (int i = 0; i < time.length; i++)
			assertEquals(time[i], f.getInt(280 + 4 * i));
		assertEquals(4, f.getInt(79 * 4));					// NPTS
		assertEquals(1, f.getInt(85 * 4));					// IFTYPE = ITIME
		assertEquals(9, f.getInt(87 * 4));					// IZTYPE = IB
		assertEquals(1, f.getInt(105 * 4));					// LEVEN
		assertEquals(1, f.getInt(106 * 4));					// LPSPOL
		assertEquals("ST42", k(b, 440, 8));					// KSTNM
		assertEquals("-12345", k(b, 448, 16));				// KEVNM undefined
		// The empty channel name is replaced by CH and the channel number in two digits, giving
		// CH03.
		assertEquals("CH03", k(b, 600, 8));					// KCMPNM by number
		assertEquals("NW", k(b, 608, 8));					// KNETWK
		assertEquals("K2", k(b, 624, 8));					// KINST
		for (int i = 0; i < counts.length; i++)
			assertEquals(counts[i], f.getFloat(632 + 4 * i), 0);
	}
}
