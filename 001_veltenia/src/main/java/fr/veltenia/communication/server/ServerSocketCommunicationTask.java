/*
 * Runs one client connection: a login handshake, then a loop that reads framed messages until the
 * client ends or the socket fails. The handshake reads the login and password hash, answers with a
 * Boolean, reads or creates a session UUID, sends it back, and only then fires the creation
 * listeners. The server side uses that event to publish the task, so that other threads can call
 * sendOrder and launchSyncOperation on it. Every message in either direction is two serialized
 * strings, a type and then a payload. close notifies the close listeners at most once and releases
 * the streams and the socket.
 */
package fr.veltenia.communication.server;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that handle the communication with a connector application
 */
public class ServerSocketCommunicationTask implements Runnable {
	private static final String SYNC_TYPE = "Sync";
	private static final String STRING_TYPE = "String";
	private static final String KEEP_ALIVE_TYPE = "KA";
    private static final String END_COM_TYPE = "END";
	private final static Logger LOGGER = LoggerFactory
			.getLogger(ServerSocketCommunicationTask.class);
	/**
	 * Plain lists, filled before the task is submitted and only read after that.
	 */
	private final List<IUUIDCreationListener> uuidCreationListeners = new ArrayList<IUUIDCreationListener>();
	private final List<IUUIDCloseListener> uuidCloseListeners = new ArrayList<IUUIDCloseListener>();
	private final Socket clientSocket;
	private ObjectOutputStream oos;
	private ObjectInputStream ois;
	private String clientUuid;
	private String sessionUuid;
	/**
	 * volatile because close may run on another thread, such as stopServer's, and that change must
	 * stop the read loop and be seen by run's exception handling.
	 */
	private volatile boolean isOpenConnexion;
	private ICommunicationSecurityValidator validator;
	/**
	 * Date of last client message
	 */
	private Date lastRecivedMessageDate;

	public ServerSocketCommunicationTask(Socket clientSocket,
			ICommunicationSecurityValidator validator) {
		this.clientSocket = clientSocket;
		this.validator = validator;
	}

	public void run() {
		LOGGER.debug("Got a client !");
		// Set here rather than in the constructor, so a task that is closed before it ever ran
		// fires no close event.
		isOpenConnexion = true;
		try {
			initializeConnextion();
			while (isOpenConnexion) {
				readClient();
			}
		} catch (SecurityException e) {
		    LOGGER.info("Login failed "+sessionUuid);
		} catch (EOFException eofException) {
		    LOGGER.info("Closed communication task "+ sessionUuid);
		} catch (Exception e) {
		    // A false flag means close was already called, so the read failed because the socket
		    // was closed on purpose.
		    if (isOpenConnexion) {
		        LOGGER.error("Error in communication task " + sessionUuid, e);
		    } else {
		        LOGGER.info("Closed communication task "+ sessionUuid);
		    }
		} finally {
			close();
		}
	}

	private void initializeConnextion() throws Exception {
		// The input stream is built first: its constructor blocks until the client's stream header
		// arrives, and the server's own header is only sent when oos is created after the
		// credentials have been read.
		ois = new ObjectInputStream(clientSocket.getInputStream()) {
			// The protocol only exchanges strings, which need no class resolution
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				// Strings and nulls are read without class resolution, so they still work; any
				// other object in the stream fails with InvalidClassException.
				throw new InvalidClassException(desc.getName(),
						"Unexpected class in stream");
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces)
					throws IOException, ClassNotFoundException {
				throw new InvalidClassException("Unexpected proxy class in stream");
			}
		};
		String login = (String) ois.readObject();
		String passwordInSha1 = (String) ois.readObject();
		clientUuid = validator.getUserUUidIfLoginOk(login, passwordInSha1);
		// A null UUID from the validator means the login was rejected; the client receives Boolean
		// false before the exception ends the task.
		Boolean isValid = clientUuid != null;
		oos = new ObjectOutputStream(clientSocket.getOutputStream());
		oos.writeObject(isValid);
		if (!isValid) {
			throw new SecurityException("Login with " + login + " fail");
		}
		sessionUuid = (String) ois.readObject();
		// A client that sends an empty session string gets a fresh random UUID; any other value is
		// kept as sent, so a reconnecting client can reuse its earlier session.
		if ("".equals(sessionUuid)) {
			sessionUuid = UUID.randomUUID().toString();
		}
		oos.writeObject(sessionUuid);
		// oos is already assigned when the listeners publish the task, so sends made through the
		// server's map find it set.
		fireUuidCreation(sessionUuid);
		lastRecivedMessageDate = new Date();
		LOGGER.info(String.format(
				"[Start] Sync  %s ClientUuid: %s with IP: %s", login,
				clientUuid, clientSocket.getInetAddress().toString()));
	}

	private void fireUuidCreation(String uuid) {
		for (IUUIDCreationListener listener : uuidCreationListeners) {
			listener.onCreation(uuid, this);
		}
	}

	private void fireUuidClose(String uuid) {
		for (IUUIDCloseListener listener : uuidCloseListeners) {
			listener.onClose(uuid, this);
		}
	}

	public void addCloseListener(IUUIDCloseListener listener) {
		uuidCloseListeners.add(listener);
	}

	public void addConnectListener(IUUIDCreationListener listener) {
		uuidCreationListeners.add(listener);
	}

	public void sendOrder(String order) {
		sendClientString(STRING_TYPE, order);
	}

	public void launchSyncOperation(String infos) {
		sendClientString(SYNC_TYPE, infos);
	}

	private String readClient() throws ClassNotFoundException, IOException {
		String message;
		synchronized (ois) {
			lastRecivedMessageDate = new Date();
			String type = (String) ois.readObject();
			message = (String) ois.readObject();
			// END closes the task and so ends the run loop, and KA is only logged; for any type
			// the payload is returned, and run ignores it.
			if (type.equals(END_COM_TYPE)) {
				close();
			} else if (type.equals(KEEP_ALIVE_TYPE)) {
				LOGGER.trace("Keep alive message recived");
			}
		}
		return message;
	}

	private void sendClientString(String type, String information) {
		try {
			// Locking the stream keeps each type next to its payload when several threads send to
			// the same client at once.
			synchronized (oos) {
				oos.writeObject(type);
				oos.writeObject(information);
				oos.flush();
			}
		} catch (Exception e) {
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

	/**
	 * Can run on the task thread, after an END message or at the end of run, and on stopServer's
	 * thread.
	 */
	public void close() {
        try {
            // told once, though an END message and run's end both close
            if (isOpenConnexion) {
                isOpenConnexion = false;
                LOGGER.debug("Closing connection with uuid "+sessionUuid);
                // Listeners receive the session UUID, which is null when login failed before a
                // session was read.
                fireUuidClose(sessionUuid);
            }
        } finally {
            // The streams and the socket are closed on every call; repeated calls close them
            // again, with any IOException logged at trace level.
            closeSylently(ois);
            closeSylently(oos);
            closeSylently(clientSocket);
        }
	}

	public String getClientUuid() {
		return clientUuid;
	}
}
