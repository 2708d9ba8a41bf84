/*
 * Stand-in for the network recorder that nwupdate talks to (a device, not rebuilt).
 * It listens on one address (first argument, default 127.0.0.1):
 * - UDP port 777: a datagram is a command (a trailing zero byte dropped); the
 *   reply is the command echoed back in one datagram, then a datagram of a
 *   single zero byte that ends the reply.
 * - UDP port 69, TFTP: takes a write request (its tsize option is read and
 *   logged), answers ACK 0, ACKs each data block, all from port 69, and stores
 *   the file under its base name in its folder (second argument, default
 *   nwrecorder-files) once the last block (less than 512 bytes) is in.
 * Ports below 1024 need root.
 */
package nwrecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kmi.tools.ByteUtil;

public class NetRecorder
{
	static final int CMD_PORT = 777;
	static final int TFTP_PORT = 69;
	static final int TFTP_WRQ = 2;
	static final int TFTP_DAT = 3;
	static final int TFTP_ACK = 4;
	static final int TFTP_ERR = 5;
	static final int TFTP_DATAMAX = 512;

	private DatagramSocket _cmd;
	private DatagramSocket _tftp;
	private File _folder;
	// the write in progress: who sends it, the file's name, the last block stored, the bytes so far
	private SocketAddress _peer = null;
	private String _name;
	private long _tsize;
	private int _block;
	private ByteArrayOutputStream _data;

	public NetRecorder(String addr, File folder) throws IOException
	{
		_folder = folder;
		_folder.mkdirs();
		InetAddress a = InetAddress.getByName(addr);
		_cmd = new DatagramSocket(CMD_PORT, a);
		_tftp = new DatagramSocket(TFTP_PORT, a);
		new Thread(this::commands).start();
		new Thread(this::transfers).start();
		System.err.println("nwrecorder: on " + addr + " ports " + CMD_PORT + " and " + TFTP_PORT + ", files in " + _folder);
	}

	public void close()
	{
		_cmd.close();
		_tftp.close();
	}

	private void commands()
	{
		byte[] buf = new byte[1024];
		try {
			while (true) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				_cmd.receive(p);
				int n = p.getLength();
				while (n > 0 && buf[n - 1] == 0) n--;
				String text = new String(buf, 0, n, StandardCharsets.ISO_8859_1);
				System.err.println("nwrecorder: command " + text);
				byte[] reply = (text + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
				_cmd.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
				_cmd.send(new DatagramPacket(new byte[1], 1, p.getSocketAddress()));
			}
		} catch (IOException e) {
			if (!_cmd.isClosed()) System.err.println("nwrecorder: " + e);
		}
	}

	private void transfers()
	{
		byte[] buf = new byte[TFTP_DATAMAX + 4];
		try {
			while (true) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				_tftp.receive(p);
				int n = p.getLength();
				int op = n < 4 ? 0 : ByteUtil.toInt2(buf, 0);
				if (op == TFTP_WRQ) {
					// file name, mode, then option name and value pairs, each zero terminated
					String[] f = new String(buf, 2, n - 2, StandardCharsets.ISO_8859_1).split("\0");
					_peer = p.getSocketAddress();
					_name = new File(f[0]).getName();
					_tsize = -1;
					for (int i = 2; i + 1 < f.length; i += 2)
						if (f[i].equalsIgnoreCase("tsize")) _tsize = Long.parseLong(f[i + 1]);
					_block = 0;
					_data = new ByteArrayOutputStream();
					System.err.println("nwrecorder: write request " + _name + " (tsize " + _tsize + ")");
					send(TFTP_ACK, 0, "", _peer);
				} else if (op == TFTP_DAT && p.getSocketAddress().equals(_peer)) {
					int block = ByteUtil.toInt2(buf, 2);
					// a repeated block is ACKed again but not stored twice
					if (block == ((_block + 1) & 0xffff)) {
						_data.write(buf, 4, n - 4);
						_block = block;
						if (n - 4 < TFTP_DATAMAX) {
							Files.write(new File(_folder, _name).toPath(), _data.toByteArray());
							System.err.println("nwrecorder: stored " + _name + " (" + _data.size() + " bytes)");
						}
					}
					send(TFTP_ACK, block, "", _peer);
				} else {
					send(TFTP_ERR, 4, "Illegal TFTP operation", p.getSocketAddress());
				}
			}
		} catch (IOException e) {
			if (!_tftp.isClosed()) System.err.println("nwrecorder: " + e);
		}
	}

	/**
	 * Sends an ACK (code is the block) or an ERR (code and message) from port 69.
	 */
	private void send(int op, int code, String msg, SocketAddress to) throws IOException
	{
		byte[] m = msg.getBytes(StandardCharsets.ISO_8859_1);
		byte[] b = new byte[4 + m.length + (op == TFTP_ERR ? 1 : 0)];
		b[0] = (byte)(op >> 8);
		b[1] = (byte)op;
		b[2] = (byte)(code >> 8);
		b[3] = (byte)code;
		System.arraycopy(m, 0, b, 4, m.length);
		_tftp.send(new DatagramPacket(b, b.length, to));
	}

	public static void main(String[] args) throws IOException
	{
		new NetRecorder(args.length > 0 ? args[0] : "127.0.0.1", new File(args.length > 1 ? args[1] : "nwrecorder-files"));
	}
}
