/*
 * Runs K2MSEED's main on EVT files made by TestEvt and reads back the MiniSEED files it writes
 * under the station folder in the working directory. The tests check file names, start times,
 * channel and station codes and samples. removeOutput deletes that folder after each test, so no
 * run sees files left by an earlier one.
 */
package kmi.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kmi.seismic.MiniSeedChannelHolder;

public class K2MSEEDTest
{
	/**
	 * Thirty seconds before 23:00, so a minute of data crosses into the next hour.
	 */
	static final long START = 1700002770250L;	// 2023-11-14 22:59:30.250 UTC
	// K2MSEED writes under the working folder
	static final File STATION = new File("H4KMS");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void removeOutput()
	{
		delete(STATION);
	}

	/**
	 * Works depth first: children are deleted before their folder, because a folder must be empty
	 * to be deleted. listFiles gives null for a plain or missing file, which ends the recursion.
	 */
	static void delete(File f)
	{
		File[] kids = f.listFiles();
		if (kids != null)
			for (File k : kids)
				delete(k);
		f.delete();
	}

	// K2MSEED file.evt -nSTA: a minute across an hour gives two hourly files a channel under STA/Data/DyyMMdd/
	@Test
	public void splitsChannelsIntoHourlyFiles() throws Exception
	{
		// 6000 scans at 100 sps last 60 s and split into two 3000-scan halves: hour 22 from START
		// and hour 23 from START + 30000.
		int[][] counts = {EVT2SEEDTest.counts(6000, 0), EVT2SEEDTest.counts(6000, 9)};
		File evt = TestEvt.write(tmp.newFile("hour.evt"), 21, 100, START, counts);

		K2MSEED.main(new String[] {evt.getPath(), "-n" + STATION.getName()});

		File dir = new File(STATION, "Data" + File.separator + "D231114");
		String[] names = dir.list();
		// The order of list() is not fixed, so the names are sorted, which puts both hour-22
		// channels first; hence names[ch] and names[ch + 2].
		Arrays.sort(names);
		assertArrayEquals(new String[] {"2023111422.H4KMS.ch01", "2023111422.H4KMS.ch02", "2023111423.H4KMS.ch01",
				"2023111423.H4KMS.ch02"}, names);
		for (int ch = 0; ch < 2; ch++)
		{
			MiniSeedChannelHolder first = EVT2SEEDTest.read(new File(dir, names[ch]));
			MiniSeedChannelHolder second = EVT2SEEDTest.read(new File(dir, names[ch + 2]));
			assertEquals(START, first.getStartTimeMsec());
			assertEquals(START + 30000, second.getStartTimeMsec());
			assertEquals("c0" + (ch + 1), second.getChannelID());
			assertEquals("H4KMS", second.getStationID());
			int[] all = new int[6000];
			System.arraycopy(EVT2SEEDTest.samples(first), 0, all, 0, 3000);
			System.arraycopy(EVT2SEEDTest.samples(second), 0, all, 3000, 3000);
			assertArrayEquals(counts[ch], all);
		}
	}

	// a rate without its own channel code, such as 50 sps, still gives its hourly files
	@Test
	public void convertsARateWithoutItsOwnChannelCode() throws Exception
	{
		int[][] counts = {EVT2SEEDTest.counts(500, 0)};
		// 500 scans at 50 sps last 10 s, all inside hour 22, so a single ch01 file is expected.
		File evt = TestEvt.write(tmp.newFile("fifty.evt"), 21, 50, START, counts);

		K2MSEED.main(new String[] {evt.getPath(), "-n" + STATION.getName()});

		MiniSeedChannelHolder ms = EVT2SEEDTest.read(new File(STATION, "Data" + File.separator + "D231114" + File.separator
				+ "2023111422.H4KMS.ch01"));
		assertEquals(50, ms.getSamplerate());
		assertArrayEquals(counts[0], EVT2SEEDTest.samples(ms));
	}

	// an hourly file that cannot be written is reported, and the next channel is still written
	@Test
	public void reportsAnHourlyFileThatCannotBeWritten() throws Exception
	{
		int[][] counts = {EVT2SEEDTest.counts(6000, 0), EVT2SEEDTest.counts(6000, 9)};
		File evt = TestEvt.write(tmp.newFile("hour.evt"), 21, 100, START, counts);
		File dir = new File(STATION, "Data" + File.separator + "D231114");
		// A folder with the name of the hour-23 ch01 file keeps that file from being written.
		new File(dir, "2023111423.H4KMS.ch01").mkdirs();
		PrintStream out = System.out;
		ByteArrayOutputStream msgs = new ByteArrayOutputStream();
		// Standard output is captured with autoflush and restored in finally, even if main throws.
		System.setOut(new PrintStream(msgs, true));
		try
		{
			K2MSEED.main(new String[] {evt.getPath(), "-n" + STATION.getName()});
		}
		finally
		{
			System.setOut(out);
		}

		String text = msgs.toString();
		assertTrue(text, text.contains("* Cannot write 2023111423.H4KMS.ch01"));
		MiniSeedChannelHolder second = EVT2SEEDTest.read(new File(dir, "2023111423.H4KMS.ch02"));
		assertEquals(START + 30000, second.getStartTimeMsec());
	}
}
