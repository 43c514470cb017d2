package fr.veltenia.connector.config;

import java.util.HashMap;
import java.util.Map;

/**
 * The Class DocumnestSecretExtratctor.
 */
public class DocumnestSecretExtratctor {

	/**
	 * The main method.
	 * 
	 * @param args
	 *            the arguments
	 */
	public static void main(String[] args) {
		// Exactly one argument, the response text, is required; otherwise it exits with status 1.
		if (args.length != 1) {
			System.err.println("Prameters number incorrect, result needed");
			System.exit(1);
		}
		String res = args[0];
		System.out.println(extractSecret(res));
	}

	/**
	 * Parses the gets the folder api call.
	 * 
	 * @param response
	 *            the response
	 * @return the map
	 */
	static Map<String, String> parseGetFolderAPICall(String response) {
		Map<String, String> resultMap = new HashMap<String, String>();
		// Splits on "}" per object, "," per field and ":" per pair; only the text between the
		// first and second colon is kept as the value.
		String[] parts = response.split("}");
		for (String part : parts) {
			String[] partinterns = part.split(",");
			Map<String, String> tempMap = new HashMap<String, String>();
			for (String partInt : partinterns) {
				if (partInt.contains(":")) {
					String[] subparties = partInt.split(":");
					String key = subparties[0].replaceAll("\\[", "").replaceAll("\\{", "").replaceAll("\"", "").trim();
					String value = subparties[1].replaceAll("\"", "").trim();
					tempMap.put(key, value);
				}

			}
			// Only objects whose "dir" ends with "veltenia" are merged; a later match overwrites
			// the keys of an earlier one.
			if (tempMap.get("dir") != null && tempMap.get("dir").endsWith("veltenia")) {
				for (Map.Entry<String, String> entry : tempMap.entrySet()) {
					resultMap.put(entry.getKey(), entry.getValue());
				}
			}

		}
		return resultMap;
	}

	/**
	 * Extract secret.
	 * 
	 * @param res
	 *            the res
	 * @return the string
	 */
	public static String extractSecret(String res) {
		Map<String, String> resultMap = parseGetFolderAPICall(res);
		// Null when no matching object has a "secret" field.
		return resultMap.get("secret");
	}
}
