package kmi.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Consumer;

import javax.swing.JDialog;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * The K2SAC window (Frame1): its Setup, Open and Tree buttons.
 */
public class Frame1Test
{
	// the window keeps its setup in the working folder
	static final File INI = new File("k2sacgui.ini");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// an unanswered dialog fails the test instead of stopping the run
	@Rule
	public Timeout timeout = Timeout.seconds(120);

	byte[] _savedIni = null;
	Frame1 _frame;

	@Before
	public void setUp() throws Exception
	{
		if (INI.exists())
			_savedIni = Files.readAllBytes(INI.toPath());
		INI.delete();
		_frame = new Frame1();
	}

	@After
	public void tearDown() throws Exception
	{
		_frame.dispose();
		INI.delete();
		if (_savedIni != null)
			Files.write(INI.toPath(), _savedIni);
	}

	// Setup: the naming mode picked is kept in k2sacgui.ini
	@Test
	public void setupKeepsTheNamingMode() throws Exception
	{
		ModalAnswers.start(new Consumer<JDialog>()
		{
			public void accept(JDialog d)
			{
				((SetupDlg) d).fileTypeSelection.setSelectedIndex(1);
				((SetupDlg) d).okButton.doClick();
			}
		});
		_frame.setupButton.doClick();

		assertTrue(Files.readAllLines(INI.toPath()).contains("FileType=1"));
		SetupDlg.readParams();
		assertEquals(1, SetupDlg.getFileTypeIndex());
	}

	// Open: the chosen file gives a SAC file per channel beside it, named by channel number
	@Test
	public void openConvertsOneFile() throws Exception
	{
		File evt = K2SACTest.evt(tmp.newFile("one.evt"));
		ModalAnswers.start(evt);
		_frame.openButton.doClick();

		String[] names = tmp.getRoot().list();
		Arrays.sort(names);
		assertArrayEquals(new String[] {"2023318221320.2500.ST31.ch02.sac", "2023318221320.2500.ST31.ch04.sac", "one.evt"},
				names);
		K2SACTest.checkSac(new File(tmp.getRoot(), names[0]), "-12345", "HNN", "one", K2SACTest.COUNTS[0]);
	}

	// Tree: every EVT file of a folder tree goes into the same place of the output folder, named as set up
	@Test
	public void treeMirrorsTheFolders() throws Exception
	{
		Files.write(INI.toPath(), "FileType=1\n".getBytes());
		File in = tmp.newFolder("in");
		File sub = new File(in, "sub");
		sub.mkdir();
		K2SACTest.evt(new File(in, "a.evt"));
		K2SACTest.evt(new File(sub, "b.EVT"));
		File out = tmp.newFolder("out");
		ModalAnswers.start(in, out);
		_frame.treeButton.doClick();
		_frame._conversionWorker.join(20000);

		String[] top = out.list();
		Arrays.sort(top);
		assertArrayEquals(new String[] {"2023318221320.2500.ST31.HNE.sac", "2023318221320.2500.ST31.HNN.sac", "sub"}, top);
		String[] below = new File(out, "sub").list();
		Arrays.sort(below);
		assertArrayEquals(new String[] {"2023318221320.2500.ST31.HNE.sac", "2023318221320.2500.ST31.HNN.sac"}, below);
		K2SACTest.checkSac(new File(out, "sub" + File.separator + below[0]), "-12345", "HNE", "b", K2SACTest.COUNTS[1]);
		assertEquals("Conversion completed", _frame.statusBar.getText());
	}

	// Tree: a folder that cannot be read is skipped and the rest of the tree is converted
	@Test
	public void treeSkipsAFolderThatCannotBeRead() throws Exception
	{
		File in = tmp.newFolder("in");
		File locked = new File(in, "locked");
		locked.mkdir();
		locked.setReadable(false);
		// root lists any folder of its own; then a link to one of the first process's that it may not list
		if (locked.list() != null)
		{
			locked.delete();
			Files.createSymbolicLink(locked.toPath(), new File("/proc/1/fdinfo").toPath());
		}
		Assume.assumeTrue(locked.isDirectory() && locked.list() == null);
		K2SACTest.evt(new File(in, "a.evt"));
		File out = tmp.newFolder("out");
		ModalAnswers.start(in, out);
		_frame.treeButton.doClick();
		_frame._conversionWorker.join(20000);

		assertEquals(2, out.list().length);
		assertEquals("Conversion completed", _frame.statusBar.getText());
	}
}
