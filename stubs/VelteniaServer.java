/*
 * Stand-in for the Veltenia server (user accounts and web application), which can't be had here.
 * It starts the project's own sync server (port 17555) and communication server (port 17557) with
 * one validator over the users given as arguments, then reads on standard input the commands
 * that the web application gives for its users:
 *   list                    the connected sessions, with their client id and last message date
 *   open <session> <file>   an open order for a file of the user's synchronised folder
 *   sync <session>          a sync order
 *   quit                    (end of input quits too)
 * Run with the connector jar on the class path:
 *   java -cp <001 jar with dependencies> stubs/VelteniaServer.java <storage folder> <login>:<password>...
 * With -Dfr.veltenia.crypted=true and -Djavax.net.ssl.keyStore/keyStorePassword it serves over TLS.
 */
import fr.veltenia.communication.server.ServerCommunicationSocketApiImpl;
import fr.veltenia.sync.SyncLauncher;
import fr.veltenia.sync.server.SyncServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

public class VelteniaServer {

	/** Answers the login, the name of the user's folder under storage, when the password matches */
	static class Validator implements fr.veltenia.sync.server.ICommunicationSecurityValidator,
			fr.veltenia.communication.server.ICommunicationSecurityValidator {
		private final Map<String, String> passwordsSha1 = new HashMap<String, String>();

		@Override
		public String getUserUUidIfLoginOk(String login, String passwordSha1) {
			return passwordSha1 != null && passwordSha1.equals(passwordsSha1.get(login)) ? login : null;
		}
	}

	public static void main(String[] args) throws IOException {
		File storage = new File(args[0]);
		storage.mkdirs();
		Validator validator = new Validator();
		for (int i = 1; i < args.length; i++) {
			String[] user = args[i].split(":", 2);
			validator.passwordsSha1.put(user[0], DigestUtils.sha1Hex(user[1]));
		}
		SyncServer syncServer = SyncLauncher.server(storage.getPath(), validator);
		syncServer.startServer();
		ServerCommunicationSocketApiImpl communication = new ServerCommunicationSocketApiImpl(
				ServerCommunicationSocketApiImpl.SERVER_PORT, validator);
		communication.startServer();
		System.out.println("Veltenia stand-in server: list, open <session> <file>, sync <session>, quit");

		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = reader.readLine()) != null && !line.trim().equals("quit")) {
			String[] words = line.trim().split(" +", 3);
			try {
				if (words[0].equals("list")) {
					for (String session : communication.findAllClients()) {
						System.out.println(session + " client " + communication.getClientuuidBySession(session)
								+ " last message " + communication.getLastRecivedMessageDate(session));
					}
				} else if (words[0].equals("open")) {
					communication.sendOrder(words[1], words[2]);
				} else if (words[0].equals("sync")) {
					String clientId = communication.getClientuuidBySession(words[1]);
					communication.launchSyncOperation(words[1], new File(storage, clientId).getPath());
				} else if (!words[0].isEmpty()) {
					System.out.println("Unknown command " + words[0]);
				}
			} catch (RuntimeException e) {
				System.out.println("Impossible: " + e);
			}
		}
		communication.stopServer();
		syncServer.stopServer();
		System.exit(0);
	}
}
