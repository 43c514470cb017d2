/*
 * Builds the desktop connector: a tray icon, the stored configuration, one credentials provider
 * shared by two APIs, a file-sync API with its local server, and a client communication API run on
 * its own thread. Orders from the server either open a file in the documents folder or start a
 * sync, and server status changes switch the tray icon's mode. run installs an exit action that
 * stops both APIs, then hands control to the tray icon.
 */
package fr.veltenia.connector;

import fr.veltenia.communication.client.ClientCommunicationSoketApiImpl;
import fr.veltenia.communication.client.IChangeServerStatusListener;
import fr.veltenia.communication.client.IClientCommunicationApi;
import fr.veltenia.communication.client.IOrderListener;
import fr.veltenia.connector.api.ISyncFilesApi;
import fr.veltenia.connector.api.VelteniaSyncApiImpl;
import fr.veltenia.connector.config.ClientConfiguration;
import fr.veltenia.connector.desktop.DesktopUtils;
import fr.veltenia.connector.ui.IExitActionListener;
import fr.veltenia.connector.ui.VelteniaTrayIcon;
import fr.veltenia.connector.ui.Mode;

import java.io.File;
import java.io.IOException;

/**
 * Class to launch all part of the cloud connector
 */
public class ConnectorLauncher {

	/**
	 * Instance fields are initialised in declaration order, so configuration and application exist
	 * before identification is built, and identification exists before it is passed to both APIs.
	 */
	private final ClientConfiguration configuration = new ClientConfiguration();
	private final VelteniaTrayIcon application = new VelteniaTrayIcon();
	private final IdentificationImpl identification = new IdentificationImpl(
			configuration, application);
	private static String serverIP = "localhost";
	public static int serverPort = 17557;
	private ISyncFilesApi syncFilesApi;

	static {
		if ("true".equals(System.getProperty("fr.veltenia.production",
				"false"))) {
			activateProductionMode();
		}
	}

	public static void activateProductionMode() {
		serverIP = "www.docsync.example";
		// Set before any connection is made, so that code reading the property later sees crypted
		// mode; the server reads the same property name.
		System.setProperty("fr.veltenia.crypted", "true");

	}

	private final IClientCommunicationApi communicationApi = new ClientCommunicationSoketApiImpl(
			serverIP, serverPort, identification);

	public ConnectorLauncher() throws IOException {
		// The sync API is created first so that syncFilesApi is assigned before the communication
		// thread can deliver a sync order to the listener that uses it.
		startFileSincronization();
		startCommunicationAPi();
	}

	private void startCommunicationAPi() {
		initializeCommunicationApiListeners();
		Thread clientThread = new Thread(communicationApi);
		clientThread.start();
	}

	private void initializeCommunicationApiListeners() {
		communicationApi.addChangeServerStatusListener(new IChangeServerStatusListener() {

			@Override
			public void onServerLost() {
				application.setMode(Mode.SEARCHING_SERVER);
			}

			@Override
			public void onServerConected(String ip, String message) {
				application.setMode(Mode.CONNECTED);
				System.out.println("Connection with server succed, server IP : "
						+ ip);
				application.setServerIp(ip);
				application.setVelteniaSessionUuid(message);
			}

			@Override
			public void onServerError() {
				application.setMode(Mode.ERROR);
			}

			@Override
			public void onLoginOperationFailed() {
				application.setMode(Mode.SEARCHING_SERVER);
				// A refused login discards the stored login and hash, so they are not reused on
				// the next attempt.
				configuration.clearUserCredentials();
			}
		});

		communicationApi.addOrderListener(new IOrderListener() {

			@Override
			public void onOrderRecived(String message) {
				// The order payload is taken as a path relative to the documents folder.
				DesktopUtils.edit(new File(configuration.getVelteniaDocumentsFolder()
						+ File.separator + message));
			}

			@Override
			public void onSyncOrderRecived(String message) {

				syncFilesApi.startSincronizationInDocumentsFolder();

			}

		});

	}

	private void startFileSincronization() {
		syncFilesApi = new VelteniaSyncApiImpl(serverIP,
				configuration.getVelteniaDocumentsFolder(), application,
				identification);
		syncFilesApi.startLocalServer();
	}

	public void run() {
		application.setExitActionListener(new IExitActionListener() {
			public void onExitDemand() {
				syncFilesApi.stopLocalServer();
				communicationApi.stop();
				// Exits only after both APIs have been asked to stop.
				System.exit(0);

			}
		});
		application.run();
	}

	public static void main(String[] args) throws IOException {
		if (args.length == 1 && "production".equals(args[0])) {
			activateProductionMode();
		}
		ConnectorLauncher connectorLauncher = new ConnectorLauncher();
		connectorLauncher.run();
	}
}
