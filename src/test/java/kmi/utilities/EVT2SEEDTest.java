/*
 * Runs EVT2SEED.main on temporary folders of EVT files made by TestEvt, then reads each MiniSEED
 * output back with MiniSeedChannelHolder to compare samples, rate, start time and IDs. Each output
 * is named from its input file, the 1-based position of the used channel and the channel ID.
 * Further tests cover channels moved to other physical channels, an output file that can't be
 * written, and bad arguments reported on standard error.
 */
package kmi.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kmi.altus.GenericEvent;
import kmi.seismic.MiniSeedChannelHolder;

public class EVT2SEEDTest
{
	static final long START = 1700000000250L;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Repeatable counts: a large sine shifted by seed, minus i mod 5, so neighbouring values don't
	 * follow a pure sine.
	 */
	static int[] counts(int n, int seed)
	{
		int[] c = new int[n];
		for (int i = 0; i < n; i++)
			c[i] = (int) (-1000 + 900000 * Math.sin((i + seed) / 13.0)) - (i % 5);
		return c;
	}

	static MiniSeedChannelHolder read(File f) throws Exception
	{
		// Reads files of 512-byte records, exponent 9.
		MiniSeedChannelHolder ms = new MiniSeedChannelHolder(9);
		StringBuffer err = new StringBuffer();
		assertTrue(err.toString(), ms.readFile(f.getPath(), err));
		return ms;
	}

	static int[] samples(MiniSeedChannelHolder ms)
	{
		int[] s = new int[ms.getScanCount()];
		for (int i = 0; i < s.length; i++)
			s[i] = ms.getMData(i);
		return s;
	}

