/*
 * Stand-in for QGrader, the outside noise analysis program that RGrader runs once for each test
 * pass (a host program, not rebuilt). It takes RGraderFrame's one argument:
 *     QGrader "<prefix>|<test>|<sps>sps, <T>C (<desc>)||<F|P>"
 * reads the MiniSEED channel files <prefix>.*.m and writes one result file for each channel,
 * <station>.<test>.U<n>.RDX, into the events folder (/data/events, c:\data\events on Windows),
 * where n is the channel's 1-based place among the files in name order.
 * An RDX file holds six text lines: station, test and description, pass type, start time,
 * samples and rate, "Channel <ID>"; then one byte, n - 1 (RGrader patches it), a line end, and
 * the results, one a line:
 * - F (time series): mean, RMS about the mean, minimum, maximum and peak to peak, in counts;
 * - P (PSD): the power spectral density, "<Hz> <dB>" (dB of counts^2/Hz), averaged over Hann
 *   windows of up to 1024 samples that overlap by half, each with its mean removed.
 * Without an argument it prints its usage and ends.
 */
package qgrader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

import kmi.seismic.MiniSeedChannelHolder;

public class QGrader
{
	/** The folder the RDX files go to */
	static final String EVENTS_DIR = File.separator + "data" + File.separator + "events";
	/** The longest PSD window */
	static final int MAX_WINDOW = 1024;

	public static void main(String[] args)
	{
		if (args.length == 0)
		{
			System.err.println("usage: QGrader \"<prefix>|<test>|<sps>sps, <T>C (<desc>)||<F|P>\"");
			System.exit(1);
		}
		try
		{
			String[] written = grade(String.join(" ", args), new File(EVENTS_DIR));
			for (int i = 0; i < written.length; i++)
				System.out.println("QGrader: " + written[i]);
		}
		catch (IOException e)
		{
			System.err.println("QGrader: " + e.getMessage());
			System.exit(1);
		}
	}

	/**
	 * Grades the channel files that the command names, writing the RDX files into outDir.
	 * @return The paths of the RDX files written
	 */
	static String[] grade(String command, File outDir) throws IOException
	{
		String[] parts = command.split("\\|");
		if (parts.length < 5)
			throw new IOException("not \"<prefix>|<test>|<desc>||<F|P>\": " + command);
		File prefix = new File(parts[0]);
		String test = parts[1];
		String desc = parts[2];
		String type = parts[4].trim();
		File dir = prefix.getAbsoluteFile().getParentFile();
		final String start = prefix.getName() + ".";
		String[] names = dir.list();
		if (names == null)
			throw new IOException("no folder " + dir);
		names = Arrays.stream(names).filter(s -> s.startsWith(start) && s.endsWith(".m")).sorted().toArray(String[]::new);
		if (names.length == 0)
			throw new IOException("no channel files " + prefix + ".*.m");
		outDir.mkdirs();
		String[] written = new String[names.length];
		for (int n = 0; n < names.length; n++)
		{
			MiniSeedChannelHolder ch = read(new File(dir, names[n]).getPath());
			int count = ch.getScanCount();
			double[] x = new double[count];
			for (int i = 0; i < count; i++)
				x[i] = ch.getMData(i);
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
			StringBuilder sb = new StringBuilder();
			sb.append(ch.getStationID()).append('\n');
			sb.append("Test ").append(test).append(": ").append(desc).append('\n');
			sb.append(type.equals("P") ? "PSD" : "Time Series").append('\n');
			sb.append("Start ").append(fmt.format(new Date(ch.getStartTimeMsec()))).append('\n');
			sb.append(count).append(" samples at ").append(ch.getSamplerate()).append(" sps\n");
			sb.append("Channel ").append(ch.getChannelID()).append('\n');
			String results = type.equals("P") ? psd(x, ch.getSamplerate()) : stats(x);
			File rdx = new File(outDir, ch.getStationID() + "." + test + ".U" + (n + 1) + ".RDX");
			FileOutputStream out = new FileOutputStream(rdx);
			out.write(sb.toString().getBytes("US-ASCII"));
			out.write(n);
			out.write('\n');
			out.write(results.getBytes("US-ASCII"));
			out.close();
			written[n] = rdx.getPath();
		}
		return written;
	}

	// the channel file, whatever its record length (256 to 4096 bytes)
	static MiniSeedChannelHolder read(String path) throws IOException
	{
		StringBuffer err = new StringBuffer();
		for (int exp = 8; exp <= 12; exp++)
		{
			MiniSeedChannelHolder ch = new MiniSeedChannelHolder(exp);
			err.setLength(0);
			if (ch.readFile(path, err))
				return ch;
		}
		throw new IOException(err.toString());
	}

	// mean, RMS about the mean, minimum, maximum and peak to peak
	static String stats(double[] x)
	{
		double sum = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (int i = 0; i < x.length; i++)
		{
			sum += x[i];
			min = Math.min(min, x[i]);
			max = Math.max(max, x[i]);
		}
		double mean = sum / x.length;
		double sq = 0;
		for (int i = 0; i < x.length; i++)
			sq += (x[i] - mean) * (x[i] - mean);
		return String.format(Locale.US, "Mean %.3f\nRMS %.3f\nMin %.0f\nMax %.0f\nPeakToPeak %.0f\n",
				mean, Math.sqrt(sq / x.length), min, max, max - min);
	}

	// one-sided power spectral density by Welch's method, "<Hz> <dB>" a line
	static String psd(double[] x, int sps) throws IOException
	{
		int len = Integer.highestOneBit(Math.min(x.length, MAX_WINDOW));
		if (len < 2 || sps <= 0)
			throw new IOException("too few samples for a PSD: " + x.length);
		double[] w = new double[len];
		double wSum = 0;
		for (int i = 0; i < len; i++)
		{
			w[i] = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / len);
			wSum += w[i] * w[i];
		}
		FastFourierTransformer fft = new FastFourierTransformer(DftNormalization.STANDARD);
		double[] power = new double[len / 2 + 1];
		int windows = 0;
		for (int start = 0; start + len <= x.length; start += len / 2)
		{
			double mean = 0;
			for (int i = 0; i < len; i++)
				mean += x[start + i] / len;
			double[] seg = new double[len];
			for (int i = 0; i < len; i++)
				seg[i] = (x[start + i] - mean) * w[i];
			Complex[] f = fft.transform(seg, TransformType.FORWARD);
			for (int k = 0; k <= len / 2; k++)
				power[k] += f[k].abs() * f[k].abs();
			++windows;
		}
		StringBuilder sb = new StringBuilder();
		for (int k = 1; k <= len / 2; k++)
		{
			// both halves of the spectrum, but the Nyquist bin only once
			double p = power[k] / windows / (sps * wSum) * (k < len / 2 ? 2 : 1);
			sb.append(String.format(Locale.US, "%.4f %.2f\n", (double)k * sps / len, 10 * Math.log10(Math.max(p, 1e-30))));
		}
		return sb.toString();
	}
}
