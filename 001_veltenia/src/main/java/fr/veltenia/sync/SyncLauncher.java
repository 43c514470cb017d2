package fr.veltenia.sync;

import fr.veltenia.sync.client.ISyncIdentificationCredentials;
import fr.veltenia.sync.client.SyncClient;
import fr.veltenia.sync.server.ICommunicationSecurityValidator;
import fr.veltenia.sync.server.SyncServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class used to launch server and client.
 * 
 * Server <br />
 * 	<pre>
 * 	SyncLauncher.server("/serverPath", validator);</pre> 
 *
 * Client
 * 	<pre> SyncLauncher.client("/clientFolderPath/", "ipServer", identification) </pre>
 */
public class SyncLauncher {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(SyncLauncher.class);

	public static final int PORT_NUMBER = 17555;

	/**
	 * Raise a new Server
	 * 
	 * @param serverRootPath
	 *            Folder where files will be stored
	 */
	public static SyncServer server(final String serverRootPath,
			ICommunicationSecurityValidator communicationSecurityValidator) {
		LOGGER.debug("Lauching Sync Server...");
		return new SyncServer(PORT_NUMBER, serverRootPath,
				communicationSecurityValidator);
	}

	/**
	 * Raise a new client.
	 * 
	 * @param fullDirName
	 *            Folder in local file system. All data will updated to the
	 *            cloud or update from the cloud according the server status.
	 * @param serverIP
	 *            Server IP address
	 * @throws Exception
	 */
	public static SyncClient client(final String fullDirName,
			final String serverIP, ISyncIdentificationCredentials identification)
			throws Exception {
		LOGGER.debug("Lauching Sync client...");
		return new SyncClient(fullDirName, serverIP, PORT_NUMBER,identification);
	}

}
