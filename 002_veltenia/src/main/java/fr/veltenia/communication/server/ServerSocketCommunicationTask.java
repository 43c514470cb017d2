/*
 * Serves one client connection: a login handshake, then a loop that reads type and message string
 * pairs until the client sends END or the stream fails. The client sends a login, a password hash
 * and then a session uuid; it is answered with a Boolean and the final uuid. Only after that are
 * creation listeners told, which is how the server registers the task. Other threads push orders
 * or sync requests while run blocks on reads, so reading and writing lock separate streams. close
 * runs at the end of run and from outside, with isOpenConnexion guarding the close notification.
 */
package fr.veltenia.communication.server;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerSocketCommunicationTask implements Runnable {

	/**
	 * Type tags written before each message; END and KA are the incoming types readClient checks.
	 */
	private static final String SYNC_TYPE = "Sync";
	private static final String STRING_TYPE = "String";
	private static final String KEEP_ALIVE_TYPE = "KA";
	private static final String END_COM_TYPE = "END";
	private static final Logger LOGGER = LoggerFactory.getLogger(ServerSocketCommunicationTask.class);
	private final List<ISessionCreationListener> sessionCreationListeners = new ArrayList<ISessionCreationListener>();
	private final List<ISessionCloseListener> sessionCloseListeners = new ArrayList<ISessionCloseListener>();

	private final Socket clientSocket;
	private ObjectOutputStream oos;

	private ObjectInputStream ois;
	private ICommunicationSecurityValidator.UserSession userSession;
	private String sessionUuid;
	/**
	 * Set at the start of run and cleared by close. It drives the read loop and decides whether an
	 * exception is logged as an error.
	 */
	private volatile boolean isOpenConnexion;
	/**
	 * Updated on each read and exposed through getLastRecivedMessageDate.
	 */
	private Date lastRecivedMessageDate;

	private ICommunicationSecurityValidator validator;

	public ServerSocketCommunicationTask(Socket clientSocket,
			ICommunicationSecurityValidator validator) {
		this.clientSocket = clientSocket;
		this.validator = validator;
	}

	@Override
	public void run() {
		LOGGER.debug("Got a client !");
		isOpenConnexion = true;
		try {
			initializeConnextion();

			while (isOpenConnexion) {
				this.readClient();
			}
		} catch (SecurityException e) {
			LOGGER.info("Login failed " + sessionUuid);
		} catch (EOFException e) {
			LOGGER.info("Closed communication task " + sessionUuid);
		} catch (Exception e) {
			// After close, reads fail on the closed stream; the flag tells that case apart from a
			// real error.
			if (isOpenConnexion) {
				LOGGER.error("Error in communication task " + sessionUuid, e);
			} else {
				LOGGER.info("Closed communication task " + sessionUuid);
			}

		} finally {
			this.close();
		}

	}

	private void initializeConnextion() throws Exception {
		// DO LOGIN
		ois = createInputStream(clientSocket.getInputStream());
		// The filtered stream rejects non-String class descriptors; any other value still fails
		// this cast.
		String login = (String) ois.readObject();
		String passwordInSha1 = (String) ois.readObject();
		userSession = validator.getUserIfLoginOk(login, passwordInSha1);
		Boolean isValid = userSession != null;

		// Created only after the credentials are read, so the client must open its output stream
		// before its input stream or both ends block waiting for stream headers.
		oos = new ObjectOutputStream(clientSocket.getOutputStream());
		oos.writeObject(isValid);

		// The false answer is written before failing, so the client learns the result.
		if (!isValid) {
			throw new SecurityException("Login with " + login + " fail");
		}

		this.sessionUuid = (String) ois.readObject();
		// An empty uuid asks for a new random one; any other value is kept as sent, for example on
		// a reconnect.
		if ("".equals(sessionUuid)) {
			this.sessionUuid = UUID.randomUUID().toString();
		}
		oos.writeObject(sessionUuid);

		// A listener may throw SecurityException here, which aborts the session after the uuid was
		// already sent.
		this.fireSessionCreation(sessionUuid);

		lastRecivedMessageDate = new Date();

		LOGGER.info(String.format("[Start] Sync  %s ClientId: %s with IP: %s",
				login, userSession.getId(),
				clientSocket.getInetAddress().toString()));

	}

	private ObjectInputStream createInputStream(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				// Only String descriptors resolve; any other class named in the stream fails with
				// InvalidClassException before it is instantiated.
				if (!String.class.getName().equals(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "Unexpected class in stream");
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces)
					throws IOException, ClassNotFoundException {
				throw new InvalidClassException("Unexpected proxy class in stream");
			}
		};
	}

	private void fireSessionCreation(String uuid) {
		for (ISessionCreationListener listener : sessionCreationListeners) {
			listener.onCreation(uuid, this);
		}
	}

	private void fireUuidClose(String uuid) {
		for (ISessionCloseListener listener : this.sessionCloseListeners) {
			listener.onClose(uuid, this);
		}
	}

	public void addSessionCloseListener(ISessionCloseListener listener) {
		this.sessionCloseListeners.add(listener);
	}

	public void addSessionCreationListener(ISessionCreationListener listener) {
		this.sessionCreationListeners.add(listener);
	}

	public void sendOrder(String order) {
		sendClientString(STRING_TYPE, order);
	}

	public void launchSyncOperation(String infos) {
		sendClientString(SYNC_TYPE, infos);
	}

	private String readClient() throws ClassNotFoundException, IOException {
		synchronized (ois) {
			// Stamped before the blocking read, so it records when the previous pair finished, not
			// when this one arrives.
			this.lastRecivedMessageDate = new Date();

			String type = (String) ois.readObject();
			String message = (String) ois.readObject();
			// END closes the task, which clears isOpenConnexion so run's loop stops; other types
			// need no action, and run discards the returned message.
			if (type.equals(END_COM_TYPE)) {
				//Finished looping client, destroy server
				close();
			} else if (type.equals(KEEP_ALIVE_TYPE)) {
				//Only used for server to track client status
				LOGGER.trace("Keep alive message recived");
			}

			return message;
		}
	}

	private void sendClientString(String type, String information) {
		try {
			// Locking on oos keeps concurrent sendOrder and launchSyncOperation calls from
			// interleaving one call's type with another's message.
			synchronized (oos) {
				oos.writeObject(type);
				oos.writeObject(information);
				oos.flush();
			}
		} catch (Exception e) {
			//silent, some client dont want to recive message
			LOGGER.debug("Impossible to comunicate with client", e);
		}
	}

	private void closeSylently(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
			LOGGER.trace("Error closing socket", e);
		}

	}

	public Date getLastRecivedMessageDate() {
		return lastRecivedMessageDate;
	}

	public void close() {
		try {
			// told once, though an END message and run's end both close
			if (isOpenConnexion) {
				isOpenConnexion = false;
				LOGGER.debug("Closing connection with uuid " + sessionUuid);
				this.fireUuidClose(sessionUuid);
			}
		} finally {
			// Streams and socket are closed on every call, even when the listeners were already
			// told.
			closeSylently(ois);
			closeSylently(oos);
			closeSylently(clientSocket);
		}
	}

	/**
	 * userSession stays null until login succeeds; tasks reached through the server's map always
	 * passed login first.
	 */
	public Long getUserId() {
		return userSession.getId();
	}

	public Long getCabinetId() {
		return userSession.getCabinetId();
	}

}
