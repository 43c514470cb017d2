/*
 * Runs a real server and socket client on a free local port. Through the events the client's
 * listeners add to a queue, it checks the login refusal and the delivery of orders and sync
 * orders. It also checks that the client keeps its session id across a server restart, until the
 * client stops.
 */
package fr.veltenia.communication.server;

import static fr.veltenia.TestSupport.until;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.veltenia.TestSupport;
import fr.veltenia.communication.client.ClientCommunicationSoketApiImpl;
import fr.veltenia.communication.client.IChangeServerStatusListener;
import fr.veltenia.communication.client.IOrderListener;
import fr.veltenia.connector.IdentificationImpl;
import fr.veltenia.connector.config.ClientConfiguration;
import fr.veltenia.connector.ui.VelteniaTrayIcon;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

class CommunicationChannelTest {

	/**
	 * Accepts only alice with the SHA-1 of secret, naming her client-alice; null refuses.
	 */
	private static final ICommunicationSecurityValidator VALIDATOR = (login, password) -> "alice".equals(login)
			&& DigestUtils.sha1Hex("secret").equals(password) ? "client-alice" : null;
	/**
	 * Filled by the client thread in arrival order, so tests read events one by one.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	private ServerCommunicationSocketApiImpl startServer(int port) throws Exception {
		ServerCommunicationSocketApiImpl server = new ServerCommunicationSocketApiImpl(port, VALIDATOR);
		server.startServer();
		// startServer() returns before the socket is bound; waiting for the field keeps the client
		// from connecting too early.
		until(() -> server.serverSocket != null);
		return server;
	}

	private ClientCommunicationSoketApiImpl startClient(int port, String password) {
		ClientConfiguration configuration = new ClientConfiguration();
		configuration.setLogin("alice");
		// Set in memory only; nothing is written to the user's file.
		configuration.setPassword(DigestUtils.sha1Hex(password));
		ClientCommunicationSoketApiImpl client = new ClientCommunicationSoketApiImpl("localhost", port,
				new IdentificationImpl(configuration, new VelteniaTrayIcon()));
		client.addChangeServerStatusListener(new IChangeServerStatusListener() {
			public void onServerLost() {
				events.add("lost");
			}

			public void onServerConected(String ip, String message) {
				events.add("connected " + message);
			}

			public void onServerError() {
				events.add("error");
			}

			public void onLoginOperationFailed() {
				events.add("login failed");
			}
		});
		client.addOrderListener(new IOrderListener() {
			public void onOrderRecived(String message) {
				events.add("order " + message);
			}

			public void onSyncOrderRecived(String message) {
				events.add("sync " + message);
			}
		});
		new Thread(client).start();
		return client;
	}

	private String nextEvent() throws InterruptedException {
		// Returns null after 20 s, which makes the calling assertEquals fail instead of hanging.
		return events.poll(20, TimeUnit.SECONDS);
	}

	@Test
	void wrongPasswordFailsTheLogin() throws Exception {
		int port = TestSupport.freePort();
		startServer(port);
		ClientCommunicationSoketApiImpl client = startClient(port, "wrong");
		assertEquals("login failed", nextEvent());
		client.stop();
	}

	@Test
	void sessionCarriesOrdersAndSurvivesReconnectionUntilStop() throws Exception {
		int port = TestSupport.freePort();
		ServerCommunicationSocketApiImpl server = startServer(port);
		ClientCommunicationSoketApiImpl client = startClient(port, "secret");
		// The connected event carries the session id after its prefix.
		String session = nextEvent().substring("connected ".length());
		// The client may hear of the session before the server lists it.
		until(() -> server.findAllClients().contains(session));
		assertEquals("client-alice", server.getClientuuidBySession(session));

		server.sendOrder(session, "report.odt");
		assertEquals("order report.odt", nextEvent());
		// An unknown session is ignored by the server rather than raising.
		assertDoesNotThrow(() -> server.sendOrder("no-such-session", "report.odt"));
		server.launchSyncOperation(session, "/storage/client-alice");
		assertEquals("sync /storage/client-alice", nextEvent());

		server.stopServer();
		// Stopping the server closes the client's socket, reported as lost.
		assertEquals("lost", nextEvent());
		// The old accepting thread may still hold the port; binding proves it is free before
		// reuse.
		until(() -> TestSupport.portFree(port));
		ServerCommunicationSocketApiImpl restarted = startServer(port);
		// The client retries after its five-second pause and sends back its session id, which the
		// new server keeps.
		assertEquals("connected " + session, nextEvent());
		until(() -> restarted.findAllClients().equals(Set.of(session)));

		client.stop();
		// stop() sends END and closes the socket, after which the server no longer lists the
		// session.
		until(() -> restarted.findAllClients().isEmpty());
	}
}
