/*
 * Checks that the fr.veltenia.ip property overrides the detected addresses, and otherwise which
 * local addresses getLocalIps returns with and without the strict flag.
 */
package fr.veltenia.connector.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class IPUtilsTest {

	@Test
	void thePropertyWinsElseOnly192AndLoopbackUnlessStrict() {
		// Saved so the JVM-wide property can be restored, or cleared when it was unset.
		String ip = System.getProperty("fr.veltenia.ip");
		System.setProperty("fr.veltenia.ip", "127.0.0.2");
		try {
			assertEquals(List.of("127.0.0.2"), IPUtils.getLocalIps());
			System.clearProperty("fr.veltenia.ip");
			List<String> ips = IPUtils.getLocalIps();
			for (String address : ips) {
				assertTrue(address.startsWith("192") || address.equals("127.0.0.1"), address);
			}
			assertTrue(ips.contains("127.0.0.1"));
			// The strict call leaves out loopback.
			assertFalse(IPUtils.getLocalIps(true).contains("127.0.0.1"));
		} finally {
			if (ip == null) {
				System.clearProperty("fr.veltenia.ip");
			} else {
				System.setProperty("fr.veltenia.ip", ip);
			}
		}
	}
}
