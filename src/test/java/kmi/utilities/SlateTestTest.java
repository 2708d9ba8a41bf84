/*
 * Drives the SlateTest window through its action handlers against two RecorderStandIn units,
 * checking setup files, script scans, discovery, single-unit tests, sequence runs and abort. All
 * tests share one frame, one set of units and one Dialogs thread, all built in setUp.
 * discoverUnits runs discovery only once, so later tests rely on the unit rows the first caller
 * left. The Dialogs thread answers every modal message with OK, queuing its text for assertions,
 * and hands the file set with choose() to the next file chooser. setUp redirects user.home,
 * user.dir and java.io.tmpdir into a temporary directory filled with ini files and scripts;
 * tearDown restores them and deletes what the run left.
 */
package kmi.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import recorder.RecorderStandIn;
import recorder.RecorderUnit;

/**
 * SlateTest's jobs through its frame's handlers, against two recorder stand-in units on loopback
 * addresses (127.0.0.11/.21 and 127.0.0.12/.22; ports 21, 23 and 9900, so run as root). The
 * chamber and editor stand-ins (stubs/bin) must be on the PATH.
 */
public class SlateTestTest
{
	/**
	 * Canonical temporary directory that serves as user.dir; the scripts, the FTP file and the
	 * dated report folders live here.
	 */
	static File base;
	static File home;
	/**
	 * Log the editor program on the PATH appends opened paths to; setup and selectScanEdit read it
	 * to see which files Edit opened.
	 */
	static File gnpLog;
	/**
	 * Whether testlogs existed before the class ran, so tearDown deletes it only when the tests
	 * created it.
	 */
	static boolean hadTestlogs;
	static RecorderStandIn recorders;
	static SlateTestFrame frame;
	static Dialogs dialogs;
	/**
	 * Set by the first discoverUnits, so the units are discovered once per class.
	 */
	static boolean discovered = false;
	/**
	 * Properties overwritten in setUp; savedValues keeps their earlier values at the same index
	 * for tearDown.
	 */
	static String[] saved = { "user.home", "user.dir", "java.io.tmpdir" };
	static String[] savedValues = new String[saved.length];

