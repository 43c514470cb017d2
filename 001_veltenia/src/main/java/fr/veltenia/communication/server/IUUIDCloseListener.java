package fr.veltenia.communication.server;

 /**
 * Listen for user close event
 */
public interface IUUIDCloseListener {

    void onClose(String uuid, ServerSocketCommunicationTask task);

}
