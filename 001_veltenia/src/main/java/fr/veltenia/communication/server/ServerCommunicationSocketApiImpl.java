/*
 * Listens on a port for connector clients, plain or over SSL, and hands each accepted socket to a
 * ServerSocketCommunicationTask run on a fixed thread pool. Every task gets this object as its
 * creation and close listener, so a task that logs in is put into tasksMap under its session UUID
 * and is removed again when it closes. sendOrder, launchSyncOperation and the lookup methods find
 * a task by session UUID in that map. startServer must run before any client can appear, and
 * stopServer closes every task and then the listening socket.
 */
package fr.veltenia.communication.server;

import fr.veltenia.interfaces.IServerCommuncationApi;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLServerSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Socket impementation for server application
 */
public class ServerCommunicationSocketApiImpl implements IServerCommuncationApi,
		IUUIDCreationListener, IUUIDCloseListener {
	public final static int CONNECTORS_POOL_SIZE = 25;
	public final static int SERVER_PORT = 17557;
	private final static Logger LOGGER = LoggerFactory.getLogger(ServerCommunicationSocketApiImpl.class);
	/**
	 * With a fixed pool of CONNECTORS_POOL_SIZE threads, at most 25 tasks run at once; a 26th
	 * accepted client waits in the executor's queue, and its login is not read until a running
	 * task ends.
	 */
	private final ExecutorService clientProcessingPool = Executors
			.newFixedThreadPool(CONNECTORS_POOL_SIZE);

	/**
	 * Read once when the class loads, so setting the property after that has no effect on this
	 * class.
	 */
	public static boolean crypted = "true".equals(System.getProperty(
			"fr.veltenia.crypted", "false"));

	private int portNumber;
	private volatile boolean running = false;
	/**
	 * Keyed by session UUID, not client UUID. Single calls are synchronized by the wrapper, while
	 * multi-step work locks the map explicitly.
	 */
	private final Map<String, ServerSocketCommunicationTask> tasksMap = Collections
			.synchronizedMap(new HashMap<String, ServerSocketCommunicationTask>());

	volatile ServerSocket serverSocket = null;
	private final ICommunicationSecurityValidator validator;

	public ServerCommunicationSocketApiImpl(int portNumber,
			ICommunicationSecurityValidator validator) {
		this.portNumber = portNumber;
		this.validator = validator;
	}

	@Override
	public void startServer() {
		if (running) {
			LOGGER.debug("Already running, ignoring start request");
			return;
		}
		running = true;

		Runnable serverTask = new Runnable() {
			public void run() {
				try {
				    // The socket is created on the server thread, so a bind failure goes through
				    // the IOException branch below, which sets running back to false so that
				    // startServer can be called again.
				    serverSocket = createSocket();
					LOGGER.debug("Waiting for clients to connect...");
					while (running) {
						Socket clientSocket = serverSocket.accept();
						clientSocket.setKeepAlive(true);
						ServerSocketCommunicationTask task = new ServerSocketCommunicationTask(
								clientSocket, validator);
						// Listeners are added before submission so that the creation event, fired
						// later from a pool thread, already reaches this object.
						task.addCloseListener(ServerCommunicationSocketApiImpl.this);
						task.addConnectListener(ServerCommunicationSocketApiImpl.this);
						clientProcessingPool.submit(task);
					}

				} catch (IOException e) {
				    // stopServer clears running before closing the socket, so the exception from
				    // the interrupted accept lands in the quiet debug branch; any other failure
				    // ends the loop and resets running.
				    if (running ) {
				        running = false;
				        LOGGER.error("Unable to create new connexion", e);
				    } else {
				        LOGGER.debug("Connection close error recived");
				    }
				} finally {
				    if (serverSocket != null && ! serverSocket.isClosed()) {
				        try {
                            serverSocket.close();
                        } catch (IOException e) {
                            LOGGER.debug("Error closing socket");
                        }
				    }
				}
			}
		};
		Thread serverThread = new Thread(serverTask);
		serverThread.start();
	}

	 private ServerSocket createSocket() throws IOException {
         if (crypted) {
             // The default factory takes its key material from the standard JSSE system
             // properties.
             return SSLServerSocketFactory.getDefault().createServerSocket(portNumber);
         } else {
             return new ServerSocket(portNumber);
         }
    }

    @Override
	public void sendOrder(String uuid, String order) {
		// A null result means no logged-in task holds this session; the order is dropped with only
		// a warning.
		ServerSocketCommunicationTask task = tasksMap.get(uuid);
		if (task == null) {
			LOGGER.warn("No connected session " + uuid);
		} else {
			task.sendOrder(order);
		}
	}

	@Override
	public void launchSyncOperation(String uuid, String infos) {
		ServerSocketCommunicationTask task = tasksMap.get(uuid);
		if (task == null) {
			LOGGER.warn("No connected session " + uuid);
		} else {
			task.launchSyncOperation(infos);
		}
	}

	@Override
	public void stopServer() {
		// Cleared first so that the accept loop, woken by the socket close below, treats the
		// resulting exception as a normal stop.
		running = false;
		// Closing a task removes it from the map, so iterate over a copy
		for (ServerSocketCommunicationTask task : new ArrayList<ServerSocketCommunicationTask>(tasksMap.values())) {
			task.close();
		}
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			LOGGER.debug("Error stoping server", e);
		}
	}

	@Override
	public Set<String> findAllClients() {
		synchronized (tasksMap) {
			// Iterating a synchronized map's key view needs the map's own lock; returning a copy
			// lets callers iterate without holding it.
			return new HashSet<String>(tasksMap.keySet());
		}
	}

	@Override
	public void onClose(String uuid, ServerSocketCommunicationTask task) {
		// For example, a client reconnects with session S: the new task's onCreation replaces the
		// entry, and when the old task later closes, the two-argument remove sees a different
		// value and keeps the new one.
		synchronized (tasksMap) {
			// a newer task may hold the same session
			tasksMap.remove(uuid, task);
		}
	}

	@Override
	public void onCreation(String uuid, ServerSocketCommunicationTask task) {
		synchronized (tasksMap) {
			// Replacement is allowed only when the existing task has the same client UUID;
			// otherwise the SecurityException goes back through fireUuidCreation into the new
			// task's run, which logs a failed login and closes it, while the other client's entry
			// stays.
			ServerSocketCommunicationTask current = tasksMap.get(uuid);
			if (current != null && !current.getClientUuid().equals(task.getClientUuid())) {
				throw new SecurityException("Session " + uuid + " belongs to another client");
			}
			tasksMap.put(uuid, task);
		}
	}

	/**
	 * 
	 * @param uuid
	 *            The client UUID
	 * @return The last recived message date
	 */
	public Date getLastRecivedMessageDate(String uuid) {
		// uuid is a session UUID, the key of tasksMap; the result is null when no task holds it.
		ServerSocketCommunicationTask communicationTask = tasksMap.get(uuid);
		if (communicationTask != null) {
			return communicationTask.getLastRecivedMessageDate();
		}
		return null;
	}

	/**
	 * Find the client UUID correspond to the session UUID
	 * 
	 * @param sessionUuid
	 *            The session UUID
	 * @return An UUID of a client or null if nothing is found
	 */
	public String getClientuuidBySession(String sessionUuid) {
		ServerSocketCommunicationTask communicationTask = tasksMap
				.get(sessionUuid);
		if (communicationTask == null) {
			return null;
		}
		return communicationTask.getClientUuid();
	}

}
