package kmi.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class K2SACTest
{
	static final long START = 1700000000250L;	// 2023, day 318, 22:13:20.250 UTC
	static final int[][] COUNTS = {{-3, 0, 8000000, -8000000, 77}, {1, -1, 2, -2, 3}};

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * An EVT file of unit 31 with COUNTS on the physical channels 2 and 4, named HNN and HNE.
	 */
	static File evt(File file) throws Exception
	{
		TestEvt.write(file, 31, 50, START, COUNTS);
		EVT2SEEDTest.placeChannels(file, new int[] {2, 4}, new String[] {"HNN", "HNE"});
		return file;
	}

	static String k(byte[] b, int off, int len)
	{
		return new String(b, off, len).trim();
	}

	/**
	 * Checks a SAC file against the EVT file's header and one channel's counts.
	 */
	static void checkSac(File sac, String net, String chan, String origName, int[] counts) throws Exception
	{
		byte[] b = Files.readAllBytes(sac.toPath());
		ByteBuffer f = ByteBuffer.wrap(b);
		assertEquals(632 + 4 * counts.length, b.length);
		assertEquals(0.02f, f.getFloat(0), 1e-9);							// DELTA
		assertArrayEquals(new int[] {2023, 318, 22, 13, 20, 250, 6, -12345, -12345, counts.length},
				new int[] {f.getInt(280), f.getInt(284), f.getInt(288), f.getInt(292), f.getInt(296), f.getInt(300),
						f.getInt(304), f.getInt(308), f.getInt(312), f.getInt(316)});
		assertEquals("ST31", k(b, 440, 8));
		assertEquals(origName, k(b, 448, 16));
		assertEquals("31", k(b, 584, 8));										// KUSER1: unit serial
		assertEquals(chan, k(b, 600, 8));
		assertEquals(net, k(b, 608, 8));
		assertEquals("K2", k(b, 624, 8));
		for (int i = 0; i < counts.length; i++)
			assertEquals(counts[i], f.getFloat(632 + 4 * i), 0);
	}

	// K2SAC file.evt [-wNET] [-n1|-n2]: a SAC file per used channel beside the input, named as the help says
	@Test
	public void writesOneSacFilePerChannel() throws Exception
	{
		File dir = tmp.newFolder("n1");
		K2SAC.main(new String[] {evt(new File(dir, "ev1.evt")).getPath()});
		String[] names = dir.list();
		Arrays.sort(names);
		assertArrayEquals(new String[] {"2023318221320.2500.ST31.ch02.sac", "2023318221320.2500.ST31.ch04.sac", "ev1.evt"},
				names);
		checkSac(new File(dir, names[1]), "-12345", "HNE", "ev1", COUNTS[1]);

		dir = tmp.newFolder("n2");
		K2SAC.main(new String[] {"-wXY", evt(new File(dir, "ev2.evt")).getPath(), "-n2"});
		names = dir.list();
		Arrays.sort(names);
		assertArrayEquals(new String[] {"2023318221320.2500.ST31.HNE.sac", "2023318221320.2500.ST31.HNN.sac", "ev2.evt"},
				names);
		checkSac(new File(dir, names[1]), "XY", "HNN", "ev2", COUNTS[0]);
	}
}
