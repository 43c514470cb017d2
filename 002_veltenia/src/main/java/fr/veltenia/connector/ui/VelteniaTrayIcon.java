/*
 * Shows a system tray icon whose image, status text and launch menu item follow a connection mode,
 * and offers About, launch and Exit entries. run schedules the tray construction on the Swing
 * event thread. setMode may be called before or after that, because the mode is kept in a volatile
 * field and applied once the tray exists. The launch item builds its address from the server IP
 * and session UUID set beforehand, and Exit hands shutdown to the registered listener.
 */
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

public class VelteniaTrayIcon {

	private IExitActionListener exitActionListener;
	private String serverIp;
	private String velteniaSessionUuid;
	/**
	 * Written from any thread but read on the event thread by printActualMode, hence volatile.
	 */
	private volatile Mode mode;
	
	private MenuItem exitItem;
	private MenuItem aboutItem;
	private MenuItem velteniaItem;
	private SystemTray trayIcon;
	/**
	 * Set only after every tray field is assigned, so setMode never redraws a half-built tray.
	 */
	private volatile boolean initialized = false;

	/**
	 * Resolved from the classpath when the object is built; a missing resource gives null.
	 */
	private URL greyImage = getClass().getResource("/images/Icon-Grey.png");
	private URL syncImage = getClass().getResource("/images/Icon-Sync.png");
	private URL okImage = getClass().getResource("/images/Icon.png");

	public void run() {

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createAndShowGUI();
			}
		});
	}

	private void createAndShowGUI() {
		
		trayIcon = SystemTray.get();
		trayIcon.setImage(greyImage);

		velteniaItem = new MenuItem("Lancer application Veltenia©", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DesktopUtils.browse(URI.create(getApplicationUrl()));
			}
		});
		// Enabled only by the CONNECTED mode, so the launch URL can be opened only while
		// connected.
		velteniaItem.setEnabled(false);

		aboutItem = new MenuItem("About", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JOptionPane.showMessageDialog(null,"Veltenia 1.0 launcher");
			}
		});

		exitItem = new MenuItem("Exit", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Exit does nothing until a listener is set; once one is, the tray is shut down
				// before the listener runs.
				if (exitActionListener != null) {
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
		initialized = true;
		// Applies any mode that setMode stored before initialization finished.
		printActualMode();
		
	}
	

	private void printActualMode() {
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

	public void setMode(Mode mode) {
		this.mode = mode;
		// Before createAndShowGUI finishes, trayIcon and velteniaItem are still null, so only the
		// mode is stored here; after it the tray is redrawn on the Swing event thread.
		if (initialized) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					printActualMode();
				}
			});
		}
	}

	// A local server is reached on its own port, a remote one through the web application path
	private String getApplicationUrl() {
		StringBuilder sb = new StringBuilder();
		// the session key goes to a remote server over HTTPS only
		sb.append("localhost".equals(getServerIp()) ? "http://" : "https://");
		sb.append(this.getServerIp());
		
		if ("localhost".equals(getServerIp())) {
			sb.append(":9999");
			sb.append("/launch");
		} else {
			sb.append("/veltenia-ui/launch");
		}
		sb.append("?velteniaKey="+this.getVelteniaSessionUuid());
		return sb.toString();
	}

	public void setExitActionListener(IExitActionListener listener) {
		this.exitActionListener = listener;
	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public String getVelteniaSessionUuid() {
		return velteniaSessionUuid;
	}

	public void setVelteniaSessionUuid(String velteniaSessionUuid) {
		this.velteniaSessionUuid = velteniaSessionUuid;
	}

	/**
	 * Modal, so the calling thread waits until the user dismisses the dialog.
	 */
	public void showFatalError(String message) {
		JOptionPane.showMessageDialog(null, message, "Error fatal",
				JOptionPane.ERROR_MESSAGE);
	}

	public String[] askForLogginAndPassword() {
		// Each prompt is modal and returns null if cancelled, and the password prompt still
		// appears after a cancelled login.
		String login = JOptionPane.showInputDialog(null, "Login");
		String password = JOptionPane.showInputDialog(null, "Password");
		return new String[] { login, password };
	}
}
