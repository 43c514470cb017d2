/*
 * Runs three command-line tools in-process and checks their output: the sync binary extractor, the
 * extraction of the Veltenia folder's secret from a JSON list, and the listing of system
 * properties.
 */
package fr.veltenia.connector.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.veltenia.connector.ShowProperties;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CommandLineToolsTest {

	@Test
	void syncExtractorWritesAnExecutableCopyForThisMachine() throws Exception {
		// The expected stub depends on this machine's platform as named by getOs().
		String stub = Map.of("linux64", "btsync64", "linux32", "btsync32", "arm", "btsyncArm").get(ClientConfiguration.getOs());
		Path destination = Files.createTempDirectory("btsync").resolve("btsync");
		SyncExtractor.main(new String[] { destination.toString() });
		assertTrue(Files.isExecutable(destination));
		// Compared with the stub file under ../stubs, relative to the working directory.
		assertEquals(Files.readString(Paths.get("../stubs", stub)), Files.readString(destination));
	}

	@Test
	void secretIsTheOneOfTheVelteniaFolder() {
		assertEquals("S2", DocumnestSecretExtratctor.extractSecret(
				"[{\"dir\":\"/home/a/other\",\"secret\":\"S1\"},{\"dir\":\"/home/a/veltenia\",\"secret\":\"S2\"}]"));
		// A list with no entry for the Veltenia folder gives null.
		assertNull(DocumnestSecretExtratctor.extractSecret("[{\"dir\":\"/home/a/other\",\"secret\":\"S1\"}]"));
	}

	@Test
	void showPropertiesListsTheSystemProperties() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured, and System.out is restored in finally so later tests print normally.
		System.setOut(new PrintStream(printed));
		try {
			ShowProperties.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("java.specification.version=" + System.getProperty("java.specification.version")));
	}
}
