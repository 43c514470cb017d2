package fr.veltenia.connector;

import static fr.veltenia.TestSupport.until;
import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.veltenia.TestSupport;
import fr.veltenia.communication.server.ServerCommunicationSocketApiImpl;
import fr.veltenia.connector.config.ClientConfiguration;
import fr.veltenia.sync.SyncLauncher;
import fr.veltenia.sync.SyncUtils;
import fr.veltenia.sync.server.SyncServer;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

class ConnectorLauncherTest {

	private static final String SECRET_SHA1 = DigestUtils.sha1Hex("secret");

	@Test
	void connectorSyncsItsFolderAndObeysTheServerOrders() throws Exception {
		ClientConfiguration configuration = new ClientConfiguration();
		configuration.setLogin("alice");
		configuration.setPassword(SECRET_SHA1);
		configuration.persistConfiguration();
		SyncUtils.deleteFileOrDir(configuration.getVelteniaDocumentsFolder());
		File documents = configuration.getVelteniaDocumentsFolder();
		Files.writeString(new File(documents, "local.txt").toPath(), "from the connector");
		// a broken state file is dropped and the sync goes on
		new File(documents, SyncUtils.CONFIG_FOLDER_NAME).mkdirs();
		Files.writeString(Paths.get(SyncUtils.getConfigFileFullPath(documents.getPath())), "{broken");
		File storage = Files.createTempDirectory("storage").toFile();
		Path openLog = Paths.get("target/xdg-open.log");
		Files.deleteIfExists(openLog);

		SyncServer syncServer = SyncLauncher.server(storage.getPath(),
				(login, password) -> "alice".equals(login) && SECRET_SHA1.equals(password) ? "alice" : null);
		syncServer.startServer();
		// the connector syncs at once and next in a minute: the server must listen first
		until(() -> {
			try (Socket probe = new Socket("localhost", SyncLauncher.PORT_NUMBER)) {
				return true;
			} catch (ConnectException e) {
				return false;
			}
		});
		ConnectorLauncher.serverPort = TestSupport.freePort();
		ServerCommunicationSocketApiImpl server = new ServerCommunicationSocketApiImpl(ConnectorLauncher.serverPort,
				(login, password) -> "alice".equals(login) && SECRET_SHA1.equals(password) ? "alice" : null);
		server.startServer();

		new ConnectorLauncher();

		until(() -> new File(storage, "alice/local.txt").exists());
		until(() -> server.findAllClients().size() == 1);
		String session = server.findAllClients().iterator().next();
		server.sendOrder(session, "report.odt");
		until(() -> Files.exists(openLog));
		assertEquals(List.of(new File(documents, "report.odt").getPath()), Files.readAllLines(openLog));

		// A sync order is ignored while a sync runs: the first one ends with its state file
		// the broken one is deleted when the sync starts and written again at its end
		Path state = Paths.get(SyncUtils.getConfigFileFullPath(documents.getPath()));
		until(() -> Files.exists(state) && Files.readString(state).contains("local.txt"));
		Files.writeString(new File(storage, "alice/remote.txt").toPath(), "from the server");
		server.launchSyncOperation(session, storage.getPath());
		until(() -> new File(documents, "remote.txt").exists());
		assertEquals("from the server", Files.readString(new File(documents, "remote.txt").toPath()));

		// freed, checked by binding: a probe connection could still be taken by the accepting thread
		syncServer.stopServer();
		until(() -> TestSupport.portFree(SyncLauncher.PORT_NUMBER));
	}
}
