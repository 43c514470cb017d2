package fr.veltenia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;

public final class TestSupport {

	public interface Condition {
		boolean holds() throws Exception;
	}

	private TestSupport() {
	}

	/** Waits up to 20 s for the condition */
	public static void until(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			assertTrue(System.currentTimeMillis() < end, "condition not met in 20 s");
			Thread.sleep(50);
		}
	}

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** A thread that was blocked in accept holds a closed server's port until it leaves accept */
	public static boolean portFree(int port) throws IOException {
		try (ServerSocket socket = new ServerSocket(port)) {
			return true;
		} catch (BindException e) {
			return false;
		}
	}
}
