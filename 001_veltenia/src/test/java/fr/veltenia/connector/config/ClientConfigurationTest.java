/*
 * Works against the real configuration file in the user's home. It checks that credentials are
 * asked from the tray once, stored with the password as SHA-1 and then cleared, and that a
 * cancelled dialog stores nothing. It also checks how getOs() names Linux machines.
 */
package fr.veltenia.connector.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import fr.veltenia.connector.IdentificationImpl;
import fr.veltenia.connector.ui.VelteniaTrayIcon;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

class ClientConfigurationTest {

	@Test
	void credentialsAreAskedOnceKeptAsSha1AndCleared() {
		// Starts from no stored credentials so the tray is asked.
		new ClientConfiguration().clearUserCredentials();
		AtomicInteger asked = new AtomicInteger();
		// Counts the dialogs and answers as the user would.
		VelteniaTrayIcon tray = new VelteniaTrayIcon() {
			@Override
			public String[] askForLogginAndPassword() {
				asked.incrementAndGet();
				return new String[] { "alice", "secret" };
			}
		};
		IdentificationImpl identification = new IdentificationImpl(new ClientConfiguration(), tray);
		assertEquals("alice", identification.getLogin());

		// A fresh instance reads the file, proving the credentials were persisted.
		ClientConfiguration reread = new ClientConfiguration();
		assertEquals("alice", reread.getLogin());
		assertEquals(DigestUtils.sha1Hex("secret"), reread.getPassword());
		assertEquals(DigestUtils.sha1Hex("secret"), new IdentificationImpl(reread, tray).getPasswordSha1());
		// The second identification read the stored values without a new dialog.
		assertEquals(1, asked.get());

		identification.clearIdentificationPassword();
		assertFalse(new ClientConfiguration().hasCredentials());
	}

	@Test
	void cancelledDialogStoresNothing() {
		new ClientConfiguration().clearUserCredentials();
		VelteniaTrayIcon tray = new VelteniaTrayIcon() {
			@Override
			public String[] askForLogginAndPassword() {
				// A null password stands for a cancelled dialog.
				return new String[] { "alice", null };
			}
		};
		assertNull(new IdentificationImpl(new ClientConfiguration(), tray).getPasswordSha1());
		assertFalse(new ClientConfiguration().hasCredentials());
	}

	@Test
	void osIsNamedForEachLinuxArchitecture() {
		// os.name and os.arch are JVM-wide, so they are saved here and restored in finally for the
		// other tests.
		String name = System.getProperty("os.name");
		String arch = System.getProperty("os.arch");
		try {
			assertEquals("linux64", os("Linux", "amd64"));
			assertEquals("linux32", os("Linux", "i386"));
			assertEquals("arm", os("Linux", "arm"));
			assertEquals("arm", os("Linux", "aarch64"));
			assertFalse(List.of("linux64", "linux32", "arm").contains(os("Windows 10", "amd64")));
		} finally {
			System.setProperty("os.name", name);
			System.setProperty("os.arch", arch);
		}
	}

	private static String os(String name, String arch) {
		System.setProperty("os.name", name);
		System.setProperty("os.arch", arch);
		return ClientConfiguration.getOs();
	}
}