	@BeforeClass
	public static void setUp() throws Exception
	{
		// Made canonical so that paths built from base compare equal, as strings, with the paths
		// the frame builds from user.dir, even where the temporary directory is reached through a
		// link.
		base = Files.createTempDirectory("slatetest").toFile().getCanonicalFile();
		home = new File(base, "home");
		home.mkdirs();
		for (int i = 0; i < saved.length; i++)
		{
			savedValues[i] = System.getProperty(saved[i]);
		}
		System.setProperty("user.home", home.getPath());
		// the frame takes its base directory (scripts, reports) from user.dir
		System.setProperty("user.dir", base.getPath());
		// Temporary files such as sn1001_ftpreturn.dat then land in home, where testOneUnit reads
		// the FTP return file.
		System.setProperty("java.io.tmpdir", home.getPath());
		// the editor and chamber stand-ins keep their state in $TMPDIR
		String tmp = System.getenv("TMPDIR") == null ? "/tmp" : System.getenv("TMPDIR");
		gnpLog = new File(tmp, "gnp.log");
		// Cleared so the log holds only this run's edits.
		gnpLog.delete();
		hadTestlogs = new File("testlogs").exists();
		// The Eth0 range runs 10 to 12 and the Eth1 range 21 to 22; Script=None starts with no
		// sequence selected.
		write(new File(home, "slatetest.ini"), "eth0Network=127.0.0.\neth0Minimum=10\neth0Maximum=12\n"
				+ "eth1Network=127.0.0\neth1Minimum=21\neth1Maximum=22\nrootPassword=secret\n"
				+ "ftpFile=" + new File(base, "ftptest.dat") + "\nPATH=" + base + "\nScript=None\n"
				+ "DynamicSerialPorts=true\nDynamicGPIOs=true\nIgnoreChamber=false\n");
		// 3000 bytes of an i*7 pattern wrapped to a byte, so testOneUnit's byte-for-byte
		// comparison of the FTP round trip notices reordered or lost data.
		byte[] data = new byte[3000];
		for (int i = 0; i < data.length; i++)
		{
			data[i] = (byte) (i * 7);
		}
		Files.write(new File(base, "ftptest.dat").toPath(), data);
		// Each interface script is a one-line #ftp file; setup expects Edit to open every one of
		// them.
		for (String name : new String[] { "eth0", "eth1", "cf1", "cf2", "sd" })
		{
			write(new File(base, name + ".ini"), "#ftp\n");
		}
		// The General and GPIO scripts carry a timeout 10 header and echo PASS into their result
		// files under /tmp.
		for (String name : new String[] { "general", "gpio" })
		{
			write(new File(base, name + ".ini"), "#timeout 10\necho PASS > /tmp/" + name + "_result.txt\n");
		}
		// The serial script keeps ttySX as written; testOneUnit expects serialttys1.ini to exist
		// after testing the port ttyS1.
		write(new File(base, "serial.ini"), "#timeout 10\necho \"PASS ttySX\" > /tmp/serialttySX_result.txt\n");

		recorders = new RecorderStandIn(new File(base, "units"), "secret", "CONSOLE_PASSWORD");
		// Unit 1001 reports one option port, ttyS1. Unit 1002 reports a modem on ttyS2, GPIO 2 and
		// a slot, plus a VofSC of 9.90 that sequenceRun's VOFSC limits reject.
		RecorderUnit unit = recorders.addUnit("1001", "127.0.0.11", "127.0.0.21");
		unit.set("options", "ttyS1  Port-1");
		unit = recorders.addUnit("1002", "127.0.0.12", "127.0.0.22");
		unit.set("options", "ttyS2  Modem-1+modem  Modem-1+gpio2  Slot-2");
		unit.set("VofSC", "9.90");
		// The units are listening before the frame exists, so the first discovery can reach them.
		recorders.start();

		// Started before the frame, so every dialog from then on is answered.
		dialogs = new Dialogs();
		dialogs.start();
		// Built on the event thread and kept in a static field that every test shares.
		SwingUtilities.invokeAndWait(() -> frame = new SlateTestFrame());
	}

	@AfterClass
	public static void tearDown() throws Exception
	{
		// The units stop first; then the frame is disposed on the event thread and the properties
		// restored.
		recorders.stop();
		SwingUtilities.invokeAndWait(() -> frame.dispose());
		for (int i = 0; i < saved.length; i++)
		{
			System.setProperty(saved[i], savedValues[i]);
		}
		gnpLog.delete();
		// chamber.temp is the chamber program's state file, kept beside gnp.log.
		new File(gnpLog.getParentFile(), "chamber.temp").delete();
		if (!hadTestlogs)
		{
			delete(new File("testlogs"));
		}
		delete(base);
	}

