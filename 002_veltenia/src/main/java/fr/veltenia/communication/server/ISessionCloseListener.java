/*
 * Callback a connection task uses to report that its session closed.
 */
package fr.veltenia.communication.server;

public interface ISessionCloseListener {
  void onClose(String uuid,ServerSocketCommunicationTask task);
}
