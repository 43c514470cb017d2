/*
 * Connects a real client to a server whose validator returns a user session with id 42 and cabinet
 * 7. It then checks the server's lookups by session: user id, cabinet id, validation against a
 * cabinet and the search for a session by user id.
 */
package fr.veltenia.communication.server;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.veltenia.communication.client.ClientCommunicationSoketApiImpl;
import fr.veltenia.communication.client.IChangeServerStatusListener;
import fr.veltenia.connector.IdentificationImpl;
import fr.veltenia.connector.config.ClientConfiguration;
import fr.veltenia.connector.ui.VelteniaTrayIcon;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

class UserSessionTest {

	@Test
	void connectorSessionBelongsToItsUserAndCabinet() throws Exception {
		// Any login passes with the SHA-1 of secret; other passwords give null, a refusal.
		ICommunicationSecurityValidator validator = (login, password) -> !DigestUtils.sha1Hex("secret").equals(password) ? null
				: new ICommunicationSecurityValidator.UserSession() {
					public Long getCabinetId() {
						return 7L;
					}

					public Long getId() {
						return 42L;
					}
				};
		int port;
		// Binding to port 0 gives a free port; it is closed at once so the server can take it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		ServerCommunicationSocketApiImpl server = new ServerCommunicationSocketApiImpl(port, validator);
		server.startServer();
		// startServer() returns before binding; the loop waits for the socket.
		while (server.serverSocket == null) {
			Thread.sleep(50);
		}
		ClientConfiguration configuration = new ClientConfiguration();
		configuration.setLogin("alice");
		configuration.setPassword(DigestUtils.sha1Hex("secret"));
		ClientCommunicationSoketApiImpl client = new ClientCommunicationSoketApiImpl("localhost", port,
				new IdentificationImpl(configuration, new VelteniaTrayIcon()));
		BlockingQueue<String> sessions = new LinkedBlockingQueue<String>();
		client.addChangeServerStatusListener(new IChangeServerStatusListener() {
			public void onServerLost() {
			}

			public void onServerConected(String ip, String message) {
				sessions.add(message);
			}

			public void onServerError() {
			}

			public void onLoginOperationFailed() {
			}
		});
		new Thread(client).start();
		// null after 20 s if the client never connects.
		String session = sessions.poll(20, TimeUnit.SECONDS);
		// Waits up to 400 × 50 ms, 20 s, for the server to register the session.
		for (int i = 0; i < 400 && !server.findAllClients().contains(session); i++) {
			Thread.sleep(50);
		}

		assertEquals(42L, server.getUserIdBySession(session));
		assertEquals(7L, server.getCabinetIdBySession(session));
		assertDoesNotThrow(() -> server.validateUserSession(7L, session));
		// A session of cabinet 7 checked against cabinet 8 is rejected with SecurityException.
		assertThrows(SecurityException.class, () -> server.validateUserSession(8L, session));
		assertTrue(server.existsSessionForUserId(42L));
		assertFalse(server.existsSessionForUserId(43L));
		// Stops the retry loop so the client thread ends.
		client.stop();
	}
}
