package kmi.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import kmi.seismic.MiniSeedChannelHolder;
import kmi.tools.FileBasedIntArray;
import kmi.tools.FileBasedTempDataArray;
import kmi.tools.PSDDataSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlotToBMPTest
{
	static final long START = 1700000000250L;	// 2023-11-14 22:13:20.250 UTC
	/**
	 * Colours are compared as RGB after the alpha byte is masked off with 0xFFFFFF.
	 */
	static final int TRACE = 0x0000FF;
	static final int LIMIT = 0xFF00FF;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static void writeChannel(File dir, String chan, int sps, int[] counts) throws IOException
	{
		writeChannel(dir, chan, sps, counts, START);
	}

	/**
	 * Writes one channel starting at start (ms) as a MiniSEED file named 0042.<chan>.m in dir.
	 */
	static void writeChannel(File dir, String chan, int sps, int[] counts, long start) throws IOException
	{
		FileBasedTempDataArray samples = new FileBasedTempDataArray("samples", counts.length, counts.length);
		for (int i = 0; i < counts.length; ++i) {
			samples.set(counts[i], i);
		}
		MiniSeedChannelHolder mseed = new MiniSeedChannelHolder(counts.length, 9, sps);
		mseed.setStationName("0042".getBytes());
		mseed.setNetworkCode("XX".getBytes());
		mseed.setLocationCode("00".getBytes());
		mseed.setChannelName(chan.getBytes());
		mseed.loadData(samples);
		// The start is split into whole seconds and milliseconds: START gives 1700000000 s and 250
		// ms.
		mseed.setTime((int) (start / 1000), (short) (start % 1000));
		// Returns the number of compressed records; together with the record length it sets how
		// many ints are written below.
		int records = mseed.compress_steim1(false);

		FileBasedIntArray data = mseed.getCompressedData();
		DataOutputStream os = new DataOutputStream(new BufferedOutputStream(
			new FileOutputStream(new File(dir, "0042." + chan.toLowerCase() + ".m"))));
		// getDataRecLen() is in bytes, so /4 gives ints per record; DataOutputStream writes each
		// int big-endian.
		for (int i = 0; i < mseed.getDataRecLen() / 4 * records; ++i) {
			os.writeInt(data.get(i));
		}
		os.close();
		data.cleanup();
		mseed.cleanup();
		samples.cleanup();
	}

	static int[] sine(int n, double amplitude, double cyclesPerSample, int offset)
	{
		int[] counts = new int[n];
		for (int i = 0; i < n; ++i) {
			// For example, offset 300, amplitude 100 and 0.05 cycles a sample give a 20-sample
			// period swinging between 200 and 400.
			counts[i] = offset + (int) Math.round(amplitude * Math.sin(2 * Math.PI * cyclesPerSample * i));
		}
		return counts;
	}

	PlotToBMP plot(File dir, String name, String flags)
	{
		// The whole job is one argument: the output file's path without extension, then '|' and
		// the flag letters.
		return new PlotToBMP(new String[] {dir.getPath() + File.separator + name + "|" + flags});
	}

	static BufferedImage image(File dir, String name) throws IOException
	{
		BufferedImage img = ImageIO.read(new File(dir, name + ".png"));
		assertEquals(PlotToBMP.width, img.getWidth());
		assertEquals(PlotToBMP.height, img.getHeight());
		return img;
	}

	/**
	 * How far above its slot's centre line the trace of slot j reaches, in pixels. The slot's
	 * top row is left out: the slot above clips its trace onto it.
	 */
	static int traceReach(BufferedImage img, int slots, int j)
	{
		// Slot height is the plot area split evenly among the channels; rows are scanned from the
		// top down, so the first trace pixel found is the highest, and 0 is returned when none is
		// found.
		int slot = (PlotToBMP.height - PlotToBMP.TM_Y - PlotToBMP.BM_Y) / slots;
		int top = PlotToBMP.TM_Y + slot * j;
		for (int y = top + 1; y < top + slot; ++y) {
			// The first and last columns of the plot area are skipped.
			for (int x = PlotToBMP.LM_X + 1; x < PlotToBMP.width - PlotToBMP.RM_X - 1; ++x) {
				if ((img.getRGB(x, y) & 0xFFFFFF) == TRACE) {
					return top + slot / 2 - y;
				}
			}
		}
		return 0;
	}

	/**
	 * The reach of each channel's trace, ordered by channel ID.
	 */
	static int[] reachByChannel(PlotToBMP p, BufferedImage img, String[] ids)
	{
		int n = p._channelStorage.getChannels();
		int[] reach = new int[ids.length];
		for (int j = 0; j < n; ++j) {
			// Storage order need not match ids, so each slot j is filed under its ID's position in
			// ids; an ID missing from ids gives index -1 and throws.
			reach[java.util.Arrays.asList(ids).indexOf(p._channelStorage.getChannelID(j))] = traceReach(img, n, j);
		}
		return reach;
	}

	@Test
	public void timeSeriesPlotScalesChannelsSharedIndividuallyOrFixed() throws IOException
	{
		File dir = tmp.getRoot();
		String[] ids = {"HN1", "HN2", "HN3"};
		// Peaks of 100, 200 and 400 counts, each around a different offset, with a 20-sample
		// period.
		writeChannel(dir, ids[0], 20, sine(4000, 100, 0.05, 300));
		writeChannel(dir, ids[1], 20, sine(4000, 200, 0.05, -50));
		writeChannel(dir, ids[2], 20, sine(4000, 400, 0.05, 0));

		// half a slot is 94 pixels; G: all to the largest peak * 1.05
		PlotToBMP p = plot(dir, "shared", "G");
		assertEquals(START, p._channelStorage.getIndividualStartTime(0));
		int[] reach = reachByChannel(p, image(dir, "shared"), ids);
		assertEquals(22, reach[0], 1);
		assertEquals(45, reach[1], 1);
		assertEquals(90, reach[2], 1);

		// I: each to its own peak * 1.05
		p = plot(dir, "own", "I");
		reach = reachByChannel(p, image(dir, "own"), ids);
		for (int i = 0; i < 3; ++i) {
			assertEquals(90, reach[i], 1);
		}

		// S: channels 1-3 to the value after S, clipped at the slot's edge
		p = plot(dir, "fixed", "S200/800");
		reach = reachByChannel(p, image(dir, "fixed"), ids);
		assertEquals(47, reach[0], 1);
		assertEquals(94, reach[1], 1);
		assertEquals(94, reach[2], 1);
	}

	@Test
	public void channelsStartingAtDifferentTimesAreAllCutToTheCommonWindow() throws IOException
	{
		File dir = tmp.getRoot();
		writeChannel(dir, "HNZ", 20, sine(4000, 100, 0.05, 0), START);
		// Each channel holds 4000 samples at 20 sps, 200 s; HNE starts 1 s later, so the overlap
		// is 199 s, which is 3980 samples.
		writeChannel(dir, "HNE", 20, sine(4000, 100, 0.05, 0), START + 1000);

		// the window starts 1 s into HNZ and ends 1 s before the end of HNE
		PlotToBMP p = plot(dir, "late", "M");
		assertEquals(3980, p._channelStorage.getScans());
		for (int j = 0; j < 2; ++j) {
			assertEquals(START + 1000, p._channelStorage.getIndividualStartTime(j));
			assertEquals(3980, p._channelStorage.getData(j).length);
		}
	}

	@Test
	public void aFolderWithoutChannelsIsReportedAndNothingIsDrawn() throws IOException
	{
		File empty = tmp.newFolder("empty");
		File missing = new File(tmp.getRoot(), "missing");
		// One OK answer for each of the two message dialogs; their texts are collected in order
		// into messages.
		ModalAnswers answers = ModalAnswers.start(JOptionPane.OK_OPTION, JOptionPane.OK_OPTION);
		plot(empty, "none", "M");
		plot(missing, "none", "M");
		assertEquals("[* No .m files in " + empty.getPath() + ", * No .m files in " + missing.getPath() + "]",
			answers.messages.toString());
		assertFalse(new File(empty, "none.png").exists());
	}

	@Test
	public void aPreambleWithoutAFolderPlotsTheCurrentFolder() throws Exception
	{
		File dir = tmp.getRoot();
		writeChannel(dir, "HNZ", 20, sine(4000, 100, 0.05, 0));
		// A separate JVM is needed so the working directory can be dir; the argument names no
		// folder, and exit code 0 plus a correctly sized here.png are required.
		Process java = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
			"-cp", System.getProperty("java.class.path"), "kmi.utilities.PlotToBMP", "here|M")
			.directory(dir).inheritIO().start();
		assertEquals(0, java.waitFor());
		image(dir, "here");
	}

	@Test
	public void filteredPlotKeepsTheBandAndDropsTheRest() throws IOException
	{
		File dir = tmp.getRoot();
		// 0.5 / 20 cycles a sample is 0.5 Hz at 20 sps, and 5.0 / 20 is 5 Hz; both ride on an
		// offset of 5000 counts.
		writeChannel(dir, "HNZ", 20, sine(4000, 1000, 0.5 / 20, 5000));
		writeChannel(dir, "HNE", 20, sine(4000, 1000, 5.0 / 20, 5000));

		PlotToBMP p = plot(dir, "filtered", "F");
		image(dir, "filtered");
		for (int j = 0; j < 2; ++j) {
			double peak = p._channelStorage.getPeak(j);
			if (p._channelStorage.getChannelID(j).equals("HNZ")) {
				assertEquals(990, peak, 15);				// 0.5 Hz: in the pass band
			} else {
				assertEquals(45, peak, 10);					// 5 Hz: above it
			}
		}
	}

	@Test
	public void oneSpsFilterStagesAreStableWithTheirPassBandGain() throws IOException
	{
		File dir = tmp.getRoot();
		// 0.032 Hz, where the 1 sps band passes 0.908 of the input
		writeChannel(dir, "LHZ", 1, sine(2000, 1000, 0.032, -700));

		PlotToBMP p = plot(dir, "onesps", "F");
		assertEquals(908, p._channelStorage.getPeak(0), 20);
	}

	@Test
	public void psdPlotDrawsEachChannelOfTheGroupAndTheLimitLine() throws IOException
	{
		File dir = tmp.getRoot();
		for (int c = 1; c <= 6; ++c) {
			// Six channels HH1 to HH6 at 0.5 Hz, with amplitudes from 100 to 600 counts.
			writeChannel(dir, "HH" + c, 20, sine(4000, 100 * c, 0.5 / 20, 0));
		}

		// U1Q1: channels 4-6 and the second limit set
		plot(dir, "psd", "PU1Q1L0.1,1~1,10/0.1,1000~5,100000");
		BufferedImage img = image(dir, "psd");

		// decades 10^-2..10^1 across 700 pixels: 233 pixels each
		int peakX = (int) Math.round(PlotToBMP.LM_X + 233 * (Math.log10(0.5) + 2));
		// One colour for each of the group's three curves.
		int[] colors = {0x000000, 0xFF0000, 0xFFFFFF};
		for (int i = 0; i < colors.length; ++i) {
			// For each x, only rows above the best so far are scanned, so topX ends at the
			// leftmost column where that colour reaches its highest row.
			int topY = PlotToBMP.height - PlotToBMP.BM_Y, topX = 0;
			for (int x = PlotToBMP.LM_X + 11; x < PlotToBMP.width - PlotToBMP.RM_X - 1; ++x) {
				for (int y = PlotToBMP.TM_Y + 1; y < topY; ++y) {
					if ((img.getRGB(x, y) & 0xFFFFFF) == colors[i]) {
						topY = y;
						topX = x;
					}
				}
			}
			assertEquals("curve " + i + " peaks at 0.5 Hz", peakX, topX, 3);
		}

		// the second limit set: from (0.1, 1000) to (5, 100000)
		int limitPixels = 0;
		for (int x = 0; x < PlotToBMP.width; ++x) {
			for (int y = 0; y < PlotToBMP.height; ++y) {
				if ((img.getRGB(x, y) & 0xFFFFFF) == LIMIT) {
					++limitPixels;
				}
			}
		}
		// The limit line is checked by its pixel count within a range, not by its exact position.
		assertTrue(limitPixels > 390 && limitPixels < 500);

		// with four channels the second group is channel 4 alone
		new File(dir, "0042.hh5.m").delete();
		new File(dir, "0042.hh6.m").delete();
		// With HH5 and HH6 deleted, this only checks that a correctly sized image is still
		// written.
		plot(dir, "psd4", "PU1Q1");
		image(dir, "psd4");
	}

	@Test
	public void psdOfASinePeaksAtItsFrequencyWithItsPower()
	{
		// 4096 samples of a 2.5 Hz sine at 20 sps, amplitude 100, around a mean of 50.
		double[] counts = new double[4096];
		for (int i = 0; i < counts.length; ++i) {
			counts[i] = 50 + 100 * Math.sin(2 * Math.PI * 2.5 * i / 20);
		}
		PSDDataSet psd = new PSDDataSet(counts, 20);

		int peak = 0;
		double power = 0;
		// The first bin spacing is used as the width of every bin, so the loop sums the PSD as a
		// rectangle-rule integral.
		double step = psd.psdFreqAt(1) - psd.psdFreqAt(0);
		for (int i = 0; i < psd.psdPoints(); ++i) {
			assertTrue(psd.psdValueAt(i) > 0);
			assertTrue(psd.psdFreqAt(i) > (i == 0 ? 0 : psd.psdFreqAt(i - 1)));
			if (psd.psdValueAt(i) > psd.psdValueAt(peak)) {
				peak = i;
			}
			power += psd.psdValueAt(i) * step;
		}
		assertEquals(2.5, psd.psdFreqAt(peak), 1e-9);
		// The last frequency is 10 Hz, half the 20 sps rate.
		assertEquals(10.0, psd.psdFreqAt(psd.psdPoints() - 1), 1e-9);
		assertEquals(100 * 100 / 2.0, power, 50);		// the sine's mean square, in counts²
	}
}
