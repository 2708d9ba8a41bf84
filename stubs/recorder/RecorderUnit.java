/*
 * One unit of the recorder stand-in (see RecorderStandIn): its state (the /proc/kmissp
 * values, GPIO and control lines), its file tree, the telnet shell's and the console's
 * commands, and its listeners.
 */
package recorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class RecorderUnit
{
	/** The state-of-health values, in the order cat /proc/kmissp prints them */
	static final String[] SOH_KEYS = { "PSRTC", "Temp", "Humidity", "Flags", "VofSC",
			"Vof1_8VCore", "VofVCC", "VofVBoost", "Vof12VPOE", "Vof12ExtDC", "VofBatt",
			"VofV12Batt", "VofSysPwr", "IofSysPwr", "VofVXSCore" };
	/** Nominal readings of a healthy unit at room temperature */
	static final String[] SOH_NOMINAL = { "0", "25.0", "40.0", "0", "3.30", "1.80", "3.30",
			"5.00", "12.00", "12.00", "13.20", "13.20", "12.00", "0.50", "1.20" };
	/** Flags bits: the PSU GP output and the GP input it loops back to */
	static final int GP_OUT = 0x02;
	static final int GP_IN = 0x01;
	/** statserial bits: DCD and RI */
	static final int DCD = 0x40;
	static final int RI = 0x80;

	final String _sn;
	final String _eth0;
	final String _eth1;
	final File _root;
	final String _password;
	final String _consolePassword;
	/** /proc/kmissp: the SOH values, then any other key written to it */
	final Map<String, String> _kmissp = new LinkedHashMap<String, String>();
	/** lsoptions lines */
	List<String> _options = new ArrayList<String>(Arrays.asList("ttyS1  Port-1", "gpio1  Slot-1"));
	/** GPIO outputs that are set, by number */
	final Map<String, Integer> _gpios = new LinkedHashMap<String, Integer>();
	/** owgpsctl value; its bit 1 loops back to RI of the GPIO card ports */
	int _gpsctl = 0;
	/** a console command whose result is FAIL */
	String _fail = null;
	final List<ServerSocket> _servers = new ArrayList<ServerSocket>();
	final List<Socket> _sessions = new ArrayList<Socket>();
	FtpServer _ftp = null;

	RecorderUnit(String sn, String eth0, String eth1, File root, String password, String consolePassword)
			throws IOException
	{
		_sn = sn;
		_eth0 = eth0;
		_eth1 = eth1;
		_root = root;
		_password = password;
		_consolePassword = consolePassword;
		for (int i = 0; i < SOH_KEYS.length; i++)
		{
			_kmissp.put(SOH_KEYS[i], SOH_NOMINAL[i]);
		}
		new File(root, "tmp").mkdirs();
		new File(root, "data/events").mkdirs();
		new File(root, "proc").mkdirs();
		Files.write(new File(root, "proc/mounts").toPath(), ("rootfs / rootfs rw 0 0\n"
				+ "/dev/hda1 /mnt/cf1 vfat rw 0 0\n" + "/dev/hdb1 /mnt/cf2 vfat rw 0 0\n"
				+ "/dev/mmca1 /mnt/sd vfat rw 0 0\n").getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * Sets a reported /proc/kmissp value, the lsoptions lines ("options", joined with
	 * '+') or the console command that fails ("fail")
	 */
	public void set(String key, String value)
	{
		if (key.equals("options"))
		{
			_options = new ArrayList<String>(Arrays.asList(value.split("\\+")));
		}
		else if (key.equals("fail"))
		{
			_fail = value;
		}
		else
		{
			synchronized (_kmissp)
			{
				_kmissp.put(key, value);
			}
		}
	}

	/**
	 * Listens for telnet and the console on both addresses, and for FTP
	 */
	void start() throws Exception
	{
		FtpServerFactory factory = new FtpServerFactory();
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		factory.setUserManager(users.createUserManager());
		BaseUser root = new BaseUser();
		root.setName("root");
		root.setPassword(_password);
		root.setHomeDirectory(_root.getCanonicalPath());
		root.setAuthorities(Arrays.asList(new Authority[] { new WritePermission() }));
		factory.getUserManager().save(root);
		Map<String, Listener> listeners = new LinkedHashMap<String, Listener>();
		for (String address : addresses())
		{
			ListenerFactory listener = new ListenerFactory();
			listener.setServerAddress(address);
			listener.setPort(RecorderStandIn.FTP_PORT);
			listeners.put(address, listener.createListener());
			listen(address, RecorderStandIn.TELNET_PORT, false);
			listen(address, RecorderStandIn.CONSOLE_PORT, true);
		}
		factory.setListeners(listeners);
		_ftp = factory.createServer();
		_ftp.start();
		_ftpFactory = factory;
		RecorderRuntime.start(this);
	}

	FtpServerFactory _ftpFactory;

	List<String> addresses()
	{
		List<String> list = new ArrayList<String>();
		list.add(_eth0);
		if (_eth1 != null)
		{
			list.add(_eth1);
		}
		return list;
	}

	void listen(String address, int port, final boolean console) throws IOException
	{
		final ServerSocket server = new ServerSocket(port, 10, InetAddress.getByName(address));
		_servers.add(server);
		Thread t = new Thread(() -> {
			while (!server.isClosed())
			{
				try
				{
					Socket s = server.accept();
					synchronized (_sessions)
					{
						_sessions.add(s);
					}
					Thread session = new Thread(console ? new RecorderConsole(this, s)
							: new RecorderTelnet(this, s));
					session.setDaemon(true);
					session.start();
				}
				catch (IOException e)
				{
				}
			}
		}, "recorder " + _sn + " " + address + ":" + port);
		t.setDaemon(true);
		t.start();
	}

	void stop()
	{
		for (ServerSocket server : _servers)
		{
			try
			{
				server.close();
			}
			catch (IOException e)
			{
			}
		}
		synchronized (_sessions)
		{
			for (Socket s : _sessions)
			{
				try
				{
					s.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		if (_ftp != null)
		{
			_ftp.stop();
		}
		RecorderRuntime.stop(this);
	}

	/**
	 * The unit's path on this machine: a unit path such as /tmp/x.txt lies in the
	 * unit's folder. Null for a path that leaves it.
	 */
	File file(String unitPath)
	{
		String p = unitPath.startsWith("/") ? unitPath : "/tmp/" + unitPath;
		if (Arrays.asList(p.split("/")).contains(".."))
		{
			return null;
		}
		return new File(_root, p.substring(1));
	}

	/**
	 * The files a unit path names, with a '*' or '?' in its last part matched
	 * against that folder
	 */
	List<File> glob(String unitPath)
	{
		List<File> list = new ArrayList<File>();
		File f = file(unitPath);
		if (f == null)
		{
			return list;
		}
		String name = f.getName();
		if (name.indexOf('*') < 0 && name.indexOf('?') < 0)
		{
			if (f.exists())
			{
				list.add(f);
			}
			return list;
		}
		String regex = name.replace(".", "\\.").replace("?", ".").replace("*", ".*");
		File[] files = f.getParentFile().listFiles();
		if (files != null)
		{
			Arrays.sort(files);
			for (File each : files)
			{
				if (each.getName().matches(regex))
				{
					list.add(each);
				}
			}
		}
		return list;
	}

	/**
	 * The text of cat /proc/kmissp: one Key=Value line each, the SOH values first.
	 * Flags reads back with its GP input bit following the GP output bit.
	 */
	String kmissp()
	{
		StringBuilder sb = new StringBuilder();
		synchronized (_kmissp)
		{
			for (Map.Entry<String, String> e : _kmissp.entrySet())
			{
				String value = e.getValue();
				if (e.getKey().equals("PSRTC"))
				{
					value = "" + System.currentTimeMillis() / 1000;
				}
				else if (e.getKey().equals("Flags"))
				{
					int flags = atoi(value) & ~GP_IN;
					value = "" + ((flags & GP_OUT) != 0 ? flags | GP_IN : flags);
				}
				sb.append(e.getKey()).append('=').append(value).append('\n');
			}
		}
		return sb.toString();
	}

	/**
	 * Runs one shell line (commands joined with ';') and returns its output, '\n' line
	 * ends
	 */
	String shellCommand(String line) throws IOException
	{
		StringBuilder out = new StringBuilder();
		for (String command : line.split(";"))
		{
			command = command.trim();
			if (command.length() > 0)
			{
				out.append(simpleCommand(command));
			}
		}
		return out.toString();
	}

	/**
	 * One command, its output redirected with '>' where given. New commands are added
	 * here.
	 */
	String simpleCommand(String command) throws IOException
	{
		String redirect = null;
		Matcher m = Pattern.compile("^(.*?)\\s*>\\s*(\\S+)$").matcher(command);
		if (m.matches())
		{
			command = m.group(1);
			redirect = m.group(2);
		}
		List<String> args = words(command);
		String name = args.get(0);
		String out;
		if (name.equals("echo"))
		{
			out = echo(args);
		}
		else if (name.equals("cat"))
		{
			out = cat(args);
		}
		else if (name.equals("rm"))
		{
			out = rm(args);
		}
		else if (name.equals("cp"))
		{
			out = cp(args);
		}
		else if (name.equals("lsoptions"))
		{
			out = String.join("\n", _options) + "\n";
		}
		else if (name.equals("owview"))
		{
			out = "UnitTagNo " + _sn + "\nEth0 " + _eth0 + "\nEth1 " + (_eth1 == null ? "none" : _eth1) + "\n";
		}
		else if (name.equals("owgpio") && args.size() == 4 && args.get(1).equalsIgnoreCase("W"))
		{
			synchronized (_gpios)
			{
				_gpios.put(args.get(2), atoi(args.get(3)));
			}
			out = "";
		}
		else if (name.equals("owgpsctl") && args.size() == 2)
		{
			_gpsctl = atoi(args.get(1));
			out = "";
		}
		else if (name.equals("statserial") && args.size() == 3 && args.get(1).equals("-d"))
		{
			out = statserial(args.get(2)) + "\n";
		}
		else if (name.equals("inetdconf") && args.size() == 3 && args.get(1).equals("ftp"))
		{
			out = inetdconf(args.get(2).equals("on"));
		}
		else if (name.equals("initdconfig") || name.equals("/etc/init.d/ttymon"))
		{
			// Service settings of the unit that this stand-in has no part of
			out = "";
		}
		else if (name.equals("bash") && args.size() == 2)
		{
			out = bash(args.get(1));
		}
		else
		{
			out = "sh: " + name + ": not found\n";
		}
		if (redirect != null)
		{
			if (redirect.equals("/proc/kmissp"))
			{
				writeKmissp(out);
			}
			else
			{
				File f = file(redirect);
				if (f == null)
				{
					return "sh: " + redirect + ": Permission denied\n";
				}
				Files.write(f.toPath(), out.getBytes(StandardCharsets.ISO_8859_1));
			}
			out = "";
		}
		return out;
	}

	/**
	 * A command's words, a quoted part as one word without its quotes
	 */
	static List<String> words(String command)
	{
		List<String> list = new ArrayList<String>();
		Matcher m = Pattern.compile("\"([^\"]*)\"|'([^']*)'|(\\S+)").matcher(command);
		while (m.find())
		{
			list.add(m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3));
		}
		return list;
	}

	static int atoi(String s)
	{
		Matcher m = Pattern.compile("^\\s*([-+]?\\d+)").matcher(s);
		return m.find() ? Integer.parseInt(m.group(1).replace("+", "")) : 0;
	}

	String echo(List<String> args)
	{
		boolean escapes = args.size() > 1 && args.get(1).equals("-e");
		String text = String.join(" ", args.subList(escapes ? 2 : 1, args.size()));
		if (escapes)
		{
			text = text.replace("\\n", "\n").replace("\\t", "\t");
		}
		return text + "\n";
	}

	void writeKmissp(String text)
	{
		for (String line : text.split("\n"))
		{
			int eq = line.indexOf('=');
			if (eq > 0)
			{
				set(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
	}

	String cat(List<String> args) throws IOException
	{
		StringBuilder out = new StringBuilder();
		for (String arg : args.subList(1, args.size()))
		{
			if (arg.equals("/proc/kmissp"))
			{
				out.append(kmissp());
				continue;
			}
			List<File> files = glob(arg);
			if (files.isEmpty())
			{
				out.append("cat: " + arg + ": No such file or directory\n");
			}
			for (File f : files)
			{
				if (f.isFile())
				{
					out.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1));
				}
			}
		}
		return out.toString();
	}

	String rm(List<String> args) throws IOException
	{
		for (String arg : args.subList(1, args.size()))
		{
			if (!arg.startsWith("-"))
			{
				for (File f : glob(arg))
				{
					delete(f);
				}
			}
		}
		return "";
	}

	static void delete(File f)
	{
		File[] files = f.listFiles();
		if (files != null)
		{
			for (File each : files)
			{
				delete(each);
			}
		}
		f.delete();
	}

	String cp(List<String> args) throws IOException
	{
		if (args.size() != 3)
		{
			return "cp: missing file operand\n";
		}
		File src = file(args.get(1));
		File dest = file(args.get(2));
		if (src == null || dest == null || !src.isFile())
		{
			return "cp: cannot stat '" + args.get(1) + "': No such file or directory\n";
		}
		if (dest.isDirectory())
		{
			dest = new File(dest, src.getName());
		}
		Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return "";
	}

	/**
	 * The modem status bits of a port: DCD when a GPIO of the card on that port is set,
	 * RI when the control bit 1 is set and the port is a GPIO card's
	 */
	int statserial(String port)
	{
		int bits = 0;
		for (String option : _options)
		{
			List<String> w = words(option);
			if (w.size() >= 2 && w.get(0).startsWith("gpio") && port.equals(slotPort(w.get(1))))
			{
				Integer value;
				synchronized (_gpios)
				{
					value = _gpios.get("" + atoi(w.get(0).substring(4)));
				}
				if (value != null && value != 0)
				{
					bits |= DCD;
				}
				if ((_gpsctl & 0x02) != 0)
				{
					bits |= RI;
				}
			}
		}
		return bits;
	}

	/**
	 * The serial port of a GPIO card slot: Slot-1 to Slot-3 are ttyS3 to ttyS5
	 */
	static String slotPort(String slot)
	{
		if (slot.toLowerCase().startsWith("slot-"))
		{
			return "/dev/ttyS" + (atoi(slot.substring(5)) + 2);
		}
		return null;
	}

	/**
	 * Turns the unit's FTP service off (its listeners stop taking sessions) or on
	 */
	String inetdconf(boolean on)
	{
		for (Listener listener : _ftpFactory.getListeners().values())
		{
			if (on)
			{
				listener.resume();
			}
			else
			{
				listener.suspend();
			}
		}
		return "";
	}

	/**
	 * Runs a script of the unit's file tree with this machine's bash, its paths under
	 * /tmp, /data and /proc turned into the unit's own
	 */
	String bash(String unitPath) throws IOException
	{
		File script = file(unitPath);
		if (script == null || !script.isFile())
		{
			return "bash: " + unitPath + ": No such file or directory\n";
		}
		String text = new String(Files.readAllBytes(script.toPath()), StandardCharsets.ISO_8859_1);
		String root = _root.getCanonicalPath();
		text = text.replaceAll("(?<![\\w.~/-])/(tmp|data|proc)(?=[/\\s\"';)]|$)",
				Matcher.quoteReplacement(root) + "/$1");
		ProcessBuilder pb = new ProcessBuilder("bash", "-s");
		pb.directory(new File(_root, "tmp"));
		pb.redirectErrorStream(true);
		Process p = pb.start();
		p.getOutputStream().write(text.getBytes(StandardCharsets.ISO_8859_1));
		p.getOutputStream().close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = p.getInputStream();
		in.transferTo(out);
		try
		{
			p.waitFor();
		}
		catch (InterruptedException e)
		{
		}
		return out.toString(StandardCharsets.ISO_8859_1).replace(root, "");
	}

	/**
	 * Runs one console command and returns its reply lines, '\n' line ends. A test tool
	 * writes /tmp/<cmd>_result.txt (PASS, or FAIL for the command set to fail) and
	 * /tmp/<tool>_results.txt (what was run), then says "<cmd> complete". The tool's name is
	 * the one TestUnit copies (calcheck writes calchk_results.txt); other commands keep their
	 * own. New console commands are added here.
	 */
	String consoleCommand(String line) throws IOException
	{
		List<String> args = words(line);
		if (args.isEmpty())
		{
			return "";
		}
		String reply = RecorderRuntime.consoleCommand(this, args);
		if (reply != null)
		{
			return reply;
		}
		String name = args.get(0).toLowerCase();
		if (!name.matches("[a-z0-9_]+"))
		{
			return name + " error: unknown command\n";
		}
		boolean pass = !name.equals(_fail);
		String tool = name;
		String[][] tools = { { "calcheck", "calchk" }, { "daccheck", "dacchk" }, { "vcocheck", "vcochk" },
				{ "noisetest", "noise" }, { "sohcheck", "sohchk" } };
		for (String[] t : tools)
		{
			if (name.startsWith(t[0]))
			{
				tool = t[1];
			}
		}
		Files.write(file("/tmp/" + name + "_result.txt").toPath(),
				((pass ? "PASS" : "FAIL: " + name + " out of tolerance") + "\n").getBytes(StandardCharsets.US_ASCII));
		Files.write(file("/tmp/" + tool + "_results.txt").toPath(),
				("Unit " + _sn + ": " + line.trim() + "\n" + (pass ? "PASS" : "FAIL") + "\n")
						.getBytes(StandardCharsets.US_ASCII));
		return name + " complete\n";
	}
}
