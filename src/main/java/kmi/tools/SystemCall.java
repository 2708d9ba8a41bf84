package kmi.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs a command line as the platform's shell would: through cmd on Windows,
 * through /bin/sh elsewhere, so quoted arguments stay whole.
 */
public class SystemCall
{
	/**
	 * Runs the command line, its output going to this program's console.
	 * @param wait True to wait for the command to end
	 * @return The command's exit code when waiting, else 0
	 * @throws IOException if the command can't be started
	 */
	public static int run(String command, boolean wait) throws IOException, InterruptedException
	{
		Process p = new ProcessBuilder(shell(command)).inheritIO().start();
		return wait ? p.waitFor() : 0;
	}

	/**
	 * Runs the command line and waits for it to end.
	 * @param envp The environment as name=value strings, or null for this program's
	 * @param dir The working folder, or null for this program's
	 * @return The command's standard output, then its standard error
	 * @throws IOException if the command can't be started
	 */
	public static String[] runWithStdIO(String command, String[] envp, File dir) throws IOException, InterruptedException
	{
		final Process p = Runtime.getRuntime().exec(shell(command), envp, dir);
		p.getOutputStream().close();
		final ByteArrayOutputStream err = new ByteArrayOutputStream();
		// standard error is read beside standard output, so neither pipe fills up
		Thread errReader = new Thread() {
			public void run() {
				try {
					readAll(p.getErrorStream(), err);
				} catch (IOException e) {
				}
			}
		};
		errReader.start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		readAll(p.getInputStream(), out);
		errReader.join();
		p.waitFor();
		return new String[] { out.toString(), err.toString() };
	}

	private static String[] shell(String command)
	{
		if (Misc.isWindows()) {
			return new String[] { "cmd.exe", "/c", command };
		}
		return new String[] { "/bin/sh", "-c", command };
	}

	private static void readAll(InputStream in, ByteArrayOutputStream out) throws IOException
	{
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		in.close();
	}
}
