/*
 * Tests the MS2EVT window end to end. mseed writes single-channel Steim-1 MiniSEED files, and
 * ModalAnswers answers the choosers and dialogs that each button opens. Results are read from
 * ms2evt.ini in the redirected user.home and from the saved EVT file. Open loads and summarises
 * the chosen files, asking for a full-scale voltage per file unless don't-ask is set in Setup.
 * Save writes the files as one EVT file, and files that do not fit together are refused and leave
 * Save disabled.
 */
package kmi.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import kmi.altus.GenericEvent;
import kmi.seismic.MiniSeedChannelHolder;
import kmi.tools.FileBasedIntArray;
import kmi.tools.FileBasedTempDataArray;

/**
 * The MS2EVT window: Setup, Open of MiniSEED files and Save as one EVT file.
 */
public class MS2EVTFrameTest
{
	/**
	 * The start has a 250 ms fraction, which mseed passes as the millisecond part and the saved
	 * EVT file must keep.
	 */
	static final long START = 1700000000250L;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// an unanswered dialog fails the test instead of stopping the run
	@Rule
	public Timeout timeout = Timeout.seconds(120);

	MS2EVTFrame _frame;

	@Before
	public void setUp()
	{
		System.setProperty("user.home", tmp.getRoot().getPath());
		_frame = new MS2EVTFrame();
	}

	@After
	public void tearDown()
	{
		_frame.dispose();
	}

	/**
	 * Writes one channel of station ABC as a MiniSEED file.
	 */
	File mseed(String name, String chan, int sps, long start, int[] counts) throws Exception
	{
		FileBasedTempDataArray samples = new FileBasedTempDataArray("samples", counts.length, counts.length);
		for (int i = 0; i < counts.length; i++)
			samples.set(counts[i], i);
		MiniSeedChannelHolder ms = new MiniSeedChannelHolder(counts.length, 9, sps);
		ms.setStationName("ABC".getBytes());
		ms.setNetworkCode("XY".getBytes());
		ms.setLocationCode("".getBytes());
		ms.setChannelName(chan.getBytes());
		ms.loadData(samples);
		// The start is split into whole seconds and leftover milliseconds: START gives 1700000000
		// and 250.
		ms.setTime((int) (start / 1000), (short) (start % 1000));
		// Compression returns the record count; each record is getDataRecLen() bytes, so
		// getDataRecLen()/4 ints per record are written out.
		int recs = ms.compress_steim1(false);
		File f = new File(tmp.getRoot(), name);
		DataOutputStream os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
		FileBasedIntArray data = ms.getCompressedData();
		for (int i = 0; i < ms.getDataRecLen() / 4 * recs; i++)
			os.writeInt(data.get(i));
		os.close();
		ms.cleanup();
		return f;
	}

	List<String> ini() throws Exception
	{
		return Files.readAllLines(new File(tmp.getRoot(), "ms2evt.ini").toPath());
	}

	// Setup: don't-ask-scaling and the start-time alignment are kept in ~/ms2evt.ini
	@Test
	public void setupKeepsItsChoices() throws Exception
	{
		ModalAnswers.start(new Consumer<JDialog>()
		{
			public void accept(JDialog d)
			{
				((MS2EVTSetupDlg) d).dontAskMSEEDScaling.setSelected(true);
				((MS2EVTSetupDlg) d).startTimeAlignment.setText("5");
				((MS2EVTSetupDlg) d).okButton.doClick();
			}
		});
		_frame.setupButton.doClick();

		assertTrue(ini().contains("DontAskMSEEDScaling=true"));
		assertTrue(ini().contains("StartTimeAlignment=5"));
		// Reading the file back into the statics shows that both values round-trip through the
		// ini.
		MS2EVTSetupDlg.readParams();
		assertTrue(MS2EVTSetupDlg._dontAskScaling);
		assertEquals(5, MS2EVTSetupDlg._startTimeAlignment);
	}

