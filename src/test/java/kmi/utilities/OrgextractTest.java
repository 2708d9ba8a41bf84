package kmi.utilities;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** orgextract turns each ORG file of the chosen folder into a TXT file of six columns. */
public class OrgextractTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final String home = System.getProperty("user.home");

	@After
	public void restoreHome() {
		System.setProperty("user.home", home);
	}

	@Test
	public void extractsTheChosenFoldersOrgFiles() throws Exception {
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		File dir = tmp.newFolder("data");
		// a 1024-byte header, then 2 samples of each of the 6 channels, channel after channel
		byte[] org = new byte[1024 + 24];
		short[] samples = { 1, 2, -1, 300, 5, 6, 7, 8, 9, 10, -32768, 32767 };
		for (int i = 0; i < samples.length; i++) {
			org[1024 + 2 * i] = (byte) samples[i];
			org[1024 + 2 * i + 1] = (byte) (samples[i] >> 8);
		}
		FileOutputStream out = new FileOutputStream(new File(dir, "REC1.ORG"));
		out.write(org);
		out.close();

		ModalAnswers.start(dir);
		new orgextract(new String[0]);

		List<String> rows = Files.readAllLines(new File(dir, "REC1.TXT").toPath());
		assertEquals(Arrays.asList("1\t-1\t5\t7\t9\t-32768", "2\t300\t6\t8\t10\t32767"), rows);
	}

	@Test
	public void aFileWithNoDataSkipsOnlyThatFile() throws Exception {
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		File dir = tmp.newFolder("data");
		new File(dir, "A.ORG").createNewFile();
		new File(dir, "B.ORG").createNewFile();
		// the files are taken in listing order: the first stays empty, the last gets one sample a channel
		File[] files = dir.listFiles();
		FileOutputStream out = new FileOutputStream(files[1]);
		out.write(new byte[1024 + 12]);
		out.close();

		ModalAnswers.start(dir);
		new orgextract(new String[0]);

		String txt = files[1].getName().replace(".ORG", ".TXT");
		assertEquals(Arrays.asList("0\t0\t0\t0\t0\t0"), Files.readAllLines(new File(dir, txt).toPath()));
	}
}
