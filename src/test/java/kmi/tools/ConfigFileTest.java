/*
 * Checks ConfigFile in a temporary folder. Values set without deferral are read back by a fresh
 * instance, and deferred values reach the file only after write. The typed getters fall back to
 * their defaults for missing or unreadable values.
 */
package kmi.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** ConfigFile keeps key=value settings in its file. */
public class ConfigFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aSetValueReachesTheFileUnlessWritesAreDeferred() throws IOException {
		String name = new File(tmp.getRoot(), "a.ini").getPath();
		ConfigFile cf = new ConfigFile(name);
		// The value contains '=' and slashes, and the check at the end expects it back whole.
		cf.setValue("PATH", "/data/x=1/");
		cf.setValue("GRID", "true");
		ConfigFile deferred = new ConfigFile(name);
		// Reading first lets the write below carry PATH and GRID along with NoChannel, as the
		// final checks expect.
		deferred.read();
		deferred.setDeferredWrite(true);
		deferred.setValue("NoChannel", "3");
		// While writes are deferred, a fresh reader still finds no NoChannel.
		assertEquals(0, reread(name).getInt("NoChannel", 0));
		deferred.write();

		ConfigFile back = reread(name);
		assertEquals("/data/x=1/", back.getValue("PATH", null));
		assertTrue(back.getBoolean("GRID", false));
		assertEquals(3, back.getInt("NoChannel", 0));
	}

	@Test
	public void gettersGiveTheDefaultForMissingOrBadValues() throws IOException {
		ConfigFile cf = new ConfigFile(new File(tmp.getRoot(), "b.ini").getPath());
		cf.setValue("FULLSCALEADC", "lots");
		cf.setValue("SENSITIVITY", "1.25");
		assertEquals(8388608, cf.getInt("FULLSCALEADC", 8388608));
		assertEquals(1.25, cf.getDouble("SENSITIVITY", 2.5), 0);
		assertEquals(2.5, cf.getDouble("FULLSCALEVOLTS", 2.5), 0);
		assertEquals("home", cf.getValue("PATH", "home"));
		assertTrue(cf.getBoolean("DynamicGPIOs", true));
		// A value that is present but isn't true reads as false, not as the default.
		assertFalse(cf.getBoolean("FULLSCALEADC", true));
		try {
			// read on a file that doesn't exist must throw FileNotFoundException.
			new ConfigFile(new File(tmp.getRoot(), "none.ini").getPath()).read();
			assertTrue("read a missing file", false);
		} catch (FileNotFoundException e) {
		}
	}

	private static ConfigFile reread(String name) throws IOException {
		ConfigFile cf = new ConfigFile(name);
		cf.read();
		return cf;
	}
}
