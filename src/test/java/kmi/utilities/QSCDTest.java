/*
 * Builds two network namespaces joined by a veth pair, runs QSCDHost and QSCDClient as separate
 * JVMs through "ip netns exec", and gathers each one's merged output into a StringBuffer through a
 * reader thread. Because the test polls that output for expected lines, the host must report that
 * it is waiting before the client starts. A QSCDPacket with one bit changed after its CRC was set
 * is then sent from the client's namespace, and the host must report the CRC mismatch. tearDown
 * kills every started process and deletes both namespaces.
 */
package kmi.utilities;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kmi.smarts.lib.QSCDPacket;

/**
 * QSCDHost and QSCDClient as java processes in two network namespaces joined
 * by a veth pair (needs root and iproute2), since the client binds the port
 * it sends to. The host is at 192.0.2.1, the client at 192.0.2.2 (a
 * documentation range, only inside the namespaces).
 */
public class QSCDTest
{
	static final String HOST_ADDR = "192.0.2.1";
	/**
	 * The process ID makes the namespace and interface names unique to this run.
	 */
	final String id = Long.toString(ProcessHandle.current().pid());
	final String nsHost = "qscdh" + id;
	final String nsClient = "qscdc" + id;
	/**
	 * Every started process is kept here so tearDown can kill it.
	 */
	final List<Process> procs = new ArrayList<Process>();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * False when ip is not installed (IOException on start) or exits non-zero.
	 */
	static boolean ip(String... args) throws Exception
	{
		String[] cmd = new String[args.length + 1];
		cmd[0] = "ip";
		System.arraycopy(args, 0, cmd, 1, args.length);
		try {
			return new ProcessBuilder(cmd).inheritIO().start().waitFor() == 0;
		} catch (IOException e) {
			return false;
		}
	}

	/** Starts a command in a namespace; its output lines are added to out. */
	Process start(String ns, StringBuffer out, String... cmd) throws IOException
	{
		// List.of is immutable, so it is copied into an ArrayList before the command is appended.
		List<String> c = new ArrayList<String>(List.of("ip", "netns", "exec", ns));
		c.addAll(List.of(cmd));
		Process p = new ProcessBuilder(c).redirectErrorStream(true).start();
		procs.add(p);
		// The reader thread drains the merged output so the process never blocks on a full pipe;
		// StringBuffer is synchronized, since this thread appends while the test thread reads.
		new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				for (String l; (l = r.readLine()) != null;) out.append(l).append('\n');
			} catch (IOException e) {
			}
		}).start();
		return p;
	}

	static boolean waitFor(StringBuffer out, String text) throws InterruptedException
	{
		// Polls at most 200 times, 100 ms apart, about 20 s.
		for (int i = 0; i < 200 && out.indexOf(text) < 0; i++) Thread.sleep(100);
		return out.indexOf(text) >= 0;
	}

	@After
	public void tearDown() throws Exception
	{
		// Each process is killed and awaited before the namespaces are deleted; the ip results are
		// ignored, so a namespace never created does not fail teardown.
		for (Process p : procs) p.destroyForcibly().waitFor();
		ip("netns", "del", nsHost);
		ip("netns", "del", nsClient);
	}

	@Test
	public void hostChecksClientPackets() throws Exception
	{
		assertTrue("network namespaces need root and iproute2", ip("netns", "add", nsHost));
		assertTrue(ip("netns", "add", nsClient));
		// The veth pair is made in the host namespace and its peer end moved straight into the
		// client namespace.
		assertTrue(ip("-n", nsHost, "link", "add", "qh" + id, "type", "veth", "peer", "name", "qc" + id, "netns", nsClient));
		assertTrue(ip("-n", nsHost, "addr", "add", HOST_ADDR + "/24", "dev", "qh" + id));
		assertTrue(ip("-n", nsClient, "addr", "add", "192.0.2.2/24", "dev", "qc" + id));
		assertTrue(ip("-n", nsHost, "link", "set", "qh" + id, "up"));
		assertTrue(ip("-n", nsClient, "link", "set", "qc" + id, "up"));

		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The classpath is the folder or jar that QSCDHost was loaded from.
		String cp = new File(QSCDHost.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		StringBuffer host = new StringBuffer();
		StringBuffer client = new StringBuffer();
		start(nsHost, host, java, "-cp", cp, "kmi.utilities.QSCDHost");
		assertTrue(host.toString(), waitFor(host, "Waiting for a packet"));
		start(nsClient, client, java, "-cp", cp, "kmi.utilities.QSCDClient", HOST_ADDR);
		assertTrue(host + "\n" + client, waitFor(host, "QSCD packet: time"));
		assertTrue(host.toString(), host.indexOf("Saw packet from: 192.0.2.2") >= 0);

		// a packet whose time was changed after its CRC was set, sent from the client's namespace
		QSCDPacket qp = new QSCDPacket();
		qp.setTime(1000);
		qp.setCRC();
		// Flipping the low bit of byte 3 after setCRC makes calcCRC differ from the stored getCRC.
		qp.getPkt()[3] ^= 1;
		File bad = tmp.newFile("bad.pkt");
		Files.write(bad.toPath(), qp.getPkt());
		// bash's /dev/udp redirection sends the file's bytes to the host's port 9908; exit code 0
		// only shows that cat succeeded.
		assertTrue(start(nsClient, client, "bash", "-c", "cat " + bad + " > /dev/udp/" + HOST_ADDR + "/9908").waitFor() == 0);
		// The host is expected to print the recomputed CRC first, then the stored one.
		assertTrue(host.toString(), waitFor(host, "* CRC is bad: " + qp.calcCRC() + " vs " + qp.getCRC()));
	}
}
