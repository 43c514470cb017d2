package fr.veltenia.connector.ui;

import dorkbox.systemTray.Menu;
import dorkbox.systemTray.MenuItem;
import dorkbox.systemTray.SystemTray;

import fr.veltenia.connector.desktop.DesktopUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;
import java.net.URL;

import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

/**
 * The Class VelteniaTrayIcon.
 */
public class VelteniaTrayIcon {

	/** The exit action listener. */
	private IExitActionListener exitActionListener;

	/** The server ip. */
	private String serverIp;

	/** The veltenia session uuid. */
	private String velteniaSessionUuid;

	/** The mode. */
	private volatile Mode mode;

	/** The exit item. */
	private MenuItem exitItem;

	/** The about item. */
	private MenuItem aboutItem;

	/** The veltenia item. */
	private MenuItem velteniaItem;

	/** The tray icon. */
	private SystemTray trayIcon;

	/** The initialized. */
	private volatile boolean initialized = false;

	/** The grey image. */
	private URL greyImage = getClass().getResource("/images/Icon-Grey.png");

	/** The sync image. */
	private URL syncImage = getClass().getResource("/images/Icon-Sync.png");

	/** The ok image. */
	private URL okImage = getClass().getResource("/images/Icon.png");

	/**
	 * Run.
	 */
	public void run() {
		// Builds the tray on the Swing event thread; until that runs, setMode only records the
		// mode.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createAndShowGUI();
			}
		});
	}

	/**
	 * Create and show gui.
	 */
	private void createAndShowGUI() {

		trayIcon = SystemTray.get();
		trayIcon.setImage(greyImage);

		velteniaItem = new MenuItem("Lancer application Veltenia©", new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				DesktopUtils.browse(URI.create(getApplicationUrl()));
			}
		});
		velteniaItem.setEnabled(false);
		aboutItem = new MenuItem("About", new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				JOptionPane.showMessageDialog(null, "Veltenia 1.0 launcher");
			}
		});

		exitItem = new MenuItem("Exit", new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				if (exitActionListener != null) {
					// Exit does nothing until a listener is set; the tray is shut down before the
					// listener is told.
					trayIcon.shutdown();
					exitActionListener.onExitDemand();
				}
			}
		});

		Menu popup = trayIcon.getMenu();
		trayIcon.setTooltip("Legicoud© application launcher");
		popup.add(aboutItem);
		popup.add(new JSeparator());
		popup.add(velteniaItem);
		popup.add(new JSeparator());
		popup.add(exitItem);
		// Set before printActualMode so later setMode calls redraw the tray; a mode set before
		// this point is shown here.
		initialized = true;
		printActualMode();
	}

	/**
	 * Prints the actual mode.
	 */
	private void printActualMode() {
		// Every mode other than CONNECTED and STARTED, null included, shows the grey icon and
		// disables the application item. STARTED leaves that item's enabled state unchanged.
		if (mode == Mode.CONNECTED) {
			trayIcon.setImage(okImage);
			velteniaItem.setEnabled(true);
			trayIcon.setStatus("Connecté");
		} else if (mode == Mode.STARTED) {
			trayIcon.setImage(syncImage);
			trayIcon.setStatus("Syncronisation en crours");
		} else {
			trayIcon.setImage(greyImage);
			trayIcon.setStatus("Sans connexion");
			velteniaItem.setEnabled(false);
		}
	}

	/**
	 * Sets the mode.
	 * 
	 * @param mode
	 *            the new mode
	 */
	public void setMode(Mode mode) {
		// Called from sync threads as well as the UI; before initialization only the field is
		// updated, after it the tray is redrawn on the Swing event thread.
		this.mode = mode;
		if (initialized) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					printActualMode();
				}
			});
		}
	}

	/**
	 * Gets the application url.
	 * 
	 * @return the application url
	 */
	private String getApplicationUrl() {
		// the session key goes to a remote server over HTTPS only
		StringBuilder sb = new StringBuilder("localhost".equals(getServerIp()) ? "http://" : "https://");
		sb.append(getServerIp());
		if ("localhost".equals(getServerIp())) {
			sb.append(":9999");
			sb.append("/veltenia.html");
		} else {
			sb.append("/veltenia-ui/");
		}
		sb.append("?velteniaKey=" + getVelteniaSessionUuid());
		return sb.toString();
	}

	/**
	 * Sets the exit action listener.
	 * 
	 * @param listener
	 *            the new exit action listener
	 */
	public void setExitActionListener(IExitActionListener listener) {
		this.exitActionListener = listener;
	}

	/**
	 * Gets the server ip.
	 * 
	 * @return the server ip
	 */
	public String getServerIp() {
		return serverIp;
	}

	/**
	 * Sets the server ip.
	 * 
	 * @param serverIp
	 *            the new server ip
	 */
	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	/**
	 * Gets the veltenia session uuid.
	 * 
	 * @return the veltenia session uuid
	 */
	public String getVelteniaSessionUuid() {
		return velteniaSessionUuid;
	}

	/**
	 * Sets the veltenia session uuid.
	 * 
	 * @param velteniaSessionUuid
	 *            the new veltenia session uuid
	 */
	public void setVelteniaSessionUuid(String velteniaSessionUuid) {
		this.velteniaSessionUuid = velteniaSessionUuid;
	}

	/**
	 * Show fatal error.
	 * 
	 * @param message
	 *            the message
	 */
	public void showFatalError(String message) {
		JOptionPane.showMessageDialog(null, message, "Error fatal", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Ask for loggin and password.
	 * 
	 * @return the string[]
	 */
	public String[] askForLogginAndPassword() {
		// Either entry is null when its dialog is cancelled.
		String login = JOptionPane.showInputDialog(null, "Login");
		String password = JOptionPane.showInputDialog(null, "Password");
		return new String[] { login, password };
	}
}
