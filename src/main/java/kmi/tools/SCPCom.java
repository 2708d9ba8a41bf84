package kmi.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

/**
 * Sends a file to a remote host by SCP over SSH, logging in with a password.
 */
public class SCPCom
{
	/** put() results */
	private static final int OK = 0;
	private static final int NO_CONNECTION = 1;
	private static final int NO_LOGIN = 2;
	private static final int FAILED_TRANSFER = 3;

	/**
	 * Copies a local file to remoteDir/remoteName on the host.
	 * @param timeoutMs Time allowed for the connection and for each reply
	 * @param mode The remote file's permissions, in octal (e.g. "0644")
	 * @return 0 when sent; 1 when no connection is made, 2 when the login is refused, 3
	 * when the transfer fails
	 */
	public static int put(int timeoutMs, String host, int port, String user, String password,
			String localFile, String remoteDir, String remoteName, String mode)
	{
		Session session = null;
		try {
			session = new JSch().getSession(user, host, port);
			session.setPassword(password);
			// the units' host keys are not kept on this PC
			session.setConfig("StrictHostKeyChecking", "no");
			session.connect(timeoutMs);
		} catch (JSchException e) {
			String msg = e.getMessage();
			return (msg != null && msg.startsWith("Auth")) ? NO_LOGIN : NO_CONNECTION;
		}
		ChannelExec channel = null;
		// the local file is opened before anything is sent, so a missing one leaves the remote file untouched
		try (InputStream file = new FileInputStream(localFile)) {
			session.setTimeout(timeoutMs);
			channel = (ChannelExec) session.openChannel("exec");
			String target = remoteDir.endsWith("/") ? remoteDir + remoteName : remoteDir + "/" + remoteName;
			channel.setCommand("scp -t " + target);
			OutputStream out = channel.getOutputStream();
			InputStream in = channel.getInputStream();
			channel.connect(timeoutMs);
			if (!ack(in)) {
				return FAILED_TRANSFER;
			}
			long size = new File(localFile).length();
			out.write(("C" + mode + " " + size + " " + remoteName + "\n").getBytes());
			out.flush();
			if (!ack(in)) {
				return FAILED_TRANSFER;
			}
			byte[] buf = new byte[8192];
			int n;
			while ((n = file.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			out.write(0);
			out.flush();
			if (!ack(in)) {
				return FAILED_TRANSFER;
			}
			out.close();
			return OK;
		} catch (Exception e) {
			return FAILED_TRANSFER;
		} finally {
			if (channel != null) {
				channel.disconnect();
			}
			session.disconnect();
		}
	}

	/**
	 * Reads the remote side's answer: 0 is success, 1 or 2 come with a message line.
	 */
	private static boolean ack(InputStream in) throws IOException
	{
		int b = in.read();
		if (b != 0) {
			while (b > 0 && b != '\n') {
				b = in.read();
			}
			return false;
		}
		return true;
	}
}
