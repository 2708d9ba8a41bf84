package kmi.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * A UDP link to one host and port, used through a pair of streams.
 * <p>
 * Each write on the output stream goes out at once as one datagram. The input
 * stream hands on one received datagram at a time and never merges two:
 * available() gives what is left of the current datagram and, when none is
 * held, waits up to POLL_MS for one; read copies from the current datagram
 * and, when none is held, waits up to the timeout given for one.
 */
public class SimpleUDP
{
	/** How long available() waits for a datagram when none is held */
	public static final int POLL_MS = 100;

	private String _host;
	private int _port;
	private int _timeoutMs;
	private DatagramSocket _socket = null;
	private byte[] _data = new byte[65536];
	private int _pos = 0;
	private int _len = 0;
	private InputStream _in = new UDPInputStream();
	private OutputStream _out = new UDPOutputStream();

	public SimpleUDP(String host, int port, int timeoutMs)
	{
		_host = host;
		_port = port;
		_timeoutMs = timeoutMs;
	}

	/**
	 * Opens a socket on a free local port that sends to, and only hears from,
	 * the host and port.
	 */
	public void connect() throws IOException
	{
		_socket = new DatagramSocket();
		_socket.connect(InetAddress.getByName(_host), _port);
	}

	public void disconnect()
	{
		if (_socket != null) _socket.close();
		_socket = null;
		_pos = _len = 0;
	}

	public InputStream getInputStream()
	{
		return _in;
	}

	public OutputStream getOutputStream()
	{
		return _out;
	}

	/**
	 * Waits up to ms for a datagram when none is held.
	 * @return false when none came
	 */
	private boolean fill(int ms) throws IOException
	{
		if (_pos < _len) return true;
		if (_socket == null) throw new IOException("not connected");
		DatagramPacket p = new DatagramPacket(_data, _data.length);
		_socket.setSoTimeout(ms);
		try {
			_socket.receive(p);
		} catch (SocketTimeoutException e) {
			return false;
		}
		_pos = 0;
		_len = p.getLength();
		return true;
	}

	private class UDPInputStream extends InputStream
	{
		public int available() throws IOException
		{
			fill(POLL_MS);
			return _len - _pos;
		}

		public int read() throws IOException
		{
			byte[] b = new byte[1];
			return read(b, 0, 1) < 1 ? -1 : b[0] & 0xff;
		}

		public int read(byte[] b, int off, int len) throws IOException
		{
			if (len == 0) return 0;
			if (!fill(_timeoutMs)) throw new SocketTimeoutException("no datagram from " + _host + ":" + _port);
			int n = Math.min(len, _len - _pos);
			System.arraycopy(_data, _pos, b, off, n);
			_pos += n;
			return n;
		}
	}

	private class UDPOutputStream extends OutputStream
	{
		public void write(int b) throws IOException
		{
			write(new byte[] {(byte)b}, 0, 1);
		}

		public void write(byte[] b, int off, int len) throws IOException
		{
			if (_socket == null) throw new IOException("not connected");
			_socket.send(new DatagramPacket(b, off, len));
		}
	}
}
