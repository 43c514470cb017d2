/*
 * Runs one client's sync session over a socket: it checks the login, then answers the client's
 * entries one at a time, deciding for each whether to pull the client's copy, push the server's
 * copy, report a deletion or skip it. After the client sends DONE, and only if the user folder
 * already existed, it walks the server folder so the client learns about server-side entries, then
 * sends DONE back. Every step is a strict request/answer sequence of serialized objects on the
 * shared oos and ois streams, so reads and writes must keep the order the client expects.
 */
package fr.veltenia.sync.server;

import fr.veltenia.sync.SyncUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerSyncTask implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServerSyncTask.class);
    /**
     * Reply codes sent to the client as Integers; visitAllDirsAndFiles also reads them back, where
     * the client's GET_CLIENT_VERSION means trash the server file and SEND_VERSION_TO_CLIENT asks
     * for it.
     */
    private static final Integer DELETE_CLIENT_VERSION = 3;
    private static final int VERSION_ALREADY_SYNC = 2;
    private static final int GET_CLIENT_VERSION = 1;
    private static final int SEND_VERSION_TO_CLIENT = 0;
    private static final String DONE = "DONE";
    /**
     * Allow-list applied to every object read from the client: only the listed types pass and the
     * trailing !* rejects every other class, so readObject fails instead of building it.
     */
    private static final ObjectInputFilter PROTOCOL_FILTER = ObjectInputFilter.Config.createFilter(
            "java.lang.String;java.lang.Boolean;java.lang.Integer;java.lang.Long;java.lang.Number;java.util.Vector;java.lang.Object;!*");
    private final Socket clientSocket;
    private String baseRoot;
    /**
     * Set only after login, as baseRoot plus the user id returned by the validator; every client
     * path is resolved under it.
     */
    private String baseDir;
    /**
     * Both streams are created in performSync, shared by every helper, and closed by run whatever
     * happens.
     */
    private ObjectOutputStream oos;
    private ObjectInputStream ois;
    private ICommunicationSecurityValidator validator;

    public ServerSyncTask(Socket clientSocket, String baseRoot, ICommunicationSecurityValidator validator) {
        this.clientSocket = clientSocket;
        this.baseRoot = baseRoot;
        this.validator = validator;
    }

    /**
     * A refused login arrives as SecurityException and is logged only at debug level; any other
     * failure, including a path outside the user folder, is logged as an error. The finally block
     * closes both streams and the socket in every case.
     */
    @Override
    public void run() {
        LOGGER.debug("Got a client !");
        try {
            performSync();
        } catch (SecurityException e) {
            LOGGER.debug("Identification client error");
        } catch (Exception e) {
            LOGGER.error("Error in communication with client", e);
        } finally {
            SyncUtils.closeSylently(oos);
            SyncUtils.closeSylently(ois);
            SyncUtils.closeSylently(clientSocket);
        }
    }

    public void performSync() throws Exception {
        Long startTime = System.currentTimeMillis();
        ois = new ObjectInputStream(clientSocket.getInputStream());
        // The filter is installed before the first readObject, so even the login and password
        // strings pass through it.
        ois.setObjectInputFilter(PROTOCOL_FILTER);
        String login = (String) ois.readObject();
        String password = (String) ois.readObject();

        // A null id means the credentials were refused.
        String clientId = validator.getUserUUidIfLoginOk(login, password);
        Boolean isValid = clientId != null;

        oos = new ObjectOutputStream(clientSocket.getOutputStream());
        // The verdict is sent before throwing, so a refused client reads false instead of only
        // seeing the socket close.
        oos.writeObject(isValid);
        oos.flush();
        if (!isValid) {
            throw new SecurityException();
        }

        baseDir = baseRoot + File.separator + clientId;
        LOGGER.info(String.format("[Start] Sync ClientId: %s with IP: %s", clientId, clientSocket.getInetAddress().toString()));
        File fBaseDir = new File(baseDir);
        // Whether the user folder existed before this session is sent to the client and later
        // decides if the server-side walk runs at all; a newly created folder has nothing to
        // report.
        Boolean baseDirExists = fBaseDir.exists();
        if (!baseDirExists) {
            fBaseDir.mkdir();
        }
        oos.writeObject(baseDirExists);
        oos.flush();
        Boolean isClientDone = false;
        // Each message is a Vector of strings whose first element is only checked against DONE.
        // Three elements describe a directory (path at index 1, created flag at 2); otherwise it
        // is a file with path at 1, client timestamp in milliseconds at 2 and created flag at 3.
        while (!isClientDone) {
            @SuppressWarnings("unchecked")
            Vector<String> vec = (Vector<String>) ois.readObject();
            if (vec.elementAt(0).equals(DONE)) {
                isClientDone = true;
                break;
            }
            if (vec.size() == 3) {
                // isDirectory
                File newDir = insideBaseDir(vec.elementAt(1));
                Boolean isNewCreatedFile = Boolean.parseBoolean(vec.elementAt(2));
                // A missing directory is created when the client marks it new and reported deleted
                // otherwise; an existing directory gets the same GET_CLIENT_VERSION reply as a
                // created one.
                if (!newDir.exists() && isNewCreatedFile) {
                    newDir.mkdir();
                    oos.writeObject(GET_CLIENT_VERSION);
                } else if (!newDir.exists() && !isNewCreatedFile) {
                    // signaler client deletion effective sur serveur
                    oos.writeObject(DELETE_CLIENT_VERSION);
                } else {
                    // signaler que l'on a fait dir
                    oos.writeObject(GET_CLIENT_VERSION);
                }
                oos.flush();
            } else {
                File newFile = insideBaseDir(vec.elementAt(1));
                Integer updateFromClient = VERSION_ALREADY_SYNC;
                Long lastModified = Long.valueOf(vec.elementAt(2));
                Boolean isNewCreatedFile = Boolean.parseBoolean(vec.elementAt(3));
                // Example: server copy at 1000 and client at 2000 gives GET_CLIENT_VERSION; server
                // at 3000 and client at 2000 falls through to SEND_VERSION_TO_CLIENT; a missing
                // file is pulled if the client marks it new, else reported deleted.
                if (newFile.exists() && newFile.lastModified() <= lastModified) {
                    // get client ver si file serveur plus ancien
                    updateFromClient = GET_CLIENT_VERSION;
                } else if (!newFile.exists() && isNewCreatedFile) {
                    // get client ver si file cree
                    updateFromClient = GET_CLIENT_VERSION;
                } else if (!newFile.exists() && !isNewCreatedFile) {
                    // signaler client deletion effective sur serveur
                    updateFromClient = DELETE_CLIENT_VERSION;
                } else {
                    // send ver
                    updateFromClient = SEND_VERSION_TO_CLIENT;
                }
                // Equal timestamps override the choice above: server 2000 and client 2000 first
                // picked GET_CLIENT_VERSION but end as VERSION_ALREADY_SYNC.
                if (newFile.exists() && newFile.lastModified() == lastModified) {
                    // si date egales on ne sync pas
                    updateFromClient = VERSION_ALREADY_SYNC;
                }
                if (updateFromClient == GET_CLIENT_VERSION) {
                    // mettre a jour le serveur
                    oos.writeObject(updateFromClient);
                    oos.flush();
                    // reception du fichier du client
                    receiveFile(newFile);
                    // Stamping the client's time means the next session hits the equal-timestamp
                    // rule and skips this file; the true that follows tells the client the
                    // transfer succeeded.
                    newFile.setLastModified(lastModified);
                    oos.writeObject(true);
                } else if (updateFromClient == SEND_VERSION_TO_CLIENT) {
                    // mettre a jour le client
                    oos.writeObject(updateFromClient);
                    oos.flush();
                    // Waits for the client's go-ahead before the file data starts.
                    ois.readObject();
                    // envoi du fichier au client
                    sendFileUntilClientConfirmation(newFile);
                    // The server timestamp follows the client's confirmation so the client can
                    // stamp its copy with it.
                    oos.writeObject(newFile.lastModified());
                    oos.flush();
                    // continuer et lire fichier suivant
                } else if (updateFromClient == VERSION_ALREADY_SYNC) {
                    // version identique signal au client de passer au prochain
                    oos.writeObject(updateFromClient);
                    oos.flush();
                    // continuer et lire fichier suivant
                } else if (updateFromClient == DELETE_CLIENT_VERSION) {
                    // signaler client deletion effective sur serveur
                    oos.writeObject(updateFromClient);
                    oos.flush();
                    // Reads the client's acknowledgement of the deletion before taking the next
                    // entry.
                    ois.readObject();
                }
            }
        }

        File baseDirFile = new File(baseDir);
        if (baseDirExists) {
            visitAllDirsAndFiles(baseDirFile, baseDir);
        }
        oos.writeObject(DONE);
        oos.flush();
        oos.close();
        ois.close();
        LOGGER.info(String.format("[End] Sync ClientId: %s with IP: %s in %s ms", clientId, clientSocket.getInetAddress().toString(),
                (System.currentTimeMillis() - startTime) + ""));

    }

    private void visitAllDirsAndFiles(File dir, String baseDir) throws Exception {
        // Path relative to baseDir: everything after its first occurrence in the absolute path,
        // e.g. /data/u1/docs/a.txt with baseDir /data/u1 gives /docs/a.txt; the root itself gives
        // an empty string.
        oos.writeObject(dir.getAbsolutePath().substring(dir.getAbsolutePath().indexOf(baseDir) + baseDir.length()));
        oos.flush();
        ois.readObject();
        // After the path is acknowledged the type is sent, then the client answers whether it has
        // the entry. If not, the server answers true and reads a decision: a Boolean for
        // directories, where true trashes the whole tree, or an Integer for files. A deleted entry
        // is not descended into.
        Boolean isDirectory = dir.isDirectory();
        oos.writeObject(isDirectory);
        oos.flush();
        if (isDirectory) {
            if (!(Boolean) ois.readObject()) {
                oos.writeObject(true);
                oos.flush();
                Boolean delete = (Boolean) ois.readObject();
                if (delete) {
                    deleteAllDirsAndFiles(dir);
                    return;
                }
            }
        } else {
            if (!(Boolean) ois.readObject()) {
                oos.writeObject(true);
                oos.flush();
                Integer delete = (Integer) ois.readObject();
                if (delete == GET_CLIENT_VERSION) {
                    // le client dit d'effacer serveur
                    SyncUtils.moveFileToTrash(baseDir, dir, SyncUtils.SyncLocation.SERVER);
                    return;
                } else if (delete == SEND_VERSION_TO_CLIENT) {
                    sendFileUntilClientConfirmation(dir);
                    oos.writeObject(dir.lastModified());
                    oos.flush();
                    ois.readObject();
                }
            }
        }

        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            // traiter la corbeille en premier
            Arrays.sort(children, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    if (o2.getPath().contains(SyncUtils.TRASH_FOLDER_NAME) && o1.getPath().contains(SyncUtils.TRASH_FOLDER_NAME)) {
                        return 0;
                    } else if (o2.getPath().contains(SyncUtils.TRASH_FOLDER_NAME)) {
                        return -1;
                    } else if (o1.getPath().contains(SyncUtils.TRASH_FOLDER_NAME)) {
                        return 1;
                    }
                    return 0;
                }
            });
            for (int i = 0; i < children.length; i++) {
                LOGGER.debug("Server visiting folder " + children[i]);
                // The config folder is never reported, at any depth, and the name test ignores
                // case.
                if (!children[i].getName().equalsIgnoreCase(SyncUtils.CONFIG_FOLDER_NAME)) {
                    visitAllDirsAndFiles(new File(dir, children[i].getName()), baseDir);
                }
            }
        }

    }

    // open the file and dump it into the socket
    public void sendFileUntilClientConfirmation(File file) throws Exception, IOException, ClassNotFoundException {
        // envoi attendre confirmation envoi coté client
        Boolean notSended = true;
        // Each time the client answers false after a transfer, the MD5, length and bytes are all
        // sent again.
        while (notSended) {
            sendFile(file);
            // signal si ok ou non
            notSended = !((Boolean) ois.readObject());
        }
    }

    private void sendFile(File file) throws Exception {
        // Frame: MD5 string, length as a Long, then raw bytes written into the object stream,
        // matching what receiveFile reads; the buffer follows the socket's send buffer size.
        byte[] buff = new byte[clientSocket.getSendBufferSize()];
        int bytesRead = 0;
        // open the file
        InputStream in = new FileInputStream(file);
        try {
            oos.writeObject(SyncUtils.calculateFileMD5(file));
            oos.writeObject(file.length());
            while ((bytesRead = in.read(buff)) > 0) {
                oos.write(buff, 0, bytesRead);
            }
        } finally {
            in.close();
        }
        oos.flush();
    }

    private void receiveFile(File file) throws Exception {
        // The attempt count starts at zero.
        receiveFile(file, 0);
    }

    // read the file from the socket, retrying on md5 mismatch
    private void receiveFile(File file, int tentative) throws Exception {
        LOGGER.debug("");
        // Data goes to a .tmp file beside the target so the existing file is only replaced once
        // the MD5 matches; the finally block removes the temp file if it is still there.
        String tempFilePath = file.getPath() + ".tmp";
        try {

            File tempFile = new File(tempFilePath);
            // recevoir le fichier
            byte[] outBuffer = new byte[clientSocket.getReceiveBufferSize()];
            int bytesReceived = 0;
            long totalBytesRecived = 0;
            // recuperer le md5 correspondant
            String md5 = (String) ois.readObject();
            // le nombre de bytes IMPORTANT
            Long totalBytesExpected = (Long) ois.readObject();
            LOGGER.debug("START recive file " + file.getPath() + " size is " + totalBytesExpected);
            FileOutputStream wr = new FileOutputStream(tempFile);
            try {
                // Stops once the expected byte count is reached, so objects that follow the file
                // in the stream are left unread, or when the stream ends.
                while (!totalBytesExpected.equals(totalBytesRecived) && (bytesReceived = ois.read(outBuffer)) > 0) {
                    wr.write(outBuffer, 0, bytesReceived);
                    totalBytesRecived += bytesReceived;
                }
            } finally {
                wr.flush();
                wr.close();
            }
            if (SyncUtils.calculateFileMD5(tempFile).equals(md5)) {
                if (file.exists()) {
                    // The old copy goes to the trash before the rename puts the new one in its
                    // place.
                    SyncUtils.moveFileToTrash(baseDir, file, SyncUtils.SyncLocation.SERVER);
                }
                tempFile.renameTo(file);
                LOGGER.debug("END recive file");
            } else {
                LOGGER.warn("Error reciving file " + file.getPath() + "in tentative " + tentative);
                // Attempts are numbered from 0: attempts 0 to 3 each send false, asking the client
                // to resend, and read the resend recursively; a mismatch on attempt 4 throws.
                if (tentative > 3) {
                    LOGGER.error("Impossible to recive correctly file " + file.getPath() + " all tenatives failed");
                    // the file is neither stamped nor confirmed, so the sync fails and retries later
                    throw new IOException("Impossible to recive correctly file " + file.getPath());
                } else {
                    oos.writeObject(Boolean.valueOf(false));
                    oos.flush();
                    receiveFile(file, tentative + 1);
                }

            }
        } finally {
            File tempFile = new File(tempFilePath);
            if (tempFile.exists()) {
                tempFile.delete();
            }
        }
    }

    // a path sent by the client, kept inside the user's folder
    private File insideBaseDir(String path) throws IOException {
        File file = new File(baseDir, path);
        // The file is accepted only if SyncUtils.isInsideFolder places it within baseDir.
        if (!SyncUtils.isInsideFolder(baseDir, file)) {
            throw new IOException("Path outside sync folder: " + path);
        }
        return file;
    }

    /**
     * deletes all files and directories starting from the indicated file.
     *
     * @param dir
     *            starting directory for the deletion.
     */
    private void deleteAllDirsAndFiles(File dir) {
        // Children are moved to the trash before their parent, depth first.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                deleteAllDirsAndFiles(new File(dir, children[i]));
            }
        }
        SyncUtils.moveFileToTrash(baseDir, dir, SyncUtils.SyncLocation.SERVER);
    }
}
