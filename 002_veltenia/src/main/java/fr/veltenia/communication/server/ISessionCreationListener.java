/*
 * Callback a connection task uses to report that its session was created.
 */
package fr.veltenia.communication.server;

public interface ISessionCreationListener {
  void onCreation(String uuid, ServerSocketCommunicationTask task);
}
