/*
 * Stand-in for Rockhound, the acquisition program that runs on the PC beside
 * GroupDataCollect (a host program, not rebuilt). Started by winrun.bat in its root
 * folder (see root/ here), it reads config/smarts.cfg and config/hardware.cfg that PC
 * Config wrote, publishes data groups from its start, and runs a console on
 * 127.0.0.1:9900: banner, password prompt, then a "> " prompt for
 *   rtparams     - DataIntegrator.NGroupsPublished=<groups published so far>
 *   kbtri <N>    - records a new event file in the events folder, which grows for
 *                  about N seconds and then stops
 *   exit         - ends the session
 *
 * Usage: Rockhound [-root folder] [-groups perSecond] [-password consolePassword]
 * config/smarts.cfg may set ConsoleAddress, ConsolePort and EventsDir (default
 * /data/events).
 */
package rockhound;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

public class Rockhound
{
	final long _started = System.currentTimeMillis();
	final int _groupsPerSecond;
	final String _password;
	final File _events;
	final int _channels;
	final ServerSocket _server;

	Rockhound(File root, int groupsPerSecond, String password) throws IOException
	{
		_groupsPerSecond = groupsPerSecond;
		_password = password;
		Properties smarts = read(new File(root, "config/smarts.cfg"));
		_events = new File(smarts.getProperty("EventsDir", "/data/events"));
		_events.mkdirs();
		_channels = Integer.parseInt(read(new File(root, "config/hardware.cfg")).getProperty("NChannels", "1").trim());
		_server = new ServerSocket(Integer.parseInt(smarts.getProperty("ConsolePort", "9900").trim()), 10,
				InetAddress.getByName(smarts.getProperty("ConsoleAddress", "127.0.0.1").trim()));
	}

	static Properties read(File f) throws IOException
	{
		Properties p = new Properties();
		if (f.exists())
		{
			FileReader in = new FileReader(f);
			p.load(in);
			in.close();
		}
		return p;
	}

	void serve() throws IOException
	{
		while (true)
		{
			final Socket s = _server.accept();
			Thread t = new Thread(() -> session(s));
			t.setDaemon(true);
			t.start();
		}
	}

	void session(Socket s)
	{
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			OutputStream out = s.getOutputStream();
			send(out, "Rockhound console\r\nPassword: ");
			String line;
			while ((line = in.readLine()) != null && !line.trim().equals(_password))
			{
				send(out, "Wrong password\r\nPassword: ");
			}
			if (line == null)
			{
				return;
			}
			send(out, "\r\n> ");
			while ((line = in.readLine()) != null && !line.trim().equals("exit"))
			{
				send(out, command(line.trim().split("\\s+")));
				send(out, "> ");
			}
		}
		catch (IOException e)
		{
		}
		finally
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

	static void send(OutputStream out, String text) throws IOException
	{
		out.write(text.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	String command(String[] args) throws IOException
	{
		if (args[0].equals("rtparams"))
		{
			long groups = (System.currentTimeMillis() - _started) * _groupsPerSecond / 1000;
			return "DataIntegrator.NGroupsPublished=" + groups + "\r\n";
		}
		if (args[0].equals("kbtri"))
		{
			int seconds = args.length > 1 ? Integer.parseInt(args[1]) : 60;
			return "Recording " + record(seconds) + "\r\n";
		}
		if (args[0].length() == 0)
		{
			return "";
		}
		return args[0] + ": unknown command\r\n";
	}

	/**
	 * Starts an event file of the given length; it is written a second at a time, one
	 * line of every channel's sample a second (no digitizer data reaches this stand-in,
	 * so the samples are 0)
	 */
	String record(final int seconds) throws IOException
	{
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd_HHmmss");
		fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		final File f = new File(_events, "event_" + fmt.format(new Date()) + ".txt");
		final PrintWriter w = new PrintWriter(new FileWriter(f));
		w.println("# event, " + _channels + " channels, " + seconds + " s");
		w.flush();
		Thread t = new Thread(() -> {
			for (int i = 0; i < seconds; i++)
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
				}
				StringBuilder sb = new StringBuilder("" + i);
				for (int c = 0; c < _channels; c++)
				{
					sb.append(" 0");
				}
				w.println(sb);
				w.flush();
			}
			w.close();
		});
		t.setDaemon(true);
		t.start();
		return f.getPath();
	}

	public static void main(String[] args) throws IOException
	{
		File root = new File(".");
		int groups = 1;
		String password = "CONSOLE_PASSWORD";
		for (int i = 0; i + 1 < args.length; i += 2)
		{
			if (args[i].equals("-root"))
			{
				root = new File(args[i + 1]);
			}
			else if (args[i].equals("-groups"))
			{
				groups = Integer.parseInt(args[i + 1]);
			}
			else if (args[i].equals("-password"))
			{
				password = args[i + 1];
			}
		}
		Rockhound rh = new Rockhound(root, groups, password);
		System.out.println("Rockhound stand-in: console on " + rh._server.getLocalSocketAddress() + ", events in " + rh._events);
		rh.serve();
	}
}