	/**
	 * Setup: the fields are saved to ~/slatetest.ini, Browse picks the FTP file (adding .dat),
	 * Edit opens each interface script; a Browse then Cancel keeps the saved FTP file
	 */
	@Test
	public void setup() throws Exception
	{
		// invokeLater rather than invokeAndWait, because the setup dialog is modal and would block
		// the call; waitForWindow polls until it shows. Dialogs skips SlateTestSetupDlg, so the
		// test drives its fields itself.
		SwingUtilities.invokeLater(() -> frame.setupButton_actionPerformed(null));
		final SlateTestSetupDlg dlg = (SlateTestSetupDlg) waitForWindow(SlateTestSetupDlg.class);
		// Queued before Browse, so the chooser gets ftptest without an extension and the dialog
		// adds .dat.
		dialogs.choose(new File(base, "ftptest"));
		SwingUtilities.invokeAndWait(() -> {
			// The dialog's eth2 fields are saved under the ini's eth1 keys and its eth1 fields
			// under eth0, as the asserts below check.
			dlg.eth2Network.setText("127.0.0.");
			dlg.eth1Maximum.setText("13");
			dlg.ftpBrowseButton_actionPerformed(null);
			// Selecting each interface in turn and pressing Edit makes the editor log every script
			// path.
			for (int i = 0; i < dlg.interfaceSelection.getItemCount(); i++)
			{
				dlg.interfaceSelection.setSelectedIndex(i);
				dlg.editButton_actionPerformed(null);
			}
			dlg.okButton_actionPerformed(null);
		});
		String ini = read(new File(home, "slatetest.ini"));
		assertTrue(ini, ini.contains("eth1Network=127.0.0.\n"));
		assertTrue(ini, ini.contains("eth0Maximum=13\n"));
		assertTrue(ini, ini.contains("ftpFile=" + new File(base, "ftptest.dat") + "\n"));
		assertEquals("Configuration updated", frame.statusBar.getText());
		List<String> edited = Files.readAllLines(gnpLog.toPath());
		for (String name : new String[] { "eth0", "eth1", "general", "serial", "cf1", "cf2", "sd", "gpio" })
		{
			assertTrue(edited.toString(), edited.contains(new File(base, name + ".ini").getPath()));
		}

		// Second opening: Browse picks other, then Cancel discards it, so getFTPFile still returns
		// ftptest.dat.
		SwingUtilities.invokeLater(() -> frame.setupButton_actionPerformed(null));
		final SlateTestSetupDlg again = (SlateTestSetupDlg) waitForWindow(SlateTestSetupDlg.class);
		dialogs.choose(new File(base, "other"));
		SwingUtilities.invokeAndWait(() -> {
			again.ftpBrowseButton_actionPerformed(null);
			again.cancelButton_actionPerformed(null);
		});
		assertEquals(new File(base, "ftptest.dat").getPath(), SlateTestSetupDlg.getFTPFile());
	}

	/**
	 * Test Select picks a .seq file, Scan estimates its run time or names its bad line, Edit
	 * opens it
	 */
	@Test
	public void selectScanEdit() throws Exception
	{
		// A plan with a comment, a blank line and each command kind; Scan reports its run time in
		// a message dialog as 02:17.
		write(new File(base, "plan.seq"), "# plan\nTEMP -10\nSLEEP 1:30\n\nSUBTEST 0:45 0:10\n"
				+ "RHCOMMAND 120 calcheck -x 3\nVOFSC 3.0 3.6\nRTSETUP\nRTFINISH calchk_results\n");
		// Chosen without an extension; Select stores plan.seq as the script and shows it in the
		// script bar.
		dialogs.choose(new File(base, "plan"));
		SwingUtilities.invokeAndWait(() -> frame.selectButton_actionPerformed(null));
		String script = new File(base, "plan.seq").getPath();
		assertEquals(script, SlateTestSetupDlg.getScriptFile());
		assertEquals(script, frame.scriptBar.getText());

		// Drops earlier messages so that next() reads the scan's dialog.
		dialogs.clear();
		frame.scanButton_actionPerformed(null);
		assertEquals("Estimated run time: 02:17 (hh:mm)", dialogs.next());

		// A bad line stops the scan and is named in the status bar: first SLEEP with three fields,
		// then the unknown WAIT.
		write(new File(base, "plan.seq"), "TEMP 20\nSLEEP 1:3:0\nSLEEP 0:10\n");
		frame.scanButton_actionPerformed(null);
		assertEquals("Invalid SLEEP command: SLEEP 1:3:0", frame.statusBar.getText());
		write(new File(base, "plan.seq"), "TEMP 20\nWAIT 10\n");
		frame.scanButton_actionPerformed(null);
		assertEquals("Invalid sequence command: WAIT 10", frame.statusBar.getText());

		// Edit opens the selected script, which the editor logs.
		frame.editButton_actionPerformed(null);
		assertTrue(Files.readAllLines(gnpLog.toPath()).contains(script));
	}

