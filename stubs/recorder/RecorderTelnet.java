/*
 * The telnet side of a recorder stand-in unit (see RecorderStandIn): option
 * negotiation, the "login:" and "Password:" prompts, then a "# " shell whose lines
 * RecorderUnit.shellCommand runs. Lines typed are echoed; output lines end in CR LF.
 */
package recorder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

class RecorderTelnet implements Runnable
{
	static final int IAC = 255;
	static final int DONT = 254;
	static final int DO = 253;
	static final int WONT = 252;
	static final int WILL = 251;
	static final int SB = 250;
	static final int SE = 240;
	static final int ECHO = 1;
	static final int SUPPRESS_GO_AHEAD = 3;
	static final int TERMINAL_TYPE = 24;

	final RecorderUnit _unit;
	final Socket _socket;
	InputStream _in;
	OutputStream _out;
	int _last = -1;

	RecorderTelnet(RecorderUnit unit, Socket socket)
	{
		_unit = unit;
		_socket = socket;
	}

	public void run()
	{
		try
		{
			_in = _socket.getInputStream();
			_out = _socket.getOutputStream();
			_out.write(new byte[] { (byte) IAC, (byte) DO, (byte) TERMINAL_TYPE, (byte) IAC, (byte) WILL,
					(byte) ECHO, (byte) IAC, (byte) WILL, (byte) SUPPRESS_GO_AHEAD });
			boolean loggedIn = false;
			while (!loggedIn)
			{
				send("\r\n" + _unit._sn + " login: ");
				String user = readLine();
				if (user == null)
				{
					return;
				}
				send(user + "\r\nPassword: ");
				String password = readLine();
				if (password == null)
				{
					return;
				}
				send("\r\n");
				loggedIn = user.equals("root") && password.equals(_unit._password);
				if (!loggedIn)
				{
					send("Login incorrect\r\n");
				}
			}
			send("# ");
			while (true)
			{
				String line = readLine();
				if (line == null || line.trim().equals("exit"))
				{
					break;
				}
				send(line + "\r\n");
				if (line.trim().length() > 0)
				{
					send(_unit.shellCommand(line).replace("\r\n", "\n").replace("\n", "\r\n"));
				}
				send("# ");
			}
		}
		catch (IOException e)
		{
		}
		finally
		{
			try
			{
				_socket.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	void send(String text) throws IOException
	{
		_out.write(text.getBytes(StandardCharsets.ISO_8859_1));
		_out.flush();
	}

	/**
	 * The next line typed, without its end (CR, LF, CR LF or CR NUL) and with telnet
	 * commands taken out; null when the client has gone
	 */
	String readLine() throws IOException
	{
		StringBuilder sb = new StringBuilder();
		while (true)
		{
			int c = _in.read();
			if (c < 0)
			{
				return null;
			}
			if (c == IAC)
			{
				command();
				continue;
			}
			int last = _last;
			_last = c;
			if ((c == '\n' || c == 0) && last == '\r')
			{
				continue;
			}
			if (c == '\r' || c == '\n')
			{
				return sb.toString();
			}
			if (c == 8 || c == 127)
			{
				if (sb.length() > 0)
				{
					sb.setLength(sb.length() - 1);
				}
				continue;
			}
			sb.append((char) c);
		}
	}

	/**
	 * Reads the rest of a telnet command; options are only read, not acted on
	 */
	void command() throws IOException
	{
		int c = _in.read();
		if (c == WILL || c == WONT || c == DO || c == DONT)
		{
			_in.read();
		}
		else if (c == SB)
		{
			int prev = 0;
			while ((c = _in.read()) >= 0 && !(prev == IAC && c == SE))
			{
				prev = c;
			}
		}
	}
}
