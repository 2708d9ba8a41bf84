/*
 * The data acquisition of a recorder stand-in unit (see RecorderStandIn) as
 * GroupDataCollect sees it: its console answers "rtparams" with the unit's runtime
 * parameters (serial number, data groups published since the unit started, clock
 * quality), and "validate update" checks the configuration jar sent to the unit by SCP
 * (RecorderSsh) and restarts the unit, so its group count starts again.
 */
package recorder;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipFile;

public class RecorderRuntime
{
	/** Data groups a unit publishes a second */
	public static int GROUPS_PER_SECOND = Integer.getInteger("recorder.groupsPerSecond", 1);
	/** The clock quality (%) the units report; 100 is a GPS lock */
	public static int CLOCK_QUALITY = Integer.getInteger("recorder.clockQuality", 100);
	/** Where a unit takes a configuration update from */
	static final String UPDATE_JAR = "/usr/rock/SMARTSDist/injar/ftpconfig.jar";

	/** When each unit (re)started */
	static final Map<RecorderUnit, Long> _started = new ConcurrentHashMap<RecorderUnit, Long>();
	static final Map<RecorderUnit, RecorderSsh> _ssh = new ConcurrentHashMap<RecorderUnit, RecorderSsh>();

	/**
	 * Starts the unit's acquisition and its SSH server
	 */
	static void start(RecorderUnit unit) throws IOException
	{
		_started.put(unit, System.currentTimeMillis());
		unit.file(UPDATE_JAR).getParentFile().mkdirs();
		_ssh.put(unit, new RecorderSsh(unit));
	}

	static void stop(RecorderUnit unit)
	{
		RecorderSsh ssh = _ssh.remove(unit);
		if (ssh != null)
		{
			ssh.stop();
		}
	}

	/**
	 * The data groups published since the unit started
	 */
	static long groups(RecorderUnit unit)
	{
		Long started = _started.get(unit);
		return started == null ? 0 : (System.currentTimeMillis() - started) * GROUPS_PER_SECOND / 1000;
	}

	/**
	 * The reply to a console command of this part, or null for any other command
	 */
	static String consoleCommand(RecorderUnit unit, List<String> args)
	{
		String name = args.get(0).toLowerCase();
		if (name.equals("rtparams"))
		{
			return "SerialNumber=" + unit._sn + "\nDataIntegrator.NGroupsPublished=" + groups(unit)
					+ "\ndig1.LocalClockQuality=" + CLOCK_QUALITY + "\n";
		}
		if (name.equals("validate") && args.size() == 2 && args.get(1).equals("update"))
		{
			File jar = unit.file(UPDATE_JAR);
			try
			{
				new ZipFile(jar).close();
			}
			catch (IOException e)
			{
				return "validate error: " + UPDATE_JAR + ": " + e.getMessage() + "\n";
			}
			_started.put(unit, System.currentTimeMillis());
			return "validate complete, restarting\n";
		}
		return null;
	}
}
