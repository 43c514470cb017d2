/*
 * Accepts sync clients on a port and runs each connection as a ServerSyncTask on a fixed pool of
 * 25 threads, handing it the root folder and validator. startServer launches a background accept
 * loop guarded by the running flag; stopServer clears the flag and closes the listening socket,
 * which ends the loop. The crypted system property chooses between a TLS socket from the default
 * SSL factory and a plain one.
 */
package fr.veltenia.sync.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLServerSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Le serveur de sync
 *
 */
public class SyncServer {

    private static final Logger LOGGER = LoggerFactory.getLogger(SyncServer.class);

    /**
     * Read once when the class loads; only the exact string true enables TLS.
     */
    public static boolean crypted = "true".equals(System.getProperty("fr.veltenia.crypted", "false"));
    private int portNumber;
    private String baseRoot;
    private volatile boolean running;
    private volatile ServerSocket serverSocket;
    private ICommunicationSecurityValidator validator;

    public SyncServer(int port, String baseDir, ICommunicationSecurityValidator validator) {
        portNumber = port;
        baseRoot = baseDir;
        this.validator = validator;
    }

    /**
     * Demarrer le server.
     */
    public void startServer() {
        if (running) {
            LOGGER.debug("Server already running");
        } else {
            running = true;
            // With 25 threads at most 25 sessions run at once; further connections wait in the
            // pool's queue.
            ExecutorService clientProcessingPool = Executors.newFixedThreadPool(25);

            Runnable serverTask = new Runnable() {
                @Override
                public void run() {
                    ServerSocket serverSocket = null;
                    try {
                        serverSocket = createSocket();
                        SyncServer.this.serverSocket = serverSocket;
                        LOGGER.info("Sync server started and whaiting clients to connect...");
                        // accept blocks, so the loop normally ends through the exception raised
                        // when stopServer closes the socket.
                        while (running) {
                            Socket clientSocket = serverSocket.accept();
                            clientProcessingPool.submit(new ServerSyncTask(clientSocket, baseRoot, validator));
                        }
                    } catch (IOException e) {
                        // After stopServer the flag is already false, so the closing exception is
                        // ignored; otherwise the error is printed and the flag reset, allowing a
                        // later start.
                        if (running) {
                            running = false;
                            System.err.println("Unable to process client request");
                            e.printStackTrace();
                        }
                    } finally {
                        // shutdown lets submitted sessions finish but takes no new ones.
                        clientProcessingPool.shutdown();
                        if (serverSocket != null && !serverSocket.isClosed()) {
                            try {
                                serverSocket.close();
                            } catch (IOException e) {
                                LOGGER.debug("Error closing socket");
                            }
                        }
                    }
                }
            };
            Thread serverThread = new Thread(serverTask);
            serverThread.start();
        }

    }

    public void stopServer() {
        // Clearing the flag before closing makes the accept loop treat the resulting exception as
        // a normal stop.
        running = false;
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                LOGGER.debug("Error closing socket");
            }
        }
    }

    private ServerSocket createSocket() throws IOException {
        if (crypted) {
            return SSLServerSocketFactory.getDefault().createServerSocket(portNumber);
        } else {
            return new ServerSocket(portNumber);
        }
    }

}
