/*
 * Holds the connector's settings in a Properties object loaded, when present, from
 * connector.properties in the .veltenia folder of the user's home. Setters only change memory;
 * persistConfiguration() writes the whole set back, which clearUserCredentials() does at once.
 * Static helpers name the platform, copy classpath resources to files and run commands.
 */
package fr.veltenia.connector.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings of the connector, kept in a properties file of the Veltenia folder of the user
 */
public class ClientConfiguration {

	private static final Logger LOGGER = LoggerFactory.getLogger(ClientConfiguration.class);
	private static final String USER_HOME_PATH = System.getProperty("user.home");
	public static final String VELTENIA_CONFIG_FILE_FOLDER_PATH = USER_HOME_PATH + File.separator + ".veltenia";
	private static final String CONFIG_FILE_PATH = VELTENIA_CONFIG_FILE_FOLDER_PATH + File.separator + "connector.properties";
	private static final String DOCUMENTS_FOLDER_PATH = USER_HOME_PATH + File.separator + "veltenia";
	private static final String LOGIN = "login";
	private static final String PASSWORD = "password";

	/**
	 * Stays empty when the file is missing, so getLogin() and getPassword() then return null.
	 */
	private final Properties properties = new Properties();

	public ClientConfiguration() {
		File file = new File(CONFIG_FILE_PATH);
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				// A read error is logged rather than thrown, and the instance carries on with what
				// it holds.
				LOGGER.warn("Impossible to read " + CONFIG_FILE_PATH, e);
			}
		}
	}

	public void persistConfiguration() {
		// Creates the folder first, since FileOutputStream cannot create missing parent
		// directories.
		new File(VELTENIA_CONFIG_FILE_FOLDER_PATH).mkdirs();
		try (OutputStream out = new FileOutputStream(CONFIG_FILE_PATH)) {
			// Replaces the whole file with the current properties.
			properties.store(out, "Veltenia connector");
		} catch (IOException e) {
			LOGGER.error("Impossible to write " + CONFIG_FILE_PATH, e);
		}
	}

	public String getLogin() {
		return properties.getProperty(LOGIN);
	}

	public void setLogin(String login) {
		properties.setProperty(LOGIN, login);
	}

	/**
	 * @return the SHA-1 hex of the password
	 */
	public String getPassword() {
		return properties.getProperty(PASSWORD);
	}

	public void setPassword(String passwordSha1) {
		properties.setProperty(PASSWORD, passwordSha1);
	}

	public boolean hasCredentials() {
		// True only when both keys are present; an empty value still counts.
		return getLogin() != null && getPassword() != null;
	}

	/**
	 * Forgets the login and password, so that the next start asks for them again
	 */
	public void clearUserCredentials() {
		properties.remove(LOGIN);
		properties.remove(PASSWORD);
		persistConfiguration();
	}

	/**
	 * @return the synchronised folder, created when missing
	 */
	public File getVelteniaDocumentsFolder() {
		File folder = new File(DOCUMENTS_FOLDER_PATH);
		// Called each time, so a folder deleted meanwhile is created again.
		folder.mkdirs();
		return folder;
	}

	/**
	 * @return "linux64", "linux32" or "arm" on Linux, another value elsewhere
	 */
	public static String getOs() {
		String name = System.getProperty("os.name");
		String arch = System.getProperty("os.arch");
		// Only the name is lower-cased; arch is compared as given. Examples: Linux with i686
		// matches i[3-6]86 and gives linux32, Linux with aarch64 gives arm, and Windows 10 with
		// amd64 falls through to Windows 10-amd64.
		if (name.toLowerCase().startsWith("linux")) {
			if (arch.startsWith("arm") || arch.equals("aarch64")) {
				return "arm";
			} else if (arch.equals("amd64") || arch.equals("x86_64")) {
				return "linux64";
			} else if (arch.equals("x86") || arch.matches("i[3-6]86")) {
				return "linux32";
			}
		}
		return name + "-" + arch;
	}

	public static void copyFromClassloaderToFile(String destinationFile, String resource) {
		// Class.getResourceAsStream reads a name without a leading slash relative to this class's
		// package.
		try (InputStream in = ClientConfiguration.class.getResourceAsStream(resource)) {
			if (in == null) {
				throw new IOException("Resource not found " + resource);
			}
			// An existing destination is overwritten.
			Files.copy(in, Paths.get(destinationFile), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			// Errors, including a missing resource, reach the caller unchecked.
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Runs the command, its words separated by spaces, and waits for its end
	 */
	public static void executeCommand(String command) {
		try {
			// Split on single spaces, so "chmod +x /tmp/f" gives three words but an argument
			// holding a space cannot be passed; the child shares this process's console and the
			// call blocks until it ends.
			new ProcessBuilder(command.split(" ")).inheritIO().start().waitFor();
		} catch (IOException | InterruptedException e) {
			// Failures are only logged; the caller is not told.
			LOGGER.error("Impossible to execute " + command, e);
		}
	}
}
