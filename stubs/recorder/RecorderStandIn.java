/*
 * Stand-in for the recorders that SlateTest discovers and tests (devices, not rebuilt).
 * One program runs any number of units, each on its own two loopback addresses (its
 * Eth0 and Eth1), each with its own file tree (tmp/, data/events/, proc/mounts) in a
 * folder of this program, never this machine's /tmp or /data:
 * - telnet on port 23 (RecorderTelnet): login "root" with the root password, a "# "
 *   shell prompt, the commands of RecorderUnit.shellCommand;
 * - a console on port 9900 (RecorderConsole): banner, password prompt, "> " prompt,
 *   the commands of RecorderUnit.consoleCommand, each ending in "<cmd> complete";
 * - FTP on port 21 over the unit's file tree (Apache FtpServer), user root.
 * Ports below 1024 need root.
 *
 * Usage: RecorderStandIn [-dir folder] [-password pw] [-console consolePassword]
 *            SN,eth0Address[,eth1Address][,Key=Value]... ...
 * A Key=Value sets a value the unit reports in /proc/kmissp (e.g. VofSC=9.9), or
 * "options" (lsoptions lines joined with '+', e.g. options=ttyS1 Port-1+gpio1 Slot-1),
 * or "fail" (a console command whose result is FAIL).
 */
package recorder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RecorderStandIn
{
	/** The ports a unit listens on; the program under test uses these */
	public static int TELNET_PORT = 23;
	public static int CONSOLE_PORT = 9900;
	public static int FTP_PORT = 21;

	File _dir;
	String _password;
	String _consolePassword;
	List<RecorderUnit> _units = new ArrayList<RecorderUnit>();

	/**
	 * Units under dir, logging in with password (telnet, FTP) and consolePassword
	 */
	public RecorderStandIn(File dir, String password, String consolePassword)
	{
		_dir = dir;
		_password = password;
		_consolePassword = consolePassword;
	}

	/**
	 * Adds a unit; eth1 may be null. It starts answering on start().
	 */
	public RecorderUnit addUnit(String sn, String eth0, String eth1) throws IOException
	{
		RecorderUnit unit = new RecorderUnit(sn, eth0, eth1, new File(_dir, sn), _password, _consolePassword);
		_units.add(unit);
		return unit;
	}

	/**
	 * Starts all units' telnet, console and FTP servers
	 */
	public void start() throws Exception
	{
		for (RecorderUnit unit : _units)
		{
			unit.start();
		}
	}

	/**
	 * Stops every unit
	 */
	public void stop()
	{
		for (RecorderUnit unit : _units)
		{
			unit.stop();
		}
	}

	public static void main(String[] args) throws Exception
	{
		File dir = new File("recorder-units");
		String password = "changeme";
		String consolePassword = "CONSOLE_PASSWORD";
		List<String> specs = new ArrayList<String>();
		for (int i = 0; i < args.length; i++)
		{
			if (args[i].equals("-dir") && i + 1 < args.length)
			{
				dir = new File(args[++i]);
			}
			else if (args[i].equals("-password") && i + 1 < args.length)
			{
				password = args[++i];
			}
			else if (args[i].equals("-console") && i + 1 < args.length)
			{
				consolePassword = args[++i];
			}
			else
			{
				specs.add(args[i]);
			}
		}
		if (specs.isEmpty())
		{
			System.err.println("Usage: RecorderStandIn [-dir folder] [-password pw] [-console pw] "
					+ "SN,eth0Address[,eth1Address][,Key=Value]...");
			System.exit(1);
		}
		RecorderStandIn standIn = new RecorderStandIn(dir, password, consolePassword);
		for (String spec : specs)
		{
			String[] parts = spec.split(",");
			String eth1 = parts.length > 2 && parts[2].indexOf('=') < 0 ? parts[2] : null;
			RecorderUnit unit = standIn.addUnit(parts[0], parts[1], eth1);
			for (int i = eth1 == null ? 2 : 3; i < parts.length; i++)
			{
				int eq = parts[i].indexOf('=');
				unit.set(parts[i].substring(0, eq), parts[i].substring(eq + 1));
			}
		}
		standIn.start();
		for (RecorderUnit unit : standIn._units)
		{
			System.out.println("Unit " + unit._sn + " on " + unit._eth0
					+ (unit._eth1 == null ? "" : " and " + unit._eth1) + ", files in " + unit._root);
		}
		Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
		Thread.currentThread().join();
	}
}