	/**
	 * Discover finds both units over the Eth0 and Eth1 ranges, one row each, with their serial
	 * ports and GPIOs from lsoptions
	 */
	@Test
	public void discover() throws Exception
	{
		// Two rows, 1001 first, each with its Eth0 and Eth1 address.
		discoverUnits();
		assertEquals(2, TestUnit.count());
		assertEquals("1001", TestUnit.getSN(0));
		assertEquals("127.0.0.11", TestUnit.getEth1(0));
		assertEquals("127.0.0.21", TestUnit.getEth2(0));
		// ttyS0 is listed on both units, and unit 1001 adds its option port ttyS1.
		assertEquals(Arrays.asList("ttyS0", "ttyS1"), TestUnit.getUnit(0)._serialPorts);
		assertEquals(Collections.emptyList(), TestUnit.getUnit(0)._GPIOs);
		assertEquals("1002", TestUnit.getSN(1));
		assertEquals("127.0.0.22", TestUnit.getEth2(1));
		// the modem line takes its port out of the serial ports
		assertEquals(Arrays.asList("ttyS0"), TestUnit.getUnit(1)._serialPorts);
		// Unit 1002's GPIO 2 is reported with the port /dev/ttyS4.
		assertEquals(Arrays.asList("2"), TestUnit.getUnit(1)._GPIOs);
		assertEquals(Arrays.asList("/dev/ttyS4"), TestUnit.getUnit(1)._GPIOPorts);
		// Discovery enables Start.
		assertTrue(SlateTestFrame._startButton.isEnabled());
	}

	/**
	 * The All check boxes set a column on every unit; Info shows a unit's tests; Reset clears a
	 * unit's error
	 */
	@Test
	public void allInfoReset() throws Exception
	{
		discoverUnits();
		// The table's six All boxes in component order. Clicking box 2 then box 0 leaves cf1 at
		// index 1 and general at index 0 on every unit; clicking them again returns cf1 to 0.
		List<JCheckBox> all = allBoxes();
		assertEquals(6, all.size());
		all.get(2).doClick();
		all.get(0).doClick();
		for (int i = 0; i < TestUnit.count(); i++)
		{
			assertEquals(1, TestUnit.cf1Select(i).getSelectedIndex());
			assertEquals(0, TestUnit.generalSelect(i).getSelectedIndex());
		}
		all.get(0).doClick();
		all.get(2).doClick();
		assertEquals(0, TestUnit.cf1Select(1).getSelectedIndex());

		dialogs.clear();
		// Info on unit 1002 lists its S/N, serial ports and GPIOs in a message read through
		// dialogs.
		TestUnit.infoButton(1).doClick();
		String info = dialogs.next();
		assertTrue(info, info.contains("S/N: 1002"));
		assertTrue(info, info.contains("Serial Ports: Yes (ttyS0)"));
		assertTrue(info, info.contains("GPIO: Yes (PSU,#2)"));

		// With an error set, Test shows the error in a dialog instead of testing; Reset clears it
		// and turns the Info button black again.
		TestUnit.getUnit(1).setError("Eth0: Cannot get FTP file: 0");
		TestUnit.testButton(1).doClick();
		assertTrue(dialogs.next().contains("Error: Eth0: Cannot get FTP file: 0"));
		TestUnit.resetButton(1).doClick();
		assertNull(TestUnit.getError(1));
		assertEquals(Color.black, TestUnit.infoButton(1).getForeground());
	}

