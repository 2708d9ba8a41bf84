/*
 * The SSH server (port 22) of a recorder stand-in unit (see RecorderStandIn,
 * RecorderRuntime), on Apache MINA sshd: user root with the unit's root password, and
 * SCP uploads into the unit's own file tree, whose top is the unit's "/".
 */
package recorder;

import java.io.IOException;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class RecorderSsh
{
	/** The port the program under test sends files to */
	public static int SSH_PORT = 22;

	final SshServer _server;

	RecorderSsh(final RecorderUnit unit) throws IOException
	{
		_server = SshServer.setUpDefaultServer();
		_server.setHost(String.join(",", unit.addresses()));
		_server.setPort(SSH_PORT);
		// a host key made anew on each start, kept in memory
		_server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		_server.setPasswordAuthenticator((user, password, session) -> user.equals("root")
				&& password.equals(unit._password));
		_server.setFileSystemFactory(new VirtualFileSystemFactory(unit._root.getCanonicalFile().toPath()));
		_server.setCommandFactory(new ScpCommandFactory());
		_server.start();
	}

	void stop()
	{
		try
		{
			_server.stop(true);
		}
		catch (IOException e)
		{
		}
	}
}
