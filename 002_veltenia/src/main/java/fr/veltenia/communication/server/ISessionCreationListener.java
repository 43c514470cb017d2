package fr.veltenia.communication.server;

public interface ISessionCreationListener {
  void onCreation(String uuuid, ServerSocketCommunicationTask task);
}
