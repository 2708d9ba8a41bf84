package kmi.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * File transfers with one host's FTP server (port 21), one session per call:
 * log in, change to the remote folder, transfer, log out. Timeouts are in
 * seconds.
 */
public class FTPCom
{
	/** A get that worked */
	public static final int OK = 1;
	/** A get the server answered with "no such file" */
	public static final int NO_FILE = 2;
	/** A get that could not connect, log in or transfer */
	public static final int FAILED = 0;

	String _host;

	/**
	 * Transfers with host
	 */
	public FTPCom(String host)
	{
		_host = host;
	}

	/**
	 * Gets path/src as text (line ends of this machine) into the local file dest.
	 *
	 * @return OK, NO_FILE or FAILED
	 */
	public int getAsciiFile(String src, String dest, String path, String login, String pw, int timeout)
	{
		return get(src, dest, path, login, pw, timeout, FTP.ASCII_FILE_TYPE);
	}

	/**
	 * Gets path/src byte for byte into the local file dest.
	 *
	 * @return OK, NO_FILE or FAILED
	 */
	public int getBinaryFile(String src, String dest, String path, String login, String pw, int timeout)
	{
		return get(src, dest, path, login, pw, timeout, FTP.BINARY_FILE_TYPE);
	}

	/**
	 * Puts the local file src byte for byte as path/dest.
	 *
	 * @return true if stored
	 */
	public boolean putBinaryFile(String src, String dest, String path, String login, String pw, int timeout)
	{
		FTPClient ftp = open(path, login, pw, timeout);
		if (ftp == null)
		{
			return false;
		}
		boolean stored = false;
		InputStream in = null;
		try
		{
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			in = new FileInputStream(src);
			stored = ftp.storeFile(dest, in);
		}
		catch (IOException e)
		{
			stored = false;
		}
		finally
		{
			close(in);
			close(ftp);
		}
		return stored;
	}

	/**
	 * Deletes path/src. A file that is not there counts as deleted.
	 *
	 * @return true if the file is gone
	 */
	public boolean deleteFile(String src, String path, String login, String pw, int timeout)
	{
		FTPClient ftp = open(path, login, pw, timeout);
		if (ftp == null)
		{
			return false;
		}
		boolean gone = false;
		try
		{
			gone = ftp.deleteFile(src);
			if (!gone)
			{
				// refused: gone all the same if the folder does not list it
				String[] names = ftp.listNames(src);
				gone = names != null && names.length == 0;
			}
		}
		catch (IOException e)
		{
			gone = false;
		}
		finally
		{
			close(ftp);
		}
		return gone;
	}

	/**
	 * One get of either type; a partial local file is removed
	 */
	int get(String src, String dest, String path, String login, String pw, int timeout, int type)
	{
		FTPClient ftp = open(path, login, pw, timeout);
		if (ftp == null)
		{
			return FAILED;
		}
		int result = FAILED;
		OutputStream out = null;
		try
		{
			ftp.setFileType(type);
			out = new FileOutputStream(dest);
			if (ftp.retrieveFile(src, out))
			{
				result = OK;
			}
			else if (ftp.getReplyCode() == FTPReply.FILE_UNAVAILABLE)
			{
				result = NO_FILE;
			}
		}
		catch (IOException e)
		{
			result = FAILED;
		}
		finally
		{
			close(out);
			close(ftp);
		}
		if (result != OK)
		{
			new File(dest).delete();
		}
		return result;
	}

	/**
	 * Connects, logs in and changes to path; null on any failure
	 */
	FTPClient open(String path, String login, String pw, int timeout)
	{
		FTPClient ftp = new FTPClient();
		ftp.setConnectTimeout(timeout * 1000);
		ftp.setDefaultTimeout(timeout * 1000);
		ftp.setDataTimeout(java.time.Duration.ofSeconds(timeout));
		try
		{
			ftp.connect(_host);
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login(login, pw))
			{
				close(ftp);
				return null;
			}
			ftp.enterLocalPassiveMode();
			if (path != null && path.length() > 0 && !ftp.changeWorkingDirectory(path))
			{
				close(ftp);
				return null;
			}
		}
		catch (IOException e)
		{
			close(ftp);
			return null;
		}
		return ftp;
	}

	void close(FTPClient ftp)
	{
		try
		{
			if (ftp.isConnected())
			{
				ftp.logout();
			}
		}
		catch (IOException e)
		{
		}
		try
		{
			ftp.disconnect();
		}
		catch (IOException e)
		{
		}
	}

	void close(java.io.Closeable c)
	{
		if (c != null)
		{
			try
			{
				c.close();
			}
			catch (IOException e)
			{
			}
		}
	}
}
