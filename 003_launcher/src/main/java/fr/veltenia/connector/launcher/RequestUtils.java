package fr.veltenia.connector.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Requests of the launcher to the update server
 */
public class RequestUtils {

	private static UpdateControler.DownloadTask avancementWorker;

	/**
	 * @return the trimmed body of a GET on the url, or null when the server can't be reached
	 */
	public static String sendrequest(String url) throws KeyManagementException,
			NoSuchAlgorithmException, KeyStoreException {
		try (InputStream in = connect(url).getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		} catch (IOException e) {
			System.out.println("Impossible to reach " + url + ": " + e);
			return null;
		}
	}

	/**
	 * Writes the body of a GET on the url to the file, reporting its percentage to the worker
	 */
	public static void downloadUrl(String url, File file) throws IOException,
			KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
		URLConnection connection = connect(url);
		long length = connection.getContentLengthLong();
		try (InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			long copied = 0;
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				copied += read;
				if (avancementWorker != null && length > 0) {
					avancementWorker.setDownloadPartialProgress((int) (100 * copied / length));
				}
			}
		}
	}

	public static void setAvancementWorker(UpdateControler.DownloadTask worker) {
		avancementWorker = worker;
	}

	private static URLConnection connect(String address) throws IOException,
			KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
		URL url = new URL(address);
		URLConnection connection = url.openConnection();
		if (connection instanceof HttpsURLConnection) {
			SslUtil.ensureStartSSLCert(url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
			((HttpsURLConnection) connection).setSSLSocketFactory(trustStoreContext().getSocketFactory());
		}
		return connection;
	}

	/**
	 * SslUtil may set the trust store after the JVM made its default SSL factory, so the context is
	 * built from the trust store in force now.
	 */
	private static SSLContext trustStoreContext() throws IOException, KeyManagementException,
			NoSuchAlgorithmException, KeyStoreException {
		String trustStore = System.getProperty("javax.net.ssl.trustStore");
		if (trustStore == null) {
			return SSLContext.getDefault();
		}
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(trustStore)) {
			keyStore.load(in, System.getProperty("javax.net.ssl.trustStorePassword",
					SslUtil.CACERTS_PASSWORD).toCharArray());
		} catch (CertificateException e) {
			throw new KeyStoreException(e);
		}
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, factory.getTrustManagers(), null);
		return context;
	}
}
