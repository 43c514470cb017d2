package fr.veltenia.connector.api;

import fr.veltenia.connector.ui.VelteniaTrayIcon;
import fr.veltenia.connector.ui.Mode;
import fr.veltenia.sync.SyncLauncher;
import fr.veltenia.sync.client.ISyncIdentificationCredentials;
import fr.veltenia.sync.client.SyncClient;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class VelteniaSyncApiImpl.
 */
public class VelteniaSyncApiImpl implements ISyncFilesApi {

	/** The Constant LOGGER. */
	private static final Logger LOGGER = LoggerFactory.getLogger(VelteniaSyncApiImpl.class);

	/** The sync client. */
	SyncClient syncClient;

	/** The timer. */
	Timer timer = new Timer(true);

	/** The five minutes. */
	Long fiveMinutes = 5 * 60 * 1000l;

	/** One minute. */
	Long oneMinute = 60l * 1000l;

	/** The server ip. */
	String serverIp;

	/** The documents folder. */
	File documentsFolder;

	/** The application. */
	VelteniaTrayIcon application;

	/** The identification. */
	private ISyncIdentificationCredentials identification;

	/**
	 * Instantiates a new veltenia sync api impl.
	 * 
	 * @param serverIp
	 *            the server ip
	 * @param documentsFolder
	 *            the documents folder
	 * @param application
	 *            the application
	 * @param identification
	 *            the identification
	 */
	public VelteniaSyncApiImpl(String serverIp, File documentsFolder, VelteniaTrayIcon application,
			ISyncIdentificationCredentials identification) {
		// Only stores references; no sync starts until one of the start methods is called.
		this.documentsFolder = documentsFolder;
		this.application = application;
		this.identification = identification;
		this.serverIp = serverIp;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see fr.veltenia.connector.api.ISyncFilesApi#startLocalServer()
	 */
	@Override
	public String startLocalServer() {
		// Runs the task at once, then every minute. The timer thread
		// is a daemon, so it does not keep the JVM alive.
		timer.schedule(createSyncTask(), 0, oneMinute);
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see fr.veltenia.connector.api.ISyncFilesApi#stopLocalServer()
	 */
	@Override
	public String stopLocalServer() {
		// A cancelled Timer accepts no new tasks, so calling startLocalServer after this throws
		// IllegalStateException.
		timer.cancel();
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * fr.veltenia.connector.api.ISyncFilesApi#startSincronizationInDocumentsFolder
	 * ()
	 */
	@Override
	public String startSincronizationInDocumentsFolder() {
		// Runs the task once on its own thread, outside the timer's schedule.
		Thread syncThread = new Thread(createSyncTask());
		syncThread.start();
		return null;
	}

	/**
	 * Creates the sync task.
	 * 
	 * @return the timer task
	 */
	private TimerTask createSyncTask() {
		return new TimerTask() {

			@Override
			public void run() {
				// A new client is launched only when none exists or the previous one has ended, so
				// timer ticks during a running client do nothing.
				if (syncClient == null || syncClient.hasEnd()) {
					application.setMode(Mode.STARTED);
					try {
						syncClient = SyncLauncher.client(documentsFolder.getPath(), serverIp, identification);
						syncClient.runClient();
						// Le script c'est terminé correctement
						application.setMode(Mode.CONNECTED);
					} catch (SecurityException e) {
						// Authentication failures are logged at debug level without the stack
						// trace; any other failure is logged as an error. Both set ERROR.
						LOGGER.debug("Error d'authentification");
						application.setMode(Mode.ERROR);
					} catch (Exception e) {
						LOGGER.error("Error starting sync service", e);
						application.setMode(Mode.ERROR);
					}
				}
			}
		};
	}
}
