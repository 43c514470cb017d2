package fr.veltenia.connector.cert;

import fr.veltenia.connector.api.VelteniaSyncApiImpl;
import fr.veltenia.connector.config.ClientConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util used to authorize HTTPS client to use non-official SSL CA Cert.
 * <p/>
 * Creates a specific file in which create the certs and set ssl.trustStore param.
 * This method is used to ensure application is OOTB
 */
public class SslUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(VelteniaSyncApiImpl.class);


    private static final String CACERTS_PATH = "/lib/security/cacerts";
    private static final String CACERTS_PASSWORD = "changeit";
    private static final String VELTENIA_KEYSTORE_FILE_PATH = ClientConfiguration.VELTENIA_CONFIG_FILE_FOLDER_PATH + File.separator + "legicloudks";

    /**
     * Ensure both CA cert of StartCom CA and the 2nd level cert are loaded.
     */
    public static void ensureStartSSLCert() {
        try {
            LOGGER.debug("Start ensureStartSSLCert");
            // Don't reload certs if already done in run of client, or if properties already set
            if (System.getProperty("javax.net.ssl.trustStore") == null) {
                ensureSslCertIsInKeystore("startcom_certification_authority.pem", SslUtil.class.getResourceAsStream("/ca.crt"));
                ensureSslCertIsInKeystore("startcom_certification_authority_server_1.pem", SslUtil.class.getResourceAsStream("/sca.server1.crt"));
            }
        } catch (Exception e) {
            LOGGER.warn("Impossible to add StartSsl CA cert", e);
        }
        LOGGER.debug("End ensureStartSSLCert final property is " + System.getProperty("javax.net.ssl.trustStore"));
    }

    /**
     * Ensure a SSL cert available as input stream is in the CACERTS system key store to authorize the use of the
     * given certificate.
     *
     * @param alias           The alias to use to identify the certificate in the key store.
     * @param certInputStream The cert that needs to be authorized.
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     */
    public static void ensureSslCertIsInKeystore(String alias, InputStream certInputStream) throws KeyStoreException,
            NoSuchAlgorithmException, CertificateException, IOException {
        // The trust store in force is read: the running JVM installation's, or the file an earlier
        // insertion wrote, so that it keeps that insertion. A missing file fails before any stream is opened.
        final File cacertsFile = new File(System.getProperty("javax.net.ssl.trustStore",
                System.getProperty("java.home") + CACERTS_PATH));
        if (!cacertsFile.exists()) {
            throw new FileNotFoundException(cacertsFile.getAbsolutePath());
        }
        FileInputStream cacertsIs = new FileInputStream(cacertsFile);
        KeyStore cacerts = KeyStore.getInstance(KeyStore.getDefaultType());
        cacerts.load(cacertsIs, CACERTS_PASSWORD.toCharArray());
        cacertsIs.close();


        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        java.security.cert.Certificate cert = cf.generateCertificate(certInputStream);
        // The caller's stream is closed here once the certificate is parsed.
        certInputStream.close();


        // Matches by certificate content, not by alias name, so a copy already stored under any
        // alias counts as present and nothing is written.
        final String certificateAlias = cacerts.getCertificateAlias(cert);
        if (certificateAlias == null) {
            cacerts.setCertificateEntry(alias, cert);

            // Save key Store to specific file, to not change cacert for user and ensure we can use it OOTB.
            File velteniaCertStore =
                    new File(VELTENIA_KEYSTORE_FILE_PATH);
            LOGGER.debug(alias + " not found, inserting it in " + velteniaCertStore.getPath());

            // Each insertion rewrites the whole file from the store loaded above.
            FileOutputStream cacertsOs = new FileOutputStream(velteniaCertStore);
            cacerts.store(cacertsOs, CACERTS_PASSWORD.toCharArray());
            cacertsOs.close();

            // This property is only set when a certificate had to be added; if every certificate
            // is already in cacerts, the JVM keeps its default trust store.
            System.setProperty("javax.net.ssl.trustStore", velteniaCertStore.getAbsolutePath());
        } else {
            LOGGER.debug("StartSsl found, with alias " + certificateAlias);
        }
    }
}
