package fr.veltenia.sync.client;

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
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncClient {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(SyncClient.class);
	public static boolean crypted = "true".equals(System.getProperty(
			"fr.veltenia.crypted", "false"));

	private String serverIP;
	private String fullDirName;
	private int portNumber;
	private static final String DONE = "DONE";
	private static final ObjectInputFilter PROTOCOL_FILTER = ObjectInputFilter.Config
			.createFilter("java.lang.Boolean;java.lang.String;java.lang.Integer;java.lang.Long;java.lang.Number;!*");
	private Socket sock;
	private ObjectInputStream ois;
	private ObjectOutputStream oos;
	private int fileCount = 0;
	private ISyncIdentificationCredentials identification;

	Map<String, String> mapPathMD5 = new HashMap<String, String>();

	private boolean ended = false; // indica si ya hemos acabado con la
									// sincronizacion

	public SyncClient(final String fullDirName, final String serverIP,
			final int port,
			ISyncIdentificationCredentials identification) {

		this.serverIP = serverIP;
		this.fullDirName = fullDirName;
		this.identification = identification;
		this.portNumber = port;
		LOGGER.debug("Client Selected!");
		LOGGER.debug("Dir to sync: " + fullDirName);
		LOGGER.debug("Server IP: " + serverIP);

		this.mapPathMD5 = SyncUtils.loadConfigurationFile(fullDirName);

		LOGGER.debug("Configuration file loaded");
	}

	public void runClient() throws Exception {

		Long startTime = System.currentTimeMillis();

		try {
			sock = createSocket();

			// En lugar de crear un ois y oos y que cada vez que se envie un
			// objecto se recoja uno hemos optado por tener este ois y oos abiertos
			/// para todo el sicronizado y cerrarse luego. 
			oos = new ObjectOutputStream(sock.getOutputStream());

			oos.writeObject(identification.getLogin());
			oos.writeObject(identification.getPasswordSha1());
			oos.flush();

			ois = new ObjectInputStream(sock.getInputStream());
			ois.setObjectInputFilter(PROTOCOL_FILTER);

			Boolean logedOk = (Boolean) ois.readObject();

			if (!logedOk) {
				throw new SecurityException();
			}

			Boolean fExists = (Boolean) ois.readObject();

			File baseDir = new File(fullDirName);
			File[] children = baseDir.listFiles();

			// Sort to upload before trash folder
			Arrays.sort(children, new Comparator<File>() {
				@Override
				public int compare(File o1, File o2) {
					if (((o2.getPath().contains(SyncUtils.TRASH_FOLDER_NAME)) && (o1
							.getPath().contains(SyncUtils.TRASH_FOLDER_NAME)))) {
						return 0;
					}
					if (o2.getPath().contains(SyncUtils.TRASH_FOLDER_NAME)) {
						return -1;
					}
					if (o1.getPath().contains(SyncUtils.TRASH_FOLDER_NAME)) {
						return 1;
					}
					return 0;
				}
			});

			for (int i = 0; i < children.length; i++) {
				LOGGER.debug("Client visiting folder " + children[i].getPath());
				if (!children[i].getName().equalsIgnoreCase(SyncUtils.CONFIG_FOLDER_NAME)) {
					visitAllDirsAndFiles(new File(baseDir, children[i]
							.getName()));
				}
			}

			// Tell the server that the upload is finished
			Vector<String> vecDONE = new Vector<String>();
			vecDONE.add(DONE);
			oos.writeObject(vecDONE);
			oos.flush();

			if (fExists) {
				updateFromServer();
			}

			LOGGER.debug("Finished sync");
			LOGGER.debug("Closed file correctly");

			SyncUtils.writeConfigurationFile(fullDirName, mapPathMD5);

			LOGGER.debug("writed configuration in file succesfully");
			LOGGER.info(String.format(
					"Synchronization client success in %s ms",
					(System.currentTimeMillis() - startTime) + ""));

		} finally {
			SyncUtils.closeSylently(oos);
			SyncUtils.closeSylently(ois);
			SyncUtils.closeSylently(sock);
			ended = true;
		}
	}

	private Socket createSocket() throws UnknownHostException, IOException {
		if (crypted) {
			return SSLSocketFactory.getDefault().createSocket(serverIP,
					portNumber);
		} else {
			return new Socket(serverIP, portNumber);
		}
	}

	private void visitAllDirsAndFiles(File dir) throws Exception {

		if (fileCount % 20 == 0) {
			fileCount = 0;
		}
		fileCount++;

		Vector<String> vec = new Vector<String>();
		vec.add(dir.getName());
		vec.add(dir.getAbsolutePath().substring(
				dir.getAbsolutePath().indexOf(fullDirName)
						+ fullDirName.length()));
		if (dir.isDirectory()) { // si es directori recursiu

			vec.add(isNewCreatedFile(dir.getPath()).toString());

			oos.writeObject(vec);
			oos.flush();

			Integer updateToServer = (Integer) ois.readObject();
			// El updateToServer nos indica lo siguiente:
			// 0: hay que actualizar desde el Servidor
			// 1: hay que actualizar hacia el Servidor
			// 2: esta sincronizado
			// 3: Hay que eliminarlo porque existe en el servidor como
			// directirio y se desea eliminar
			if (updateToServer == 3) {
				SyncUtils.deleteFileOrDir(dir);
			} else {
				String[] children = dir.list();
				LOGGER.debug("Visiting folder : " + dir.getPath());
				for (int i = 0; i < children.length; i++) {
					visitAllDirsAndFiles(new File(dir, children[i]));
				}

			}

		}

		else { // si es un fichero
			vec.add(String.valueOf(dir.lastModified()));
			vec.add(isNewCreatedFile(dir.getPath()).toString());
			oos.writeObject(vec);
			oos.flush();

			Integer updateToServer = (Integer) ois.readObject();
			// El updateToServer nos indica lo siguiente:
			// 0: hay que actualizar desde el Servidor
			// 1: hay que actualizar hacia el Servidor
			// 2: esta sincronizado
			// 3: Hay que eliminarlo porque existe en el servidor

			if (updateToServer == 1) {
				sendFileUntilClientConfirmation(dir);
			} else if (updateToServer == 0) {
				oos.writeObject(true);
				oos.flush();

				receiveFile(dir);

				oos.writeObject(true);
				oos.flush();

				Long updateLastModified = (Long) ois.readObject();

				dir.setLastModified(updateLastModified);
			} else if (updateToServer == 3) {
				SyncUtils.deleteFileOrDir(dir);
				oos.writeObject(true);
				oos.flush();
			}
		}

		if (dir.exists()) {
			if (dir.isDirectory()) {
				mapPathMD5.put(dir.getPath(), "OK-FOLDER");
			} else {
				mapPathMD5.put(dir.getPath(), SyncUtils.calculateFileMD5(dir));
			}
		} else {
			mapPathMD5.remove(dir.getPath());
		}

	}

	private Boolean isNewCreatedFile(String filePath) {
		return !mapPathMD5.containsKey(filePath);
	}

	public void sendFileUntilClientConfirmation(File file) throws Exception,
			IOException, ClassNotFoundException {

		// En el protocolo mandaremos el fichero completo, luego du recivimento
		// una confirmacion si esta correctamente recibido podemos seguir
		// en el caso de que halla error en la recpcion vovemos enmandar el mismo
		// fichero.
		Boolean notSended = true;
		while (notSended) {

			// Enviamos
			sendFile(file);

			// Esperamos confirmacion
			Boolean fileNotCorrupted = (Boolean) ois.readObject();

			// continuamos el bucle s i el fichero esta corrupto volvemos a
			// enviar
			notSended = !fileNotCorrupted;

		}

	}

	private void sendFile(File file) throws Exception {
		byte[] buff = new byte[sock.getSendBufferSize()];
		int bytesRead = 0;
		InputStream in = new FileInputStream(file);

		try {
			// Calculamos md5(para verificar luego que no esta corrumpido al reivirlo)
			oos.writeObject(SyncUtils.calculateFileMD5(file));

			// Mandamos tabmbien para luego el cliente al recibir los bytes verificar que
			// todo se ha recibido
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
		receiveFile(file, 0);

	}

	private void receiveFile(File file, int tentative) throws Exception {
		LOGGER.debug("");

		// Lo primero que hacemos es crear un fichero temporal para en caso
		// de fallo no borrar el ficher original.

		String tempFilePath = file.getPath() + ".tmp";

		try {
			// Se crear un fichero temporal
			File tempFile = new File(tempFilePath);
			
			// Buffer del tamaño del buffer de recepcion del socket
			byte[] outBuffer = new byte[sock.getReceiveBufferSize()];
			int bytesReceived = 0;
			long totalBytesRecived = 0;

			// Recive el MD5 para verificar luego oque ha recibido bien
			String md5 = (String) ois.readObject();

			// Recive el tamaño del fichero para verificar que ha recibido
			// todosvlos bytes
			Long totalBytesExpected = (Long) ois.readObject();
			LOGGER.debug("START recive file "+ file.getPath()+" size is "+totalBytesExpected);

			// Se crea el fichero de salida

			FileOutputStream wr = new FileOutputStream(tempFile);

			try {
				// Se lee del socket mientras el cliente envie datos
				while (totalBytesExpected != totalBytesRecived) {
					if ((bytesReceived = ois.read(outBuffer)) > 0) {
						// Se guarda el fichero
						wr.write(outBuffer, 0, bytesReceived);
						totalBytesRecived += bytesReceived;
					} else {
						break;
					}
				}

			} finally {
				wr.flush();
				wr.close();
			}

			if (SyncUtils.calculateFileMD5(tempFile).equals(md5)) {
				// Si existe el anterior lo movemos a la papelera
				if (file.exists()) {
					SyncUtils.moveFileToTrash(fullDirName, file,SyncUtils.SyncLocation.CLIENT);
				}

				// renombramos el fichero temporal al original
				tempFile.renameTo(file);
			
				LOGGER.debug("END recive file");

			} else {
				// Si se ha recibido mal se avista un erroir en log
				LOGGER.warn("Error reciving file " + file.getPath()
						+ "in tentative " + tentative);

				// Si se a aintentado mas de X veces se deja el fichero sin
				// cambiar y el sincronizado falla
				if (tentative > 3) {
					LOGGER.error("Impossible to recive correctly file "
							+ file.getPath() + " all tenatives failed");
					throw new IOException("Impossible to recive correctly file "
							+ file.getPath());
				} else {
					// Sino enviamos un confirmacion de fichero recibido de mala
					// calidad para que nos vuelvan a enviar el fichero
					// correctamente(en caso de poder hacerlo)
					oos.writeObject(false);
					oos.flush();

					// recivimos el fichero de nuevo
					receiveFile(file, ++tentative);
				}
			}
		} finally {
			// Borramos el archivo temporal
			File tempFile = new File(tempFilePath);
			if (tempFile.exists()) {
				tempFile.delete();
			}

		}
	}

	private void updateFromServer() throws Exception {

		Boolean isDone = false;
		while (!isDone) { // el servidor envia un String DONE cuando ya no
							// hay mas ficheros

			if (fileCount % 20 == 0) {
				LOGGER.debug(".");
				fileCount = 0;
			}
			fileCount++;
			String path = (String) ois.readObject();

			if (path.equals(DONE)) {
				isDone = true;
				break;
			} else {
				oos.writeObject(true);
				oos.flush();
			}

			File newFile = new File(fullDirName + path);

			if (!isInsideBaseDir(newFile)) {
				throw new SecurityException("Path outside sync folder: " + path);
			}

			Boolean isDirectory = (Boolean) ois.readObject();

			oos.writeObject(newFile.exists());
			oos.flush();

			if (!newFile.exists()) {

				ois.readObject();

				if (mapPathMD5.containsKey(newFile.getPath())) {
					// Si existia anteriormente y no esta es que se ha borrado
					if (isDirectory) {
						oos.writeObject(true);
						oos.flush();
					} else {
						oos.writeObject(1);
						oos.flush();
					}

					mapPathMD5.remove(newFile.getPath());
				}

				else {

					String md5 = null;

					if (isDirectory) {
						newFile.mkdir();
						md5 = "OK-FOLDER";

						oos.writeObject(false);
						oos.flush();
					} else {
						oos.writeObject(0);
						oos.flush();

						receiveFile(newFile);

						oos.writeObject(true);
						oos.flush();

						Long lastModified = (Long) ois.readObject();

						newFile.setLastModified(lastModified);

						oos.writeObject(true);
						oos.flush();

						md5 = SyncUtils.calculateFileMD5(newFile);

					}
					mapPathMD5.put(newFile.getPath(), md5);

				}

			}

		}

	}

	private boolean isInsideBaseDir(File file) throws IOException {
		return SyncUtils.isInsideFolder(fullDirName, file);
	}

	public boolean hasEnd() {
		return ended;
	}

}