	/**
	 * Rewrites an EVT file with its used channels on the given physical channels (1-based),
	 * each with a channel ID, network and location code.
	 */
	static void placeChannels(File evt, int[] physical, String[] ids) throws Exception
	{
		// Loads the samples as well as the header, so writing back keeps the recorded data.
		GenericEvent ge = new GenericEvent();
		ge.loadFromFile(evt.getPath());
		ge.readTimeSeriesFromFile(evt.getPath(), new StringBuffer());
		int bitmap = 0;
		for (int i = 0; i < physical.length; i++)
		{
			// Physical channels are 1-based here and 0-based in GenericEvent: channel 2 sets bit
			// 1, so {2, 4} gives bitmap 0b1010.
			bitmap |= 1 << (physical[i] - 1);
			ge.setChannelID(ids[i], physical[i] - 1);
			ge.setChannelNetworkCode("N" + i, physical[i] - 1);
			ge.setChannelLocationCode("L" + i, physical[i] - 1);
		}
		ge.setHeaderChannelBitmap(bitmap);
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(evt)));
		ge.writeHeader(out);
		ge.writeData(out, false);
		out.close();
	}

	// EVT2SEED inDir outDir: each used channel of each EVT file comes back with its samples, rate and start
	@Test
	public void convertsEveryEvtFileOfTheFolder() throws Exception
	{
		File in = tmp.newFolder("evt");
		File out = tmp.newFolder("seed");
		// Two channels of 2500 samples go into a.evt and one channel of 300 samples into b.EVT,
		// whose extension is upper case.
		int[][] a = {counts(2500, 0), counts(2500, 40)};
		int[][] b = {counts(300, 7)};
		TestEvt.write(new File(in, "a.evt"), 11, 100, START, a);
		TestEvt.write(new File(in, "b.EVT"), 12, 200, START + 5000, b);

		EVT2SEED.main(new String[] {in.getPath(), out.getPath()});

		String[] names = out.list();
		Arrays.sort(names);
		// Names are the input name without its extension, an underscore, the used channel's
		// 1-based position, a dot and the channel ID; C1 and C2 are the IDs expected when none is
		// set.
		assertArrayEquals(new String[] {"a_1.C1", "a_2.C2", "b_1.C1"}, names);
		for (int ch = 0; ch < 2; ch++)
		{
			MiniSeedChannelHolder ms = read(new File(out, "a_" + (ch + 1) + ".C" + (ch + 1)));
			assertArrayEquals(a[ch], samples(ms));
			assertEquals(100, ms.getSamplerate());
			assertEquals(START, ms.getStartTimeMsec());
			// Both channels of a.evt carry the station ID ST11.
			assertEquals("ST11", ms.getStationID());
		}
		MiniSeedChannelHolder ms = read(new File(out, "b_1.C1"));
		assertArrayEquals(b[0], samples(ms));
		assertEquals(200, ms.getSamplerate());
		assertEquals(START + 5000, ms.getStartTimeMsec());
	}

	// the IDs of a used channel are those of its physical channel
	@Test
	public void namesChannelsByTheirPhysicalChannel() throws Exception
	{
		File in = tmp.newFolder("evt");
		File out = tmp.newFolder("seed");
		File evt = TestEvt.write(new File(in, "c.evt"), 13, 100, START, new int[][] {counts(100, 0), counts(100, 3)});
		placeChannels(evt, new int[] {2, 4}, new String[] {"HNN", "HNE"});

		EVT2SEED.main(new String[] {in.getPath(), out.getPath()});

		// The second used channel is on physical channel 4, so its file takes that channel's ID
		// HNE, network N1 and location L1, but keeps 2 in its name.
		MiniSeedChannelHolder ms = read(new File(out, "c_2.HNE"));
		assertEquals("HNE", ms.getChannelID());
		assertEquals("N1", ms.getNetworkCode());
		assertEquals("L1", ms.getLocationID());
		assertArrayEquals(counts(100, 3), samples(ms));
	}

	// an output file that cannot be written is reported, the other channels are still written
	@Test
	public void reportsAnOutputFileThatCannotBeWritten() throws Exception
	{
		File in = tmp.newFolder("evt");
		File out = tmp.newFolder("seed");
		TestEvt.write(new File(in, "a.evt"), 11, 100, START, new int[][] {counts(100, 0), counts(100, 3)});
		// A folder with the first output's name stops that file from being written.
		new File(out, "a_1.C1").mkdir();
		PrintStream err = System.err;
		ByteArrayOutputStream msgs = new ByteArrayOutputStream();
		// Standard error is captured to read the report, and the finally block restores it even if
		// main throws.
		System.setErr(new PrintStream(msgs, true));
		try
		{
			EVT2SEED.main(new String[] {in.getPath(), out.getPath()});
		}
		finally
		{
			System.setErr(err);
		}
		String text = msgs.toString();
		assertTrue(text, text.contains("a_1.C1"));
		// The second channel is still written although the first one failed.
		assertArrayEquals(counts(100, 3), samples(read(new File(out, "a_2.C2"))));
	}

	// a wrong argument count or a missing folder is reported and nothing is written
	@Test
	public void reportsBadArguments() throws Exception
	{
		File out = tmp.newFolder("seed");
		PrintStream err = System.err;
		ByteArrayOutputStream msgs = new ByteArrayOutputStream();
		System.setErr(new PrintStream(msgs, true));
		try
		{
			// One argument only, a missing input folder, then a missing output folder, each
			// expected to be reported with its own message.
			EVT2SEED.main(new String[] {out.getPath()});
			EVT2SEED.main(new String[] {new File(tmp.getRoot(), "none").getPath(), out.getPath()});
			EVT2SEED.main(new String[] {out.getPath(), new File(tmp.getRoot(), "none").getPath()});
		}
		finally
		{
			System.setErr(err);
		}
		String text = msgs.toString();
		assertTrue(text, text.contains("Usage: EVT2SEED inputDirectory outputDirectory"));
		assertTrue(text, text.contains("Arg1 is not a directory"));
		assertTrue(text, text.contains("Arg2 is not a directory"));
		// None of the three calls wrote anything into the existing folder.
		assertEquals(0, out.list().length);
	}
}
