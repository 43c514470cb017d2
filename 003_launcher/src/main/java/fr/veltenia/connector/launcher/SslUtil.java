/*
 * Tests whether an HTTPS connection to a host passes the JVM's default certificate checks. When
 * the failure is certificate related, it builds a trust store that adds a bundled CA certificate.
 * isCertificateValid returns true, false or null, and ensureStartSSLCert calls
 * ensureSslCertIsInKeystore only on false. That method copies the JRE cacerts, adds the
 * certificate, writes the store under the config folder and points javax.net.ssl.trustStore at it.
 */
package fr.veltenia.connector.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SslUtil {
	
	
	private static final String CACERTS_PATH = "/lib/security/cacerts";
	static final String CACERTS_PASSWORD = "changeit";
	private static final String VELTENIA_KEYSTORE_FILE_PATH = UpdateControler.VELTENIA_CONFIG_FILE_FOLDER_PATH +File.separator+"legicloudks";
	/**
	 * Set only after a successful connection test, so a failed or unknown result makes the next
	 * call test again.
	 */
	private static boolean certValidated = false;
	
	public static void ensureStartSSLCert(String host, int port){
		if(!certValidated){
			Boolean validationTest = isCertificateValid(host,port);
			if (validationTest!=null && validationTest==true){
				System.out.println("Application confirmed certificate is OK");
				certValidated=true;
			} else if (validationTest!=null && validationTest==false){
				try{
					System.out.println("Start ensureStartSSLCert");
		    		if(System.getProperty("javax.net.ssl.trustStore")==null){//if client already configured to use a custom cert dont use our own file
		    		
			    		ensureSslCertIsInKeystore("DST Root CA X3",SslUtil.class.getResourceAsStream("/CA.pem"));
		    		}
	    		}catch(Exception e){
	    			System.out.println("Impossible to add StartSsl CA cert");
	    			e.printStackTrace();
	    		}
	    		System.out.println("End ensureStartSSLCert final property is "+System.getProperty("javax.net.ssl.trustStore"));
			} else {
				// Reached when isCertificateValid returned null, meaning the error was not
				// recognised as a certificate problem, so no trust store is written.
				System.out.println("It was impossible to validate oif the certificate was ok");
			}
		}
	}
	
	public static void ensureSslCertIsInKeystore(String alias,InputStream certInputStream)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException,
            IOException {
        // The running JRE's own cacerts is the base, so the written store holds every default
        // entry plus the added one, and this code only reads the JRE file.
        File cacertsFile = new File(System.getProperty("java.home") + CACERTS_PATH);
        if (!cacertsFile.exists()) {
            throw new FileNotFoundException(cacertsFile.getAbsolutePath());
        }

        FileInputStream cacertsIs = new FileInputStream(cacertsFile);
        KeyStore cacerts = KeyStore.getInstance(KeyStore.getDefaultType());
        cacerts.load(cacertsIs, CACERTS_PASSWORD.toCharArray());
        cacertsIs.close();
        

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Certificate cert = cf.generateCertificate(certInputStream);
        certInputStream.close();

        // The extended keystore is written to disk and used as the JVM trust store
        String certificateAlias = cacerts.getCertificateAlias(cert);
        // getCertificateAlias returns null when no entry matches this certificate, so a
        // certificate already present under any alias causes no write.
        if (certificateAlias == null) {
            cacerts.setCertificateEntry(alias, cert);
            File velteniaCertStore = new File(VELTENIA_KEYSTORE_FILE_PATH);
            System.out.println(alias+" not found, inserting it in "+ velteniaCertStore.getPath());
            // FileOutputStream does not create parent directories, so the config folder must
            // already exist; UpdateControler creates it on first run.
            FileOutputStream cacertsOs = new FileOutputStream(velteniaCertStore);
            cacerts.store(cacertsOs, CACERTS_PASSWORD.toCharArray());
            cacertsOs.close();
            System.setProperty("javax.net.ssl.trustStore", velteniaCertStore.getAbsolutePath());
            
        } else {
            System.out.println("Certificate found, with alias "+certificateAlias);
        }

        
        
    }

	/**
	 * Opens a socket from the default factory and writes one byte, which forces the TLS handshake.
	 * It returns true on success, false when the exception message contains "valid certification",
	 * and null for any other error such as an unreachable host.
	 */
	public static Boolean isCertificateValid(String host, int port) {
		SSLSocketFactory sslsocketfactory;
		SSLSocket sslsocket;
		Boolean res=true;
		try {
			sslsocketfactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
			sslsocket  = (SSLSocket) sslsocketfactory.createSocket(host, port); 
			
			InputStream in  = sslsocket.getInputStream();
			OutputStream out = sslsocket.getOutputStream();
	
			// Write a test byte to get a reaction :)
			out.write(1);
	
			while (in.available() > 0) {
			   in.read();
			}
			
			System.out.println("Connextion test success");
			res = true;
			sslsocket.close();
		}  catch (Exception e) {

			if(e.getMessage() != null && e.getMessage().contains("valid certification")){
				System.out.println("Fail in connexion due to certificate ");
				res = false;
			}else
			{
				res = null;
			}
			System.out.println("Soccket testing connexion raised error");
			e.printStackTrace();
		}
		return res;
	}
	
	
}
