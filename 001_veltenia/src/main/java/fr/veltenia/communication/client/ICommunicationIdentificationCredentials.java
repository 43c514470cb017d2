package fr.veltenia.communication.client;

/**
 * Credentials sent to the communication server when the connection opens
 */
public interface ICommunicationIdentificationCredentials {

	String getLogin();

	String getPasswordSha1();

}
