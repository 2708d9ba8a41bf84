/*
 * Runs nwupdate's main inside the test JVM, with stdin replaced by scripted command lines and
 * stdout captured, against a NetRecorder started once for the whole class on a loopback address
 * with its own folder. One test sends a cmd, a put of a random file and a sig, then checks the
 * printed lines and the bytes that reached the recorder's folder; the other checks that bad
 * commands and a missing file are each reported.
 */
package kmi.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nwrecorder.NetRecorder;

/**
 * nwupdate driven on stdin/stdout against the recorder stand-in on a loopback
 * address, given as nwupdate's host argument (ports 777 and 69 need root).
 */
public class NwupdateTest
{
	static final String ADDR = "127.0.0.10";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Static so every test shares the one recorder and folder made in startRecorder.
	 */
	static File recorderFiles;
	static NetRecorder recorder;

	@BeforeClass
	public static void startRecorder() throws Exception
	{
		recorderFiles = tmp.newFolder("recorder");
		// Files put by nwupdate land in recorderFiles, where cmdPutAndSig reads up.bin back.
		recorder = new NetRecorder(ADDR, recorderFiles);
	}

	@AfterClass
	public static void stopRecorder()
	{
		// Null when the NetRecorder constructor threw, so there is nothing to close.
		if (recorder != null) recorder.close();
	}

	/** Runs nwupdate on the given input lines and returns what it printed. */
	static String run(String input)
	{
		// Both streams are saved so the finally block restores them even if main throws; otherwise
		// later tests would read and print through the swapped streams.
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			System.setIn(new ByteArrayInputStream(input.getBytes()));
			// Autoflush makes each println reach buf before buf.toString() is read.
			System.setOut(new PrintStream(buf, true));
			nwupdate.main(new String[] {ADDR});
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return buf.toString();
	}

	@Test(timeout = 60000)
	public void cmdPutAndSig() throws Exception
	{
		// 3 * 512 + 100 = 1636 bytes: three whole 512-byte blocks and a partial one.
		byte[] data = new byte[3 * 512 + 100];
		// A fixed seed gives the same bytes on every run.
		new Random(10).nextBytes(data);
		File fw = tmp.newFile("fw.bin");
		Files.write(fw.toPath(), data);
		File sig = tmp.newFile("sig.bin");
		Files.write(sig.toPath(), "..APPRAMBASE..MICRO MONIT..MICRO MONITOR..".getBytes());

		String out = run("cmd set time now\nput " + fw + " up.bin\nsig " + sig + "\n");

		// The echoed command is expected with a CRLF ending.
		assertTrue(out, out.contains("set time now\r\n"));
		assertTrue(out, out.contains("File transfer complete: " + fw + " (" + data.length + " bytes)"));
		assertArrayEquals(data, Files.readAllBytes(new File(recorderFiles, "up.bin").toPath()));
		assertTrue(out, out.contains("Sig: false true false true false"));
		assertTrue(out, !out.contains("Error"));
	}

	@Test(timeout = 60000)
	public void errors() throws Exception
	{
		String missing = new File(tmp.getRoot(), "missing.bin").getPath();

		String out = run("put " + missing + " x.bin\nfrob it\nhelp\nsig " + missing + "\n");

		// Each failing input line is printed back whole after "Error: ".
		assertTrue(out, out.contains("Error: put " + missing + " x.bin"));
		assertTrue(out, out.contains("Error: frob it"));
		assertTrue(out, out.contains("Error: help"));
		assertTrue(out, out.contains("Not found: " + missing));
	}
}
