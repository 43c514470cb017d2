package fr.veltenia.communication.client;

/**
 * Listen for the changes of the connection with the communication server
 */
public interface IChangeServerStatusListener {

	void onServerLost();

	void onServerConected(String ip, String message);

	void onServerError();

	void onLoginOperationFailed();

}
