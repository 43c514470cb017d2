/*
 * Keeps a client connection to the communication server alive from its own thread. run() loops
 * over communicate(), which opens a plain or TLS socket and sends the login and SHA-1 password. It
 * then sends back the previous session id and passes each received type/message pair to the order
 * listeners. Status listeners hear of connection, refusal, loss and errors; after each attempt the
 * socket is closed and the loop waits five seconds before trying again. A daemon timer sends
 * keep-alives through send(), which shares the output stream with stop(); stop() clears the
 * running flag, so the failure it causes ends the loop without a report.
 */
package fr.veltenia.communication.client;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Socket implementation of the connector side of the communication channel, speaking the protocol
 * of ServerSocketCommunicationTask. It keeps trying to reach the server until stopped.
 */
public class ClientCommunicationSoketApiImpl implements IClientCommunicationApi {
	private static final String SYNC_TYPE = "Sync";
	private static final String STRING_TYPE = "String";
	private static final String KEEP_ALIVE_TYPE = "KA";
	private static final String END_COM_TYPE = "END";
	private static final long RETRY_DELAY = 5000;
	private static final long KEEP_ALIVE_DELAY = 30000;
	/**
	 * Only Boolean and String objects may be deserialised from the server; the stream rejects any
	 * other class with an IOException, which run() reports as a lost server.
	 */
	private static final ObjectInputFilter PROTOCOL_FILTER = ObjectInputFilter.Config
			.createFilter("java.lang.Boolean;java.lang.String;!*");
	private static final Logger LOGGER = LoggerFactory
			.getLogger(ClientCommunicationSoketApiImpl.class);

	/**
	 * Read once when the class loads; being public and mutable, a change takes effect at the next
	 * socket created.
	 */
	public static boolean crypted = "true".equals(System.getProperty(
			"fr.veltenia.crypted", "false"));

	private final List<IChangeServerStatusListener> statusListeners = new CopyOnWriteArrayList<IChangeServerStatusListener>();
	private final List<IOrderListener> orderListeners = new CopyOnWriteArrayList<IOrderListener>();
	/**
	 * Daemon timer, so it does not keep the JVM alive; it is shared by all connections, each
	 * scheduling and cancelling its own task.
	 */
	private final Timer keepAliveTimer = new Timer(true);
	private final String serverIp;
	private final int port;
	private final ICommunicationIdentificationCredentials identification;
	private volatile boolean running = true;
	private volatile Socket socket;
	private volatile ObjectOutputStream oos;
	/** Session of the previous connection, kept by the server when the client comes back */
	private String sessionUuid = "";

	public ClientCommunicationSoketApiImpl(String serverIp, int port,
			ICommunicationIdentificationCredentials identification) {
		this.serverIp = serverIp;
		this.port = port;
		this.identification = identification;
	}

	@Override
	public void run() {
		while (running) {
			try {
				communicate();
			} catch (IOException e) {
				// A failure caused by stop() closing the socket is not reported, since running is
				// already false.
				if (running) {
					LOGGER.debug("Server " + serverIp + " lost", e);
					for (IChangeServerStatusListener listener : statusListeners) {
						listener.onServerLost();
					}
				}
			} catch (Exception e) {
				if (running) {
					LOGGER.error("Error in communication with server " + serverIp, e);
					for (IChangeServerStatusListener listener : statusListeners) {
						listener.onServerError();
					}
				}
			} finally {
				// Runs after every attempt, including a refused login that returned normally, so a
				// refusal is retried every five seconds.
				close();
			}
			if (running) {
				try {
					Thread.sleep(RETRY_DELAY);
				} catch (InterruptedException e) {
					LOGGER.trace("Pause interrupted", e);
				}
			}
		}
	}

	private void communicate() throws IOException, ClassNotFoundException {
		socket = createSocket();
		// The output stream is built and flushed first: the ObjectInputStream constructor blocks
		// until the peer's stream header arrives, so opening input first on both sides would wait
		// forever.
		ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
		out.writeObject(identification.getLogin());
		out.writeObject(identification.getPasswordSha1());
		out.flush();
		ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
		in.setObjectInputFilter(PROTOCOL_FILTER);
		// The server answers with a Boolean; false means the credentials were refused.
		if (!(Boolean) in.readObject()) {
			LOGGER.info("Login refused by server " + serverIp);
			for (IChangeServerStatusListener listener : statusListeners) {
				listener.onLoginOperationFailed();
			}
			return;
		}
		// Empty before the first successful login; afterwards the id of the last session, which
		// the server returns so the client keeps its session across reconnections.
		out.writeObject(sessionUuid);
		out.flush();
		sessionUuid = (String) in.readObject();
		// Published only after the handshake, so keep-alives and the END sent by stop() never mix
		// with handshake objects.
		oos = out;
		for (IChangeServerStatusListener listener : statusListeners) {
			listener.onServerConected(serverIp, sessionUuid);
		}
		TimerTask keepAlive = new TimerTask() {
			@Override
			public void run() {
				send(KEEP_ALIVE_TYPE);
			}
		};
		// First keep-alive after 30 s, then every 30 s.
		keepAliveTimer.schedule(keepAlive, KEEP_ALIVE_DELAY, KEEP_ALIVE_DELAY);
		try {
			// The loop has no normal exit: it ends with an exception when the socket closes or the
			// stream breaks.
			while (true) {
				String type = (String) in.readObject();
				String message = (String) in.readObject();
				// Messages come as pairs; types other than Sync and String are read and dropped.
				if (SYNC_TYPE.equals(type)) {
					for (IOrderListener listener : orderListeners) {
						listener.onSyncOrderRecived(message);
					}
				} else if (STRING_TYPE.equals(type)) {
					for (IOrderListener listener : orderListeners) {
						listener.onOrderRecived(message);
					}
				}
			}
		} finally {
			// Cancelled on any exit so a dead connection leaves no task writing on the timer.
			keepAlive.cancel();
		}
	}

	private Socket createSocket() throws IOException {
		if (crypted) {
			return SSLSocketFactory.getDefault().createSocket(serverIp, port);
		} else {
			return new Socket(serverIp, port);
		}
	}

	private void send(String type) {
		ObjectOutputStream out = oos;
		if (out != null) {
			try {
				// The timer thread and stop() may write at once; locking the stream keeps each
				// type/message pair together.
				synchronized (out) {
					out.writeObject(type);
					out.writeObject("");
					out.flush();
				}
			} catch (IOException e) {
				LOGGER.debug("Impossible to send " + type + " to server", e);
			}
		}
	}

	private void close() {
		// Cleared first so send() stops writing; closing the socket makes the blocked readObject
		// in run() throw and end the connection.
		oos = null;
		Socket current = socket;
		if (current != null) {
			try {
				current.close();
			} catch (IOException e) {
				LOGGER.trace("Error closing socket", e);
			}
		}
	}

	@Override
	public void addChangeServerStatusListener(IChangeServerStatusListener listener) {
		statusListeners.add(listener);
	}

	@Override
	public void addOrderListener(IOrderListener listener) {
		orderListeners.add(listener);
	}

	@Override
	public void stop() {
		// Set before closing so the resulting failure is neither reported nor retried.
		running = false;
		// Sent only when a connection is up; otherwise send() does nothing.
		send(END_COM_TYPE);
		close();
	}
}
