package fr.veltenia.communication.client;

/**
 * Client side of the communication channel; run it on its own thread
 */
public interface IClientCommunicationApi extends Runnable {

	void addChangeServerStatusListener(IChangeServerStatusListener listener);

	void addOrderListener(IOrderListener listener);

	void stop();

}
