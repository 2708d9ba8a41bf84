package kmi.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import kmi.tools.ConfigFile;
import recorder.RecorderRuntime;
import recorder.RecorderStandIn;
import rockhound.Rockhound;

/**
 * GroupDataCollect's jobs through its frame's handlers, in the program's order (the frame is one
 * per program: its worker and state are static), against two recorder stand-in units on
 * 127.0.0.91 and .92 (console 9900, SSH 22, so run as root) and the Rockhound stand-in started
 * by the frame from a copy of stubs/rockhound/root (console 127.0.0.1:9900, events in
 * /data/events).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GroupDataCollectTest
{
	static File base;
	static File home;
	static File root;
	static File jar;
	static File events = new File("/data/events");
	static List<String> oldEvents;
	static RecorderStandIn recorders;
	static GroupDataCollectFrame frame;

	@BeforeClass
	public static void setUp() throws Exception
	{
		base = Files.createTempDirectory("gdc").toFile().getCanonicalFile();
		home = new File(base, "home");
		home.mkdirs();
		System.setProperty("user.home", home.getPath());
		root = new File(base, "rockhound");
		copy(new File("stubs/rockhound/root").toPath(), root.toPath());
		String classes = new File(Rockhound.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		write(new File(root, "rockhound.args"), "-cp \"" + classes + "\" rockhound.Rockhound -root . -groups 100\n");
		File analyze = new File(base, "analyze.sh");
		write(analyze, "#!/bin/sh\necho \"$1\" > " + base + "/analyzed.txt\n");
		analyze.setExecutable(true);
		jar = new File(base, "update.jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		out.putNextEntry(new ZipEntry("unit.cfg"));
		out.write("SampleRate=100\n".getBytes(StandardCharsets.US_ASCII));
		out.close();
		write(new File(home, "groupdatacollect.ini"), "eth0Network=127.0.0.\neth0Minimum=90\neth0Maximum=91\n"
				+ "rootPassword=none\nanalyzeUtil=" + analyze + "\nPATH=" + base + "\n");
		events.mkdirs();
		oldEvents = Arrays.asList(events.list());

		// the units publish fast, so they are soon ready
		RecorderRuntime.GROUPS_PER_SECOND = 100;
		recorders = new RecorderStandIn(new File(base, "units"), "secret", "CONSOLE_PASSWORD");
		recorders.addUnit("1001", "127.0.0.91", null);
		recorders.addUnit("1002", "127.0.0.92", null);
		recorders.start();
		SwingUtilities.invokeAndWait(() -> frame = new GroupDataCollectFrame());
	}

	@AfterClass
	public static void tearDown() throws Exception
	{
		// the Rockhound stand-in and the launcher's shells
		ProcessHandle.current().descendants().filter(p -> p.info().commandLine().orElse("").matches(".*(rockhound|rclaunch).*"))
				.forEach(ProcessHandle::destroy);
		for (Thread t : Thread.getAllStackTraces().keySet())
		{
			if (t instanceof GroupDataCollectFrame.DisplayWorker)
			{
				t.interrupt();
			}
		}
		recorders.stop();
		if (frame != null)
		{
			SwingUtilities.invokeAndWait(() -> frame.dispose());
		}
		for (String name : events.list())
		{
			if (!oldEvents.contains(name))
			{
				new File(events, name).delete();
			}
		}
		try (Stream<Path> files = Files.walk(base.toPath()))
		{
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	/**
	 * Setup: the fields, the Rockhound root picked with Browse (a separator added) and the
	 * analysis utility picked with Browse (no ".exe" added off Windows) are saved to
	 * ~/groupdatacollect.ini
	 */
	@Test
	public void test1Setup() throws Exception
	{
		new Thread(() -> frame.setupButton_actionPerformed(null)).start();
		final GroupDataCollectSetupDlg dlg = (GroupDataCollectSetupDlg) ModalAnswers.showing(GroupDataCollectSetupDlg.class);
		SwingUtilities.invokeAndWait(() -> {
			dlg.eth1Maximum.setText("93");
			dlg.channelSelect.setText("C1, C2");
			dlg.recordTime.setText("2");
			dlg.rootPassword.setText("secret");
		});
		browse(dlg.smartsRootBrowseButton, root);
		browse(dlg.analyzeUtilBrowseButton, new File(base, "analyze.sh"));
		SwingUtilities.invokeAndWait(() -> dlg.okButton.doClick());
		String ini = new String(Files.readAllBytes(new File(home, "groupdatacollect.ini").toPath()));
		assertTrue(ini, ini.contains("eth0Network=127.0.0.\n"));
		assertTrue(ini, ini.contains("eth0Minimum=90\n"));
		assertTrue(ini, ini.contains("eth0Maximum=93\n"));
		assertTrue(ini, ini.contains("SMARTSRoot=" + root + "/\n"));
		assertTrue(ini, ini.contains("analyzeUtil=" + base + "/analyze.sh\n"));
		assertTrue(ini, ini.contains("selectedChannels=C1, C2\n"));
		assertTrue(ini, ini.contains("recordTime=2\n"));
		assertTrue(ini, ini.contains("rootPassword=secret\n"));
		assertEquals("Configuration updated", frame.statusBar.getText());
	}

	/**
	 * Discover: none found over empty addresses; over 127.0.0.90-93 a row for each unit, ready
	 * once the units publish; Discover again while the display worker polls the units shows no
	 * row of a dropped unit
	 */
	@Test
	public void test2Discover() throws Exception
	{
		setIni("eth0Maximum", "90");
		frame.discoverButton_actionPerformed(null);
		waitStatus("Discovery completed - No units found", 20);

		setIni("eth0Maximum", "93");
		frame.discoverButton_actionPerformed(null);
		waitStatus("Discovery completed", 30);
		assertEquals(Arrays.asList("127.0.0.91", "", "1001", "Starting", "N/A", "127.0.0.92", "", "1002",
				"Starting", "N/A"), rows());
		waitStatus("Ready to configure units", 40);
		assertEquals(Arrays.asList("127.0.0.91", "", "1001", "OK", "100%", "127.0.0.92", "", "1002", "OK",
				"100%"), rows());
		assertTrue(GroupDataCollectFrame._unitConfigButton.isEnabled());

		Thread worker = displayWorker();
		for (int i = 0; i < 100 && !Arrays.toString(worker.getStackTrace()).contains("getRTParams"); i++)
		{
			Thread.sleep(100);
		}
		frame.discoverButton_actionPerformed(null);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < 300 && !frame.statusBar.getText().equals("Discovery completed"); i++)
		{
			shown.addAll(rows());
			Thread.sleep(100);
		}
		assertTrue(shown.toString(), !shown.contains(null));
		waitStatus("Ready to configure units", 40);
	}

	/**
	 * Unit Config: the chosen jar reaches each unit by SCP, which restarts on "validate update"
	 * and comes back ready
	 */
	@Test
	public void test3UnitConfig() throws Exception
	{
		ModalAnswers.start(jar);
		frame.unitConfigButton_actionPerformed(null);
		waitStatus("Waiting for all units to restart", 30);
		assertJarOnUnits();
		waitStatus("Ready to configure PC", 40);
		assertTrue(GroupDataCollectFrame._pcConfigButton.isEnabled());
	}

	/**
	 * PC Config: the templates in gdcmconfig are expanded for the two units and two channels
	 * into config
	 */
	@Test
	public void test4PCConfig() throws Exception
	{
		ModalAnswers.start(JOptionPane.NO_OPTION);
		frame.pcConfigButton_actionPerformed(null);
		assertEquals("Ready to start Rockhound", frame.statusBar.getText());
		List<String> hw = lines("hardware.cfg");
		assertTrue(hw.toString(), hw.containsAll(Arrays.asList("NChannels=4", "dig1.Name=dig1", "dig2.Name=dig2",
				"dig1.RBServer=127.0.0.91", "dig2.RBServer=127.0.0.92", "dig2.ch2.Id=C2", "dig2.ch2.Source=KM_KMI_C2")));
		assertTrue(lines("debug.cfg").containsAll(Arrays.asList("_dig1_1_RBFrontEnd=0", "_dig2_1_RBFrontEnd=0",
				"_dig2_2_Filt=0")));
		assertEquals(lines("../gdcmconfig/smarts.cfg"), lines("smarts.cfg"));
		List<String> layout = lines("layout.cfg");
		assertTrue(layout.toString(), layout.containsAll(Arrays.asList("Name=_dig2_1_RBFrontEnd",
				"SubscribesTo=_dig2_2_RBFrontEnd_Out",
				"SubscribesTo=_dig1_1_Filt_Out _dig1_2_Filt_Out _dig2_1_Filt_Out _dig2_2_Filt_Out")));
		assertEquals(Arrays.asList("DigitizerId=dig2", "NDigitizerChannels=2"),
				lines("modules/_dig2_1_RBFrontEnd.cfg").subList(1, 3));
		assertEquals(Arrays.asList("DigitizerId=dig2", "ChannelNumber=2", "Corner=10"),
				lines("modules/_dig2_2_Filt.cfg").subList(1, 4));
		assertTrue(new File(root, "config/modules/Recorder.cfg").exists());
		assertTrue(GroupDataCollectFrame._rhStartButton.isEnabled());
	}

	/**
	 * Rockhound Start runs ~/rclaunch.bat; Record Data records an event of the given seconds;
	 * Analyze runs the analysis utility on it
	 */
	@Test
	public void test5Rockhound() throws Exception
	{
		frame.rhStartButton_actionPerformed(null);
		waitStatus("Ready to record data", 60);

		ModalAnswers.start("2");
		frame.triggerButton_actionPerformed(null);
		waitStatus("Recording completed. Ready to analyze", 120);
		File event = new File(events, frame._newFileName);
		// a line a second of the 4 channels' samples
		assertEquals(Arrays.asList("0 0 0 0 0", "1 0 0 0 0"), Files.readAllLines(event.toPath()).subList(1, 3));

		frame.analyzeButton_actionPerformed(null);
		assertEquals("Ready for another event", frame.statusBar.getText());
		File analyzed = new File(base, "analyzed.txt");
		for (int i = 0; i < 50 && analyzed.length() == 0; i++)
		{
			Thread.sleep(100);
		}
		assertEquals(Arrays.asList(event.getPath()), Files.readAllLines(analyzed.toPath()));

		// Recording commanded before the events folder exists; the recording made in it later is found
		waitStatus("Ready to record data", 30);
		Path aside = new File(events.getPath() + ".gdctest").toPath();
		Files.move(events.toPath(), aside);
		try
		{
			ModalAnswers.start("1");
			frame.triggerButton_actionPerformed(null);
			waitStatus("Waiting for recording to finish...", 30);
			events.mkdirs();
			write(new File(events, "event_late.txt"), "# event\n");
			waitStatus("Recording completed. Ready to analyze", 60);
			assertEquals("event_late.txt", frame._newFileName);
		}
		finally
		{
			new File(events, "event_late.txt").delete();
			events.delete();
			Files.move(aside, events.toPath());
		}
	}

	/**
	 * Unit Config with a jar that can't be read, or with a wrong root password, stops at the
	 * first unit; the units keep the jar they had
	 */
	@Test
	public void test6UnitConfigFailures() throws Exception
	{
		ModalAnswers.start(new File(base, "missing.jar"));
		frame.unitConfigButton_actionPerformed(null);
		waitStatus("Failed transfer: 127.0.0.91", 30);
		assertJarOnUnits();

		setIni("rootPassword", "wrong");
		ModalAnswers.start(jar);
		frame.unitConfigButton_actionPerformed(null);
		waitStatus("Failed to authenticate: 127.0.0.91", 30);
	}

	/**
	 * About shows the version
	 */
	@Test
	public void test7About() throws Exception
	{
		ModalAnswers about = ModalAnswers.start(JOptionPane.OK_OPTION);
		frame.aboutButton_actionPerformed(null);
		assertTrue(about.messages.toString(), about.messages.get(0).startsWith("Group data Collect - v1.0"));
	}

	static Thread displayWorker()
	{
		for (Thread t : Thread.getAllStackTraces().keySet())
		{
			if (t instanceof GroupDataCollectFrame.DisplayWorker)
			{
				return t;
			}
		}
		return null;
	}

	// Each unit's ftpconfig.jar is the one test3 sent
	static void assertJarOnUnits() throws Exception
	{
		for (String sn : new String[] { "1001", "1002" })
		{
			File sent = new File(base, "units/" + sn + "/usr/rock/SMARTSDist/injar/ftpconfig.jar");
			assertArrayEquals(Files.readAllBytes(jar.toPath()), Files.readAllBytes(sent.toPath()));
		}
	}

	// Clicks a Browse button and picks the file in its chooser
	static void browse(JButton button, File file) throws Exception
	{
		SwingUtilities.invokeLater(() -> button.doClick());
		final JDialog chooser = ModalAnswers.showing(JFileChooser.class);
		SwingUtilities.invokeAndWait(() -> {
			JFileChooser fc = ModalAnswers.find(chooser, JFileChooser.class);
			fc.setSelectedFile(file);
			fc.approveSelection();
		});
	}

	static void setIni(String key, String value) throws Exception
	{
		ConfigFile ini = new ConfigFile(new File(home, "groupdatacollect.ini").getPath());
		ini.read();
		ini.setValue(key, value);
		GroupDataCollectSetupDlg.readParams();
	}

	static void waitStatus(String status, int seconds) throws Exception
	{
		for (int i = 0; i < seconds * 10 && !frame.statusBar.getText().equals(status); i++)
		{
			Thread.sleep(100);
		}
		assertEquals(status, frame.statusBar.getText());
	}

	/** The texts of the unit rows: Eth0, spacer, S/N, status, GPS of each */
	static List<String> rows()
	{
		List<String> texts = new ArrayList<String>();
		JPanel view = (JPanel) GroupDataCollectFrame.jScrollPane1.getViewport().getView();
		if (view == null)
		{
			return texts;
		}
		JPanel grid = (JPanel) view.getComponent(0);
		Component[] cells = grid.getComponents();
		for (int i = 5; i < cells.length; i++)
		{
			texts.add(cells[i] instanceof JLabel ? ((JLabel) cells[i]).getText() : ((JTextField) cells[i]).getText());
		}
		return texts;
	}

	static List<String> lines(String configFile) throws Exception
	{
		List<String> lines = new ArrayList<String>(Files.readAllLines(new File(root, "config/" + configFile).toPath()));
		lines.removeIf(String::isEmpty);
		return lines;
	}

	static void copy(Path from, Path to) throws Exception
	{
		try (Stream<Path> files = Files.walk(from))
		{
			for (Path p : (Iterable<Path>) files::iterator)
			{
				Files.copy(p, to.resolve(from.relativize(p).toString()), StandardCopyOption.COPY_ATTRIBUTES);
			}
		}
	}

	static void write(File f, String text) throws Exception
	{
		Files.write(f.toPath(), text.getBytes(StandardCharsets.US_ASCII));
	}
}
