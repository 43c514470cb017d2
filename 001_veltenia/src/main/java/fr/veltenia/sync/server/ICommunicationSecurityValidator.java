package fr.veltenia.sync.server;

/**
 * Interface d'authentification. Utilisez la. Fournissez votre propre implementation de cette interface a un SyncServer
 * pour l'utiliser pour votre propre systeme.
 *
 */
public interface ICommunicationSecurityValidator {

	/**
	 * Verifier le couple login et password
	 */
	public String getUserUUidIfLoginOk(String user, String password);

}
