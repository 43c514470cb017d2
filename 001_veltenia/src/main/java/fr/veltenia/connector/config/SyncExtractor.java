/*
 * Command-line entry that copies a platform-specific sync binary from the classpath to the given
 * path and makes it executable for its owner. The platform comes from ClientConfiguration.getOs().
 * Only linux64, linux32 and arm are handled; any other value writes nothing.
 */
package fr.veltenia.connector.config;

/**
 * The Class SyncExtractor.
 */
public class SyncExtractor {

	/**
	 * The main method.
	 * 
	 * @param args
	 *            the arguments
	 */
	public static void main(String[] args) {
		// Exactly one argument, the destination path, is required; otherwise it exits with status
		// 1.
		if (args.length != 1) {
			System.err.println("Prameters number incorrect, destination folder is needed");
			System.exit(1);
		}
		String destinationFile = args[0];
		String os = ClientConfiguration.getOs();
		if ("linux64".equals(os)) {
			ClientConfiguration.copyFromClassloaderToFile(destinationFile, "/btsync64");
			ClientConfiguration.executeCommand("chmod u+x " + destinationFile);
		} else if ("linux32".equals(os)) {
			ClientConfiguration.copyFromClassloaderToFile(destinationFile, "/btsync32");
			ClientConfiguration.executeCommand("chmod u+x " + destinationFile);
		} else if ("arm".equals(os)) {
			ClientConfiguration.copyFromClassloaderToFile(destinationFile, "/btsyncArm");
			ClientConfiguration.executeCommand("chmod u+x " + destinationFile);
		}
	}
}
