/*
 * Round-trips integer counts through MiniSeedChannelHolder. write compresses them into Steim-1
 * records and stores the records in a file. The tests then read the file back and compare the
 * samples and header values. They also walk the raw record headers to check sequence numbers and
 * start times, and they check that the reader refuses files with another record length or with no
 * data record.
 */
package kmi.seismic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.LocalDate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kmi.tools.FileBasedIntArray;
import kmi.tools.FileBasedTempDataArray;

public class MiniSeedChannelHolderTest
{
	static final long START = 1100000000123L;	// 2004-11-09 11:33:20.123 UTC

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// writes counts as the converters do and returns the file
	File write(int[] counts, int sps, int exp) throws Exception
	{
		FileBasedTempDataArray samples = new FileBasedTempDataArray("samples", 1000, counts.length);
		for (int i = 0; i < counts.length; i++)
		{
			samples.set(counts[i], i);
			// Every sample gets a clock byte of 80, which the reader later reports as the timing
			// quality.
			samples.setClock((byte) 80, i);
		}
		MiniSeedChannelHolder ms = new MiniSeedChannelHolder(counts.length, exp, sps);
		ms.setStationName("STATION".getBytes());
		ms.setNetworkCode("KM".getBytes());
		ms.setLocationCode("00".getBytes());
		ms.setChannelName("HNZ".getBytes());
		ms.loadData(samples);
		// Splits START into whole seconds and the remaining milliseconds, 123 here.
		ms.setTime((int) (START / 1000), (short) (START % 1000));
		int recs = ms.compress_steim1(false);
		File f = tmp.newFile();
		DataOutputStream os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
		FileBasedIntArray data = ms.getCompressedData();
		// A record is getDataRecLen() bytes, so it holds getDataRecLen()/4 ints; only the words of
		// the recs filled records are written.
		for (int i = 0; i < ms.getDataRecLen() / 4 * recs; i++)
			os.writeInt(data.get(i));
		os.close();
		ms.cleanup();
		samples.cleanup();
		// The record length is 2 to the power exp: exp 9 gives 512 bytes, exp 12 gives 4096.
		assertEquals(recs * (1 << exp), f.length());
		return f;
	}

	// negative values, 1, 2 and 4 byte differences and runs of zeros over many records
	@Test
	public void samplesComeBackThroughSeveralRecords() throws Exception
	{
		int[] counts = new int[3000];
		for (int i = 0; i < counts.length; i++)
			counts[i] = i % 500 < 100 ? 0 : i % 7 == 0 ? -8000000 + i : (int) (-300 + 200000 * Math.sin(i / 9.0));
		File f = write(counts, 40, 9);
		// More than five 512-byte records, so the reader has to join several.
		assertTrue(f.length() / 512 > 5);

		MiniSeedChannelHolder ms = new MiniSeedChannelHolder(9);
		StringBuffer err = new StringBuffer();
		assertTrue(err.toString(), ms.readFile(f.getPath(), err));
		int[] back = new int[ms.getScanCount()];
		for (int i = 0; i < back.length; i++)
			back[i] = ms.getMData(i);
		assertArrayEquals(counts, back);
		assertEquals(40, ms.getSamplerate());
		assertEquals(START, ms.getStartTimeMsec());
		// Only the first five characters of STATION come back.
		assertEquals("STATI", ms.getStationID());
		assertEquals("KM", ms.getNetworkCode());
		assertEquals("00", ms.getLocationID());
		assertEquals("HNZ", ms.getChannelID());
		assertEquals(80, ms.getTimingQuality());
		// Encoding format 10 is Steim-1 and word order 1 is big-endian, as SEED defines them.
		assertEquals(10, ms.getEncodingFormat());
		assertEquals(1, ms.getWordOrder());
		assertEquals(512, ms.getDataRecordLength());
		assertEquals(11, ms.getMonth());
		assertEquals(9, ms.getDay());
		// The 123 ms come back as 1230 units of 100 microseconds.
		assertEquals(1230, ms.get100uSeconds());
	}

	// every record carries its own sequence number and the time of its first sample
	@Test
	public void recordHeadersFollowOnInTime() throws Exception
	{
		int[] counts = new int[2000];
		for (int i = 0; i < counts.length; i++)
			counts[i] = (i * 7919) % 100000 - 50000;
		byte[] b = Files.readAllBytes(write(counts, 100, 9).toPath());
		long expected = START * 10;		// in 100 usec
		for (int r = 0; r < b.length / 512; r++)
		{
			ByteBuffer rec = ByteBuffer.wrap(b, r * 512, 512).slice();
			// Each record starts with a six-digit sequence number counting from 1, followed by the
			// quality letter D.
			assertEquals(String.format("%06dD", r + 1), new String(b, r * 512, 7));
			long day = LocalDate.ofYearDay(rec.getShort(20), rec.getShort(22)).toEpochDay();
			// Builds the record's start from year and day of year at 20 and 22, hour, minute and
			// second at 24 to 26, and the 100-microsecond count at 28.
			long t = (((day * 24 + rec.get(24)) * 60 + rec.get(25)) * 60 + rec.get(26)) * 10000 + rec.getShort(28);
			assertEquals("record " + (r + 1), expected, t);
			// Offset 48 holds blockette type 1000, and its byte at 54 gives the record length as a
			// power of two, 9 for 512 bytes.
			assertEquals(1000, rec.getShort(48));
			assertEquals(9, rec.get(54));
			// Adds the record's sample count from offset 30 at 100 samples per second: 300 samples
			// move it by 300 × 10000 / 100 = 30000 units, three seconds.
			expected += rec.getShort(30) * 10000L / 100;
		}
		// 2000 samples at 100 per second end 20 seconds after START.
		assertEquals((START + 20000) * 10, expected);
	}

	// the reader is told the record length: another length, or no MiniSEED, is refused with the reason
	@Test
	public void refusesOtherRecordLengthsAndOtherFiles() throws Exception
	{
		// exp 12 writes the three samples in 4096-byte records.
		File f = write(new int[] {1, -2, 3}, 100, 12);
		StringBuffer err = new StringBuffer();
		assertFalse(new MiniSeedChannelHolder(9).readFile(f.getPath(), err));
		assertTrue(err.toString(), err.toString().contains("4096"));
		assertTrue(new MiniSeedChannelHolder(12).readFile(f.getPath(), new StringBuffer()));

		File text = tmp.newFile();
		// 512 zero bytes have no valid record header.
		Files.write(text.toPath(), new byte[512]);
		err = new StringBuffer();
		assertFalse(new MiniSeedChannelHolder(9).readFile(text.getPath(), err));
		assertTrue(err.toString(), err.toString().contains("not a data record"));
	}
}
