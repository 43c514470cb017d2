package fr.veltenia.communication.server;

 /**
 * Listener for new user connection (creation of new UUID)
 */
public interface IUUIDCreationListener {

    void onCreation(String uuid, ServerSocketCommunicationTask task);

}
