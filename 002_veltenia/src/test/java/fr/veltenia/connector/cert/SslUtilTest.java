/*
 * Checks that ensureStartSSLCert() builds a trust store in the .veltenia folder, points
 * javax.net.ssl.trustStore at it and stores both certificates shipped as classpath resources.
 */
package fr.veltenia.connector.cert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import fr.veltenia.connector.config.ClientConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import org.junit.jupiter.api.Test;

class SslUtilTest {

	@Test
	void bothCertificatesAreAddedToTheVelteniaTrustStore() throws Exception {
		File keyStoreFile = new File(ClientConfiguration.VELTENIA_CONFIG_FILE_FOLDER_PATH, "legicloudks");
		keyStoreFile.getParentFile().mkdirs();
		// Deleting the store and clearing the property make the call start from nothing.
		keyStoreFile.delete();
		System.clearProperty("javax.net.ssl.trustStore");

		SslUtil.ensureStartSSLCert();

		assertEquals(keyStoreFile.getAbsolutePath(), System.getProperty("javax.net.ssl.trustStore"));
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(keyStoreFile)) {
			keyStore.load(in, "changeit".toCharArray());
		}
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		for (String resource : new String[] { "/ca.crt", "/sca.server1.crt" }) {
			try (InputStream in = SslUtil.class.getResourceAsStream(resource)) {
				// A non-null alias shows that the certificate read from the resource is in the
				// store.
				assertNotNull(keyStore.getCertificateAlias(factory.generateCertificate(in)), resource);
			}
		}
	}
}
