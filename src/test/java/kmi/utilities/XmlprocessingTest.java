package kmi.utilities;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import kmi.tools.Misc;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** xmlprocessing expands the master with the script's variables and the resource's tags. */
public class XmlprocessingTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void removeTempFile() {
		// the program keeps its first pass in the working folder
		new File("xmlprocessing.tmp").delete();
	}

	@Test
	public void writesTheExpandedXmlWithCrcs() throws IOException {
		File master = write("master.xml", "<?xml version=\"1.0\"?>\n<config>\n  <info>\n"
				+ "    <name>\\site\\</name>\n    <crc>0</crc>\n  </info>\n  <@chans>\n</config>\n");
		File resource = write("resource.xml", "<chan>\n  <gain>\\gain\\</gain>\n  <crc>0</crc>\n</chan>\n");
		File script = write("job.scr", ".site=Alpha\n.gain=2\n<@chans=chan/ch1,chan/ch2\n");

		xmlprocessing.main(new String[] { script.getPath(), master.getPath(), resource.getPath() });

		// each crc covers the lines of its element before it, line ends left out
		String expected = "<?xml version=\"1.0\"?>\n<config>\n<info>\n  <name>Alpha</name>\n"
				+ "  <crc>98C7A689</crc>\n</info>\n<ch1>\n  <gain>2</gain>\n  <crc>E09EA08B</crc>\n</ch1>\n"
				+ "<ch2>\n  <gain>2</gain>\n  <crc>E0DC9191</crc>\n</ch2>\n</config>\n\n";
		String output = new String(Files.readAllBytes(new File(tmp.getRoot(), "job.xml").toPath()));
		assertEquals(expected.replace("\n", Misc.EOL), output);
	}

	private File write(String name, String text) throws IOException {
		File f = new File(tmp.getRoot(), name);
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}
}
