/*
 * Starts a local HTTPS server whose certificate the default trust store lacks, then checks that
 * SslUtil.ensureStartSSLCert, aimed at it, writes legicloudks in the Veltenia config folder,
 * points javax.net.ssl.trustStore at that file and stores in it the certificate from the /CA.pem
 * resource.
 */
package fr.veltenia.connector.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

class SslUtilTest {

	@Test
	void anUntrustedServerPutsTheCaIntoTheVelteniaTrustStore() throws Exception {
		// make-keys.sh must exit 0; the PKCS12 file it writes under target/test-keys gives the
		// server its key.
		assertEquals(0, new ProcessBuilder("sh", "../stubs/make-keys.sh", "target/test-keys").inheritIO().start().waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("target/test-keys/standin.p12")) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Only key managers are needed, since the server asks for no client certificate.
		context.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.start();
		File keyStoreFile = new File(UpdateControler.VELTENIA_CONFIG_FILE_FOLDER_PATH, "legicloudks");
		keyStoreFile.getParentFile().mkdirs();
		// Removing an earlier key store and the property makes the call start from nothing, so an
		// old file can't satisfy the assertions.
		keyStoreFile.delete();
		System.clearProperty("javax.net.ssl.trustStore");
		try {
			SslUtil.ensureStartSSLCert("localhost", server.getAddress().getPort());

			assertEquals(keyStoreFile.getAbsolutePath(), System.getProperty("javax.net.ssl.trustStore"));
			KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
			try (InputStream in = new FileInputStream(keyStoreFile)) {
				trusted.load(in, SslUtil.CACERTS_PASSWORD.toCharArray());
			}
			try (InputStream in = SslUtil.class.getResourceAsStream("/CA.pem")) {
				assertNotNull(trusted.getCertificateAlias(CertificateFactory.getInstance("X.509").generateCertificate(in)));
			}
		} finally {
			server.stop(0);
			// Clearing the property again keeps later tests in this JVM off this key store.
			System.clearProperty("javax.net.ssl.trustStore");
		}
	}
}
