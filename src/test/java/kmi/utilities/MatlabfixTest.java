package kmi.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;

import kmi.tools.ConfigFile;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** matlabfix gathers each kept variable's values into one Matlab assignment. */
public class MatlabfixTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final String home = System.getProperty("user.home");

	@After
	public void restore() {
		System.setProperty("user.home", home);
		System.setSecurityManager(null);
	}

	@Test
	public void writesTheFixedFileForTheChosenChannels() throws Exception {
		File outDir = tmp.newFolder("out");
		assertEquals("exit 0", run("% test log\ns_1_acc = [ 1 2 ];\ns_2_acc = [ 5 ];\ns_1_acc = [ 3 ];\n"
				+ "s_9_deg = [ 20 ];\nMLChVars = { 's_1_acc' 's_2_acc' 's_9_deg' };\n", outDir));

		// channel 2 is above the count of 1; temperatures (deg) are kept whatever the channel
		assertEquals(Arrays.asList("% test log", "s_1_acc = [ 1 2 3 ];", "s_9_deg = [ 20 ];",
				"MLChVars = { 's_1_acc' 's_9_deg' };"), Files.readAllLines(new File(outDir, "fixed.m").toPath()));
		// no temporary file is left in the chosen folder, and the next run starts there
		assertEquals(Arrays.asList("fixed.m"), Arrays.asList(outDir.list()));
		ConfigFile ini = new ConfigFile(new File(tmp.getRoot(), "home" + File.separator + "matlabfix.ini").getPath());
		ini.read();
		assertEquals(outDir.getPath() + File.separator, ini.getValue("PATH", null));
	}

	@Test
	public void aWriteErrorIsNotReportedDone() throws Exception {
		File outDir = tmp.newFolder("out");
		// MLChVars closes the temp files, so the value after it cannot be written
		assertEquals("exit 1", run("s_1_acc = [ 1 ];\nMLChVars = { 's_1_acc' };\ns_1_acc = [ 2 ];\n", outDir));
		assertEquals(Arrays.asList("fixed.m"), Arrays.asList(outDir.list()));
	}

	// Runs matlabfix on the log, answering its dialogs with outDir/fixed.m and one channel; returns
	// how it exited
	String run(String log, File outDir) throws Exception {
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		File in = new File(tmp.newFolder("in"), "log.m");
		FileWriter w = new FileWriter(in);
		w.write(log);
		w.close();

		// the program ends with System.exit
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		ModalAnswers.start(in, new File(outDir, "fixed.m"), "1");
		try {
			new matlabfix(new String[0]);
			fail("no exit");
		} catch (SecurityException e) {
			return e.getMessage();
		}
		return null;
	}
}
