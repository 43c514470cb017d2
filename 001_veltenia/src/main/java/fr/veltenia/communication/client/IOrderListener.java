package fr.veltenia.communication.client;

/**
 * Listen for the orders sent by the communication server
 */
public interface IOrderListener {

	void onOrderRecived(String message);

	void onSyncOrderRecived(String message);

}