	/**
	 * Test on one unit: login, the Eth0 and Eth1 FTP round trips, General with its SOH row, the
	 * serial ports, CF1/CF2/SD and GPIO all pass
	 */
	@Test
	public void testOneUnit() throws Exception
	{
		discoverUnits();
		// Rows persist between tests, so Reset clears any error left earlier; every test column of
		// unit 1001 is then set to index 1.
		TestUnit.resetButton(0).doClick();
		for (javax.swing.JComboBox box : new javax.swing.JComboBox[] { TestUnit.generalSelect(0),
				TestUnit.serialSelect(0), TestUnit.cf1Select(0), TestUnit.cf2Select(0),
				TestUnit.sdSelect(0), TestUnit.gpioSelect(0) })
		{
			box.setSelectedIndex(1);
		}
		// Outputs of an earlier run are removed, so the checks see only this test's SOH log and
		// FTP return file.
		new File("testlogs", "unit_1001_soh.txt").delete();
		File back = new File(System.getProperty("java.io.tmpdir"), "sn1001_ftpreturn.dat");
		back.delete();
		dialogs.clear();
		TestUnit.testButton(0).doClick();
		// Waits up to 120 seconds for the completion message of the full unit test.
		assertEquals("Test completed", dialogs.next(120));
		assertNull(TestUnit.getError(0));
		assertNull(TestUnit.getWarning(0));
		// The file fetched back must equal ftptest.dat byte for byte.
		assertTrue(Arrays.equals(Files.readAllBytes(new File(base, "ftptest.dat").toPath()),
				Files.readAllBytes(back.toPath())));
		List<String> soh = Files.readAllLines(new File("testlogs", "unit_1001_soh.txt").toPath());
		// Two lines, the second with 16 space-separated fields.
		assertEquals(2, soh.size());
		assertEquals(16, soh.get(1).split(" ").length);
		assertTrue(new File(base, "serialttys1.ini").exists());
	}

	/**
	 * A Start with a missing .seq says so and leaves the window ready. A .seq run with TEMP, a
	 * limit line, SUBTEST, RTSETUP, RHCOMMAND and RTFINISH writes the dated report folder, with
	 * each unit's tool results, and closes its console connections; the unit reporting VofSC
	 * outside the limit is flagged
	 */
	@Test
	public void sequenceRun() throws Exception
	{
		discoverUnits();
		// Errors are reset and only General stays selected on each unit.
		for (int i = 0; i < TestUnit.count(); i++)
		{
			TestUnit.resetButton(i).doClick();
			TestUnit.serialSelect(i).setSelectedIndex(0);
			TestUnit.cf1Select(i).setSelectedIndex(0);
			TestUnit.cf2Select(i).setSelectedIndex(0);
			TestUnit.sdSelect(i).setSelectedIndex(0);
			TestUnit.gpioSelect(i).setSelectedIndex(0);
			TestUnit.generalSelect(i).setSelectedIndex(1);
		}
		// Start must refuse a missing script; a worker, if one was started, is joined for up to 10
		// seconds before the checks that the window is usable again.
		SlateTestSetupDlg.setScriptFile(new File(base, "missing.seq").getPath());
		SwingUtilities.invokeAndWait(() -> frame.startButton_actionPerformed(null));
		Thread worker = SlateTestFrame._batchTestWorker;
		if (worker != null)
		{
			worker.join(10000);
		}
		assertEquals("Script file not found at scan!", frame.statusBar.getText());
		assertTrue(SlateTestFrame._discoverButton.isEnabled());
		assertTrue(SlateTestFrame._startButton.isEnabled());
		assertTrue(TestUnit.testButton(1).isEnabled());

		// VOFSC 3.6 3.0 sets the limits that unit 1002's 9.90 falls outside; the two RHCOMMAND
		// tools run on each unit, and RTFINISH names the result files the report folder must hold.
		File seq = new File(base, "cycle.seq");
		// the delay leaves time for one cycle, so the SOH log has one data row
		write(seq, "# soak\nTEMP 30\nVOFSC 3.6 3.0\nSUBTEST 0:01 0:01\nRTSETUP\n"
				+ "RHCOMMAND 30 calcheck -x 3\nRHCOMMAND 30 noisetest\nRTFINISH calchk_results noise_results\n");
		SlateTestSetupDlg.setScriptFile(seq.getPath());
		dialogs.clear();
		// Allows up to 300 seconds for the run and its report folder.
		File report = runSequence(300);

		// batch.txt sums up the run; each unit file holds that unit's tool results, and the script
		// is copied into the folder.
		String batch = read(new File(report, "batch.txt"));
		assertTrue(batch, batch.contains("Temperature range: 30 to 30"));
		assertTrue(batch, batch.contains("Test cycles: 1\n"));
		assertTrue(batch, batch.contains("S/N 1001 - Passed"));
		assertTrue(batch, batch.contains("Units with warnings:\n   S/N 1002 - Needs review"));
		String unit2 = read(new File(report, "unit_1002.txt"));
		assertTrue(unit2, unit2.contains("Measured VofSC out of range"));
		String unit1 = read(new File(report, "unit_1001.txt"));
		assertTrue(unit1, unit1.contains(" - PASS"));
		assertFalse(unit1, unit1.contains("Warning"));
		assertTrue(unit1, unit1.contains("Calibration Check:\nUnit 1001: calcheck -x 3\nPASS"));
		assertTrue(unit1, unit1.contains("Noise Test:\nUnit 1001: noisetest\nPASS"));
		assertTrue(unit2, unit2.contains("Noise Test:\nUnit 1002: noisetest\nPASS"));
		assertTrue(new File(report, "unit_1001_data/calchk_results.txt").exists());
		assertTrue(new File(report, "cycle.seq").exists());
		List<String> soh = Files.readAllLines(new File(report, "unit_1001_soh.txt").toPath());
		// the chamber's set point is the row's commanded temperature
		assertEquals("30", soh.get(1).split(" ")[1]);
		// No dialog may appear during a sequence run, and every console connection must be closed
		// afterwards.
		assertEquals(Collections.emptyList(), dialogs.all());
		assertEquals(0, consoleConnections());
	}

