package fr.veltenia.interfaces;

import java.util.Set;

/**
 * The Interface IServerCommuncationApi.
 */
public interface IServerCommuncationApi {

   /**
    * Find all clients.
    * 
    * @return the set of clients
    */
   Set<String> findAllClients();

   /**
    * Send order.
    * 
    * @param clientId
    *           the client id
    * @param order
    *           the order
    */
   void sendOrder(String clientId, String order);

   /**
    * Launch sync operation.
    * 
    * @param clientId
    *           the client id
    * @param folderPath
    *           the folder path
    */
   void launchSyncOperation(String clientId, String folderPath);

   /**
    * Start server.
    */
   void startServer();

   /**
    * Stop server.
    */
   void stopServer();
}
