/*
 * Shared file helpers for folder synchronisation: MD5 hashing of files, a path-to-value map saved
 * as JSON in a hidden folder under the synced root, a check that a path stays inside a folder,
 * quiet closing, and moving deleted items into a trash folder. The saved map lives at
 * root/.noDelete/files. loadConfigurationFile creates the hidden folder, so it should run before
 * writeConfigurationFile, which only opens the file.
 */
package fr.veltenia.sync;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncUtils {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(SyncUtils.class);

	public static final String CONFIG_FOLDER_NAME = ".noDelete";
	public static final String CONFIG_FILE_NAME = "files";
	public static final String TRASH_FOLDER_NAME = "Corbeille-veltenia";

	/**
	 * Calculate MD5 Sum of a file
	 * 
	 * @param file
	 * @return
	 * @throws FileNotFoundException
	 */
	public static String calculateFileMD5(File file)
			throws FileNotFoundException, IOException {
		// The stream is closed in the finally block even when hashing throws; md5Hex returns the
		// digest as lowercase hex.
		FileInputStream fileReader = new FileInputStream(file);
		try {
			return DigestUtils.md5Hex(fileReader);
		} finally {
			fileReader.close();
		}
	}

	public static Map<String, String> loadConfigurationFile(String fullDirName) {

		Map<String, String> newMap = new HashMap<String, String>();

		File configDir = new File(fullDirName + File.separator
				+ CONFIG_FOLDER_NAME);

		// mkdir creates only this last level, so the synced root itself must already exist.
		if (!configDir.exists()) {
			configDir.mkdir();
		}

		File file = new File(configDir.getPath() + File.separator
				+ CONFIG_FILE_NAME);

		if (file.exists()) {
			try {
				FileInputStream fis = new FileInputStream(file);
				byte[] data = new byte[(int) file.length()];
				fis.read(data);
				fis.close();

				String json = new String(data, "UTF-8");
				Type typeOfHashMap = new TypeToken<Map<String, String>>() {
				}.getType();
				Gson gson = new Gson();
				newMap = gson.fromJson(json, typeOfHashMap);
			} catch (IOException | JsonParseException e) {
				// If configuration is not valid remove it
				file.delete();
			}
		}
		// Returns an empty map when no file exists or when the file could not be read or parsed
		// and was deleted.
		return newMap;
	}

	public static void writeConfigurationFile(String fullDirName,
			Map<String, String> map) {

		Gson gson = new Gson();
		String configFilePath = getConfigFileFullPath(fullDirName);

		PrintWriter out;
		try {
			// If the hidden folder is missing, the FileNotFoundException is only printed and the
			// map is not saved.
			out = new PrintWriter(configFilePath, "UTF-8");
			try {
				out.print(gson.toJson(map));
			} finally {
				if (out != null) {
					out.close();
				}
			}

		} catch (FileNotFoundException | UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	public static String getConfigFileFullPath(String fullDirName) {
		return fullDirName + File.separator + CONFIG_FOLDER_NAME
				+ File.separator + CONFIG_FILE_NAME;
	}

	/**
	 * @return true when the file is the folder or lies under it, links resolved
	 */
	public static boolean isInsideFolder(String folderPath, File file)
			throws IOException {
		String base = new File(folderPath).getCanonicalPath();
		String target = file.getCanonicalPath();
		// The separator is added so that a base of /data/sync does not match /data/syncOther;
		// canonical paths have links and ".." resolved.
		String prefix = base.endsWith(File.separator) ? base : base
				+ File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	public static void closeSylently(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
			LOGGER.trace("Error closing socket", e);
		}
	}

	/**
	 * Chooses whether an item already inside the trash may be removed for good: the client may do
	 * it, the server only logs a warning.
	 */
	public static enum SyncLocation {
		CLIENT, SERVER
	};

	public static void moveFileToTrash(String rootDocumentsFolderPath,
			File dir, SyncLocation location) {

		// Get Trash folder path
		String trashFolder = rootDocumentsFolderPath + File.separator
				+ TRASH_FOLDER_NAME;

		// Create folder if do not exist
		File trashFolderFile = new File(trashFolder);
		if (!trashFolderFile.exists()) {
			trashFolderFile.mkdirs();
		}

		// If delete file is in trash folder completly deleted
		String deletedFilePath = dir.getPath();
		// A plain substring test on the raw path strings, with no path resolution.
		if (deletedFilePath.contains(trashFolder)) {
			if (SyncLocation.CLIENT.equals(location)) {
				dir.delete();
			} else {
				LOGGER.warn("Client try to delete trash manually in trash "
						+ trashFolder);
			}
		} else {

			// Move file to trash Folder
			String removeRootPath = deletedFilePath
					.substring(rootDocumentsFolderPath.length());

			// With root /r and file /r/a/b.txt, removeRootPath is /a/b.txt and the target is
			// /r/Corbeille-veltenia/a/b.txt.
			String destinationFilePath = trashFolder + removeRootPath;

			if (dir.isDirectory()) {
				File destinationFolder = new File(destinationFilePath);

				int version = 0;
				// Names already taken in the trash get a numeric suffix: b.txt, then b.txt-1,
				// b.txt-2, and so on.
				while (destinationFolder.exists()) {
					// Versioning file
					version++;
					destinationFolder = new File(destinationFilePath + "-"
							+ version);
				}

				dir.renameTo(destinationFolder);
			} else {

				// Cuts the file name off the target path, giving /r/Corbeille-veltenia/a/, so
				// parent folders exist before the rename.
				File destinationFolder = new File(destinationFilePath.substring(
						0, destinationFilePath.length() - dir.getName().length()));

				destinationFolder.mkdirs();

				File destinationFile = new File(destinationFilePath);

				int version = 0;
				while (destinationFile.exists()) {
					// Versioning file
					version++;
					destinationFile = new File(destinationFilePath + "-"
							+ version);
				}

				dir.renameTo(destinationFile);
			}
		}
	}

	public static void deleteFileOrDir(File dir) {
		if (dir.isDirectory()) {
			// Children are removed first because File.delete does not remove a directory that is
			// not empty.
			for (File child : dir.listFiles()) {
				deleteFileOrDir(child);
			}
			dir.delete();
		} else {
			dir.delete();
		}
	}
}