	/**
	 * Abort stops a run waiting on its units; the reports are still written, marked aborted
	 */
	@Test
	public void abort() throws Exception
	{
		discoverUnits();
		// Errors are reset so that both units join the run.
		for (int i = 0; i < TestUnit.count(); i++)
		{
			TestUnit.resetButton(i).doClick();
		}
		File seq = new File(base, "long.seq");
		// SUBTEST 0:10 keeps the units busy long enough for the status bar to show the wait.
		write(seq, "SUBTEST 0:10\nTEMP 20\n");
		SlateTestSetupDlg.setScriptFile(seq.getPath());
		long start = System.currentTimeMillis();
		SwingUtilities.invokeAndWait(() -> frame.startButton_actionPerformed(null));
		// Polls with no time limit until the run waits on both units.
		while (!frame.statusBar.getText().contains("waiting for 1001, 1002"))
		{
			Thread.sleep(100);
		}
		assertTrue(SlateTestFrame._abortButton.isEnabled());
		SwingUtilities.invokeAndWait(() -> frame.abortButton_actionPerformed(null));
		// Abort must end the run and write its reports within 60 seconds of Start.
		File report = waitForReport(60);
		assertTrue(System.currentTimeMillis() - start < 60000);
		String batch = read(new File(report, "batch.txt"));
		assertTrue(batch, batch.contains(" - (Aborted)"));
		assertTrue(batch, batch.contains("Temperature range: N/A"));
		// The abort list separates units with CRLF, while its heading line ends in LF, exactly as
		// asserted.
		assertTrue(batch, batch.contains("Unit tests aborted:\n   S/N 1001\r\n   S/N 1002\r\n"));
		assertTrue(read(new File(report, "unit_1001.txt")).contains(" - (Aborted)"));
		assertEquals("Test aborted", frame.statusBar.getText());
		// the units' own test threads end at their next test
		for (Thread t : Thread.getAllStackTraces().keySet())
		{
			// Joined so these threads do not run on into later tests.
			if (t instanceof TestUnit.TestWorker)
			{
				t.join(60000);
			}
		}
	}

