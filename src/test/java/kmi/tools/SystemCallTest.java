/*
 * Runs shell lines through SystemCall on systems other than Windows only, checking a quoted
 * argument, an exit code, and standard output and error kept apart.
 */
package kmi.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import org.junit.Test;

/** SystemCall runs a command line as a shell does, quotes included. */
public class SystemCallTest {
	@Test
	public void quotedArgumentsStayWholeAndTheExitCodeComesBack() throws Exception {
		assumeFalse(Misc.isWindows());
		// test exits with 0 only if "a b" arrives as a single argument.
		assertEquals(0, SystemCall.run("test \"a b\" = 'a b'", true));
		assertEquals(3, SystemCall.run("exit 3", true));
		assertArrayEquals(new String[] { "out\n", "err\n" },
				SystemCall.runWithStdIO("echo out; echo err >&2", null, null));
	}
}
