/*
 * The console (port 9900) of a recorder stand-in unit (see RecorderStandIn): a banner
 * and a password prompt, then a "> " prompt whose lines RecorderUnit.consoleCommand
 * runs. Lines end in '\n' both ways.
 */
package recorder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

class RecorderConsole implements Runnable
{
	final RecorderUnit _unit;
	final Socket _socket;

	RecorderConsole(RecorderUnit unit, Socket socket)
	{
		_unit = unit;
		_socket = socket;
	}

	public void run()
	{
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(_socket.getInputStream(),
					StandardCharsets.ISO_8859_1));
			OutputStream out = _socket.getOutputStream();
			send(out, "Recorder " + _unit._sn + " console\r\nPassword: ");
			String line;
			while ((line = in.readLine()) != null && !line.trim().equals(_unit._consolePassword))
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
				send(out, _unit.consoleCommand(line).replace("\n", "\r\n"));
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
				_socket.close();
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
}
