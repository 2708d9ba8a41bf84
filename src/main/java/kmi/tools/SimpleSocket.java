package kmi.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A plain TCP client connection to a host and port, as the telnet and
 * console sessions use it: the raw streams of one socket, so available() and
 * read() work across calls and single bytes go out unbuffered.
 */
public class SimpleSocket
{
	String _host;
	int _port;
	Socket _socket = null;
	InputStream _in = null;
	OutputStream _out = null;

	/**
	 * A connection to host:port, not yet made
	 */
	public SimpleSocket(String host, int port)
	{
		_host = host;
		_port = port;
	}

	/**
	 * Makes the connection; throws when the host does not accept it
	 */
	public void connect() throws IOException
	{
		_socket = new Socket(_host, _port);
		_socket.setTcpNoDelay(true);
		_in = _socket.getInputStream();
		_out = _socket.getOutputStream();
	}

	/**
	 * Closes the connection; a closed or unmade one is left as it is
	 */
	public void disconnect()
	{
		if (_socket != null)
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

	/**
	 * True while the connection is made and not closed from this side
	 */
	public boolean isConnected()
	{
		return _socket != null && _socket.isConnected() && !_socket.isClosed();
	}

	/**
	 * The socket's own input stream, the same one on every call, or null
	 * before connect
	 */
	public InputStream getInputStream()
	{
		return _in;
	}

	/**
	 * The socket's own output stream, unbuffered, or null before connect
	 */
	public OutputStream getOutputStream()
	{
		return _out;
	}
}