	@Test
	public void about() throws Exception
	{
		dialogs.clear();
		frame.aboutButton_actionPerformed(null);
		assertTrue(dialogs.next().startsWith("SlateTest - v2.4"));
	}

	// Runs the selected script with Start and returns its report folder
	static File runSequence(int seconds) throws Exception
	{
		// Start returns once its handler does; the run goes on in _batchTestWorker, which
		// waitForReport watches.
		SwingUtilities.invokeAndWait(() -> frame.startButton_actionPerformed(null));
		return waitForReport(seconds);
	}

	// Waits for the batch worker to end and returns the newest report folder
	static File waitForReport(int seconds) throws Exception
	{
		// Polls every 200 ms until the worker field is cleared or the time is up, then fails if
		// the run is still going.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (SlateTestFrame._batchTestWorker != null && System.currentTimeMillis() < end)
		{
			Thread.sleep(200);
		}
		assertNull("the run did not end", SlateTestFrame._batchTestWorker);
		File newest = null;
		// Report folders are named with 8 digits, an underscore and 6 digits; the digits have
		// fixed width, so the greatest name in string order is the newest.
		for (File f : base.listFiles())
		{
			if (f.getName().matches("\\d{8}_\\d{6}") && (newest == null || f.getName().compareTo(newest.getName()) > 0))
			{
				newest = f;
			}
		}
		assertNotNull("no report folder", newest);
		return newest;
	}

	// Open connections to the units' consoles (127.0.0.11/.12:9900) in /proc/net/tcp and tcp6
	static int consoleConnections() throws IOException
	{
		int count = 0;
		// In each row the third field is the remote address and the fourth the TCP state, where 01
		// is an established connection. The pattern matches the consoles' hex address form in both
		// files, and the header rows never match.
		for (String name : new String[] { "/proc/net/tcp", "/proc/net/tcp6" })
		{
			for (String line : Files.readAllLines(new File(name).toPath()))
			{
				String[] f = line.trim().split("\\s+");
				if (f[2].matches(".*0[BC]00007F:26AC") && f[3].equals("01"))
				{
					count++;
				}
			}
		}
		return count;
	}

	// Discovers the units once for the tests that need them
	static void discoverUnits() throws Exception
	{
		// The rows are shared, so a second discovery is skipped; the first caller waits up to 120
		// seconds for the status bar.
		if (discovered)
		{
			return;
		}
		SwingUtilities.invokeAndWait(() -> frame.discoverButton_actionPerformed(null));
		long end = System.currentTimeMillis() + 120000;
		while (!frame.statusBar.getText().startsWith("Discovery completed") && System.currentTimeMillis() < end)
		{
			Thread.sleep(200);
		}
		assertEquals("Discovery completed", frame.statusBar.getText());
		discovered = true;
	}

	// The six "All" check boxes of the unit table, in column order
	static List<JCheckBox> allBoxes()
	{
		List<JCheckBox> list = new ArrayList<JCheckBox>();
		collect(SlateTestFrame.jScrollPane1.getViewport(), JCheckBox.class, list);
		return list;
	}

	/**
	 * Depth first, with each match added before its children, so the list follows component order
	 * and includes nested matches.
	 */
	static <C> void collect(Container c, Class<C> type, List<C> list)
	{
		for (Component k : c.getComponents())
		{
			if (type.isInstance(k))
			{
				list.add(type.cast(k));
			}
			if (k instanceof Container)
			{
				collect((Container) k, type, list);
			}
		}
	}

