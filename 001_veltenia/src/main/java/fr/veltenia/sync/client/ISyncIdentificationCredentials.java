/*
 * Supplies the login and password hash a client sends.
 */
package fr.veltenia.sync.client;

public interface ISyncIdentificationCredentials {

	public String getPasswordSha1();
	public String getLogin();
	
}
