/*
 * Supplies the login and the SHA-1 password hash to the communication and sync APIs from the
 * shared configuration, and asks the user through the tray icon when none are stored. Reads take
 * the configuration's lock, so two APIs that need credentials at the same moment get one prompt
 * and one stored result.
 */
package fr.veltenia.connector;

import fr.veltenia.communication.client.ICommunicationIdentificationCredentials;
import fr.veltenia.connector.config.ClientConfiguration;
import fr.veltenia.connector.ui.VelteniaTrayIcon;
import fr.veltenia.sync.client.ISyncIdentificationCredentials;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Class for gathering identification information for the two application APIs
 */
public class IdentificationImpl implements
		ICommunicationIdentificationCredentials, ISyncIdentificationCredentials {

	private final ClientConfiguration configuration;
	private final VelteniaTrayIcon application;

	public IdentificationImpl(ClientConfiguration configuration,
			VelteniaTrayIcon application) {
		super();
		this.configuration = configuration;
		this.application = application;
	}

	public String getLogin() {
		String login;
		// Holding the lock across the check, the prompt and the read makes a second thread wait
		// for the first prompt's answer instead of opening its own dialog.
		synchronized (configuration) {
			validateCredentials();
			login = configuration.getLogin();
		}
		return login;
	}

	public void validateCredentials() {
		if (!configuration.hasCredentials()) {
			// credentials[0] is the login and credentials[1] the plain password; only the hash of
			// the password is kept.
			String[] credentials = application.askForLogginAndPassword();
			// a cancelled dialog stores nothing, so that the next use asks again
			if (credentials[0] != null && credentials[1] != null) {
				String passwordSha1 = encodeSha1(credentials[1]);
				configuration.setLogin(credentials[0]);
				configuration.setPassword(passwordSha1);
				configuration.persistConfiguration();
			}
		}
	}

	private String encodeSha1(String string) {
		// Hex form of SHA-1, 40 lowercase characters, which is the value getPasswordSha1 later
		// returns.
		return DigestUtils.shaHex(string);
	}

	public String getPasswordSha1() {
		String password;
		synchronized (configuration) {
			validateCredentials();
			password = configuration.getPassword();
		}
		return password;
	}

	public void clearIdentificationPassword() {
		synchronized (configuration) {
			configuration.clearUserCredentials();
		}
	}

}