	// Open three files, answering the bit-weight dialog of each, then Save: one EVT file of three channels
	@Test
	public void openAndSaveMakeOneEvtFile() throws Exception
	{
		String[] chans = {"HNZ", "HNN", "HNE"};
		File[] files = new File[3];
		for (int ch = 0; ch < 3; ch++)
			files[ch] = mseed("f" + ch + ".m", chans[ch], 100, START, EVT2SEEDTest.counts(2000, ch * 10));
		Consumer<JDialog> volts = new Consumer<JDialog>()
		{
			public void accept(JDialog d)
			{
				((MS2EVTSensitivityDlg) d).fullScaleVolts.setText("5.0");
				((MS2EVTSensitivityDlg) d).closeButton.doClick();
			}
		};
		// The chooser gets all three files at once, then each file's sensitivity dialog is
		// answered with a 5.0 V full scale.
		ModalAnswers.start(files, volts, volts, volts);
		_frame.openButton.doClick();

		String summary = _frame.textArea.getText();
		assertTrue(summary, summary.contains("Ch 3 (Station ABC, Channel HNE)"));
		assertTrue(summary, summary.contains("Sample rate: 100"));
		// 2000 samples at 100 sps last 20.0 s.
		assertTrue(summary, summary.contains("Duration: 20.0sec"));
		assertTrue(ini().contains("FULLSCALEVOLTS=5.0"));
		// Open also records the full scale and the last folder used in the ini.
		assertTrue(ini().contains("PATH=" + tmp.getRoot().getPath()));

		ModalAnswers.start(new File(tmp.getRoot(), "joined"));
		_frame.saveButton.doClick();

		File evt = new File(tmp.getRoot(), "joined.evt");
		GenericEvent ge = new GenericEvent();
		assertTrue(ge.loadFromFile(evt.getPath()));
		assertTrue(ge.readTimeSeriesFromFile(evt.getPath(), new StringBuffer()));
		assertEquals(3, ge.getUsedChannels());
		assertEquals(100, ge.getSampleRate());
		assertEquals(START, ge.getStartTime());
		assertEquals(2000, ge.getScanCount());
		for (int ch = 0; ch < 3; ch++)
		{
			assertEquals(chans[ch], ge.getChannelID(ch));
			assertEquals(5.0f, ge.getFullScale(ch), 0);
			int[] counts = EVT2SEEDTest.counts(2000, ch * 10);
			for (int i = 0; i < 2000; i += 97)
				assertEquals(counts[i], Math.round(ge.getEvtData(ch, i) * 8388.608 / 5.0));
		}
		// K2ASCII must read the saved file and write 2000 lines to joined.003, one per scan.
		new K2ASCII(new String[] {evt.getPath()});
		assertEquals(2000, Files.readAllLines(new File(tmp.getRoot(), "joined.003").toPath()).size());
	}

	// files of different sample rates, or with no common second, are refused with a message
	@Test
	public void refusesFilesThatDoNotFit() throws Exception
	{
		// Don't-ask is set beforehand, so no sensitivity dialog appears and only the error
		// messages need answers.
		Files.write(new File(tmp.getRoot(), "ms2evt.ini").toPath(), "DontAskMSEEDScaling=true\n".getBytes());
		File a = mseed("a.m", "HNZ", 100, START, new int[500]);
		File b = mseed("b.m", "HNN", 50, START, new int[250]);
		// a runs from START to START+5 s and c starts at START+4.5 s, so the two share only 0.5 s
		// and no whole second.
		File c = mseed("c.m", "HNE", 100, START + 4500, new int[500]);
		// Each Open gets its two files, then OK for its error message.
		ModalAnswers answers = ModalAnswers.start(new File[] {a, b}, JOptionPane.OK_OPTION, new File[] {a, c},
				JOptionPane.OK_OPTION);
		_frame.openButton.doClick();
		assertFalse(_frame.saveButton.isEnabled());
		_frame.openButton.doClick();
		assertFalse(_frame.saveButton.isEnabled());
		// Waits up to 10 s for the answering thread, whose messages list holds, in order, the text
		// of the messages it answered.
		answers.join(10000);

		assertEquals("* Sample rates do not match", answers.messages.get(0));
		assertEquals("* Channels do not share overlapping data times", answers.messages.get(1));
		assertEquals("File conversion aborted", _frame.statusBar.getText());
	}
}
