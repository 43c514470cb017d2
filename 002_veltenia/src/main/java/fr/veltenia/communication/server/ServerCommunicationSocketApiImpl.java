/*
 * Runs a TCP server, or an SSL one when the fr.veltenia.crypted system property is "true", that
 * accepts clients on a background thread and runs each socket as a ServerSocketCommunicationTask
 * on a fixed pool. Each task calls onCreation after its login and session exchange succeed and
 * onClose when it ends, so tasksMap holds only logged-in sessions keyed by session uuid.
 * sendOrder, launchSyncOperation and the lookup methods find the task by uuid and log, return null
 * or throw when none is registered. stopServer closes every task and then the listening socket,
 * which ends the accept loop.
 */
package fr.veltenia.communication.server;

import fr.veltenia.interfaces.IServerCommuncationApi;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.net.ssl.SSLServerSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerCommunicationSocketApiImpl implements IServerCommuncationApi,
		ISessionCreationListener, ISessionCloseListener {
	/**
	 * With 25 threads, at most 25 clients are served at once; further accepted tasks wait in the
	 * executor's queue until a session ends.
	 */
	public static final int CONNECTORS_POOL_SIZE = 25;
	public static final int SERVER_PORT = 17557;
	private static final Logger LOGGER = LoggerFactory
			.getLogger(ServerCommunicationSocketApiImpl.class);
	private final ExecutorService clientProcessingPool = Executors
			.newFixedThreadPool(CONNECTORS_POOL_SIZE);

	/**
	 * Read once when the class loads, so setting the property later does not change what
	 * createSocket builds.
	 */
	public static boolean crypted = "true".equals(System.getProperty(
			"fr.veltenia.crypted", "false"));

	private int portNumber;
	private volatile boolean running = false;
	/**
	 * The map is synchronized, but iterating its views still needs a lock on the map itself, which
	 * the bulk readers and the listener callbacks take.
	 */
	private final Map<String, ServerSocketCommunicationTask> tasksMap = Collections
			.synchronizedMap(new HashMap<String, ServerSocketCommunicationTask>());
	/**
	 * Volatile so stopServer, called on another thread, sees the socket the accept thread created.
	 */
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
		} else {
			running = true;

			Runnable serverTask = new Runnable() {
				@Override
				public void run() {
					try {
						serverSocket = createSocket();

						LOGGER.debug("Waiting for clients to connect...");
						// Clearing running alone does not unblock accept; stopServer also closes
						// serverSocket, which makes accept throw and exits through the catch.
						while (running) {
							Socket clientSocket = serverSocket.accept();
							clientSocket.setKeepAlive(true);
							ServerSocketCommunicationTask task = new ServerSocketCommunicationTask(
									clientSocket, validator);
							// Both listeners are added before the task is submitted, so its
							// creation and close always reach this server.
							task.addSessionCloseListener(ServerCommunicationSocketApiImpl.this);
							task.addSessionCreationListener(ServerCommunicationSocketApiImpl.this);
							clientProcessingPool.submit(task);
						}
					} catch (IOException e) {
						// If running is still true, the failure did not come from stopServer, so
						// the server marks itself stopped and logs an error; startServer can then
						// start it again.
						if (running) {
							running = false;
							LOGGER.error("Unable to create new connexion", e);
						} else {
							LOGGER.debug("Connection close error recived");
						}

					} finally {
						if (serverSocket != null && !serverSocket.isClosed()) {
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

	}

	private ServerSocket createSocket() throws IOException {
		if(crypted ){
			return SSLServerSocketFactory.getDefault().createServerSocket(portNumber);
		}else{
			return new ServerSocket(portNumber);
		}
	}

	@Override
	public void sendOrder(String uuid, String order) {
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
		running = false;
		// Iterate over a copy: closing a task removes it from tasksMap
		for (String uuid : findAllClients()) {
			// The task may have closed between taking the copy and this lookup, hence the null
			// check.
			ServerSocketCommunicationTask task = tasksMap.get(uuid);
			if (task != null) {
				task.close();
			}
		}
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			// silent
			LOGGER.debug("Error stoping server", e);
		}
	}

	@Override
	public Set<String> findAllClients() {
		synchronized (tasksMap) {
			// Returns a copy taken under the lock, so callers can iterate it or close tasks
			// without a ConcurrentModificationException.
			return new HashSet<String>(tasksMap.keySet());
		}
	}

	@Override
	public void onClose(String uuid, ServerSocketCommunicationTask task) {
		// A task rejected by onCreation also lands here when it closes; it is not the stored task,
		// so nothing is removed.
		synchronized (this.tasksMap) {
			// a newer task may hold the same session
			this.tasksMap.remove(uuid, task);
		}

	}

	@Override
	public void onCreation(String uuid, ServerSocketCommunicationTask task) {
		synchronized (this.tasksMap) {
			ServerSocketCommunicationTask current = this.tasksMap.get(uuid);
			// A reused uuid may change hands only within the same user id. For another user the
			// SecurityException propagates into the new task's login, which ends that connection
			// and leaves the old entry in place.
			if (current != null && !current.getUserId().equals(task.getUserId())) {
				throw new SecurityException("Session " + uuid + " belongs to another user");
			}
			// When the same user reconnects with the same uuid, the new task replaces the old one,
			// which keeps running until its own connection ends.
			this.tasksMap.put(uuid, task);
		}

	}
	
	/**
	 * Returns null when no session is registered under uuid.
	 */
	public Date getLastRecivedMessageDate(String uuid){
		final ServerSocketCommunicationTask communicationTask = tasksMap
				.get(uuid);
		if(communicationTask != null){
			return communicationTask.getLastRecivedMessageDate();
		}
		
		return null;
	}

	public Long getCabinetIdBySession(String sessionUuid) {
		final ServerSocketCommunicationTask communicationTask = tasksMap.get(sessionUuid);
		if(communicationTask != null){
			return communicationTask.getCabinetId();
		}
		return null;
	}

	public Long getUserIdBySession(String sessionUuid) {
		final ServerSocketCommunicationTask communicationTask = tasksMap.get(sessionUuid);
		if(communicationTask != null){
			return communicationTask.getUserId();
		}else {
			return null;
		}
	}

	/**
	 * Scans every registered task under the map lock; the result is true if any task has this user
	 * id.
	 */
	public boolean existsSessionForUserId(final Long id) {
		final long count;
		synchronized (tasksMap) {
			count = tasksMap.values().stream().filter(new Predicate<ServerSocketCommunicationTask>(){
				@Override
				public boolean test(ServerSocketCommunicationTask t) {
					return t.getUserId().longValue() == id.longValue();
				}
			}).count();
		}
		return count != 0;
	}

	public void validateUserSession(Long cabinetID, String sessionUuid) {
		ServerSocketCommunicationTask communicationTask = tasksMap.get(sessionUuid);
		// Throws both for an unknown session and for a session logged in under another cabinet.
		// For example, cabinet 7 passes only if the session's user belongs to cabinet 7.
		if(communicationTask == null || !(communicationTask.getCabinetId().longValue() == cabinetID.longValue())) {
			throw new SecurityException("Incompatible session with cabinet");
		}
		
	}

}