	static Window waitForWindow(Class<?> type) throws InterruptedException
	{
		// 200 tries 50 ms apart, about 10 seconds.
		for (int i = 0; i < 200; i++)
		{
			for (Window w : Window.getWindows())
			{
				if (type.isInstance(w) && w.isShowing())
				{
					return w;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getSimpleName() + " showing");
	}

	static void write(File f, String text) throws IOException
	{
		// ISO-8859-1 maps each byte to one char both ways, so text written here reads back
		// unchanged.
		Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
	}

	static String read(File f) throws IOException
	{
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
	}

	static void delete(File f)
	{
		// listFiles is null for a plain file, which is then deleted directly; a directory is
		// emptied first.
		File[] files = f.listFiles();
		if (files != null)
		{
			for (File each : files)
			{
				delete(each);
			}
		}
		f.delete();
	}

	/**
	 * Answers the program's modal dialogs as a user would: each message dialog is read (its text
	 * queued for the test) and closed with OK; a file chooser gets the file set by choose().
	 */
	static class Dialogs extends Thread
	{
		/**
		 * Texts of the answered message dialogs, in the order they were answered.
		 */
		final LinkedBlockingQueue<String> _messages = new LinkedBlockingQueue<String>();
		/**
		 * Identity keys mark each option pane and chooser already handled, because a dialog stays
		 * in the window list and is seen again on every 50 ms pass until it closes.
		 */
		final Map<Object, Boolean> _done = Collections.synchronizedMap(new IdentityHashMap<Object, Boolean>());
		/**
		 * Written by the test thread and read by this one; volatile so the new choice is seen.
		 */
		volatile File _choice = null;

		Dialogs()
		{
			// Daemon, so its endless loop does not keep the JVM alive after the tests.
			setDaemon(true);
		}

		void choose(File f)
		{
			_choice = f;
		}

		void clear()
		{
			_messages.clear();
		}

		String next() throws InterruptedException
		{
			return next(10);
		}

		String next(int seconds) throws InterruptedException
		{
			// Waits for the next queued text; a timeout returns null and fails the test.
			String msg = _messages.poll(seconds, TimeUnit.SECONDS);
			assertNotNull("no dialog shown", msg);
			return msg;
		}

		List<String> all()
		{
			// A snapshot copy, so later dialogs do not change what an assertion sees.
			return new ArrayList<String>(_messages);
		}

		public void run()
		{
			while (true)
			{
				try
				{
					for (Window w : Window.getWindows())
					{
						// The setup dialog is left for the setup test to drive.
						if (w instanceof JDialog && w.isShowing() && !(w instanceof SlateTestSetupDlg))
						{
							answer((JDialog) w);
						}
					}
					Thread.sleep(50);
				}
				catch (Exception e)
				{
					// Any failure is printed and the loop goes on.
					e.printStackTrace();
				}
			}
		}

		void answer(final JDialog d) throws Exception
		{
			final JOptionPane pane = find(d, JOptionPane.class);
			if (pane != null && _done.put(pane, true) == null)
			{
				// A message that is not a String is taken as a container holding a JTextArea, and
				// that text is queued.
				Object msg = pane.getMessage();
				if (!(msg instanceof String))
				{
					msg = find((Container) msg, JTextArea.class).getText();
				}
				_messages.add((String) msg);
				// Setting the value on the event thread closes the pane's dialog as if OK were
				// pressed.
				SwingUtilities.invokeLater(() -> pane.setValue(JOptionPane.OK_OPTION));
			}
			final JFileChooser chooser = find(d, JFileChooser.class);
			// Choosers are answered only while a choice is pending; otherwise they stay open.
			if (chooser != null && _choice != null && _done.put(chooser, true) == null)
			{
				final File f = _choice;
				// Cleared so that each choose() serves exactly one chooser.
				_choice = null;
				SwingUtilities.invokeLater(() -> {
					chooser.setSelectedFile(f);
					chooser.approveSelection();
				});
			}
		}

		static <C> C find(Container c, Class<C> type)
		{
			// The first match of a depth-first search, or null.
			List<C> list = new ArrayList<C>();
			collect(c, type, list);
			return list.isEmpty() ? null : list.get(0);
		}
	}
}
