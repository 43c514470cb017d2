/*
 * Checks RequestUtils against a loopback HTTP server that echoes each request path as " <path>\n":
 * sendrequest must give the path without the space and newline, downloadUrl must keep the body
 * byte for byte, and sendrequest must give null once nothing listens.
 */
package fr.veltenia.connector.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class RequestUtilsTest {

	@Test
	void bodiesComeFromTheServerAndNullWhenNothingListens() throws Exception {
		// Port 0 lets the system pick a free port, which base then reads back from the bound
		// address.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = (" " + exchange.getRequestURI().getPath() + "\n").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			assertEquals("/tools/version", RequestUtils.sendrequest(base + "/tools/version"));
			File file = File.createTempFile("connector", ".jar");
			RequestUtils.downloadUrl(base + "/tools/1.0/connector.jar", file);
			assertEquals(" /tools/1.0/connector.jar\n", Files.readString(file.toPath()));
		} finally {
			server.stop(0);
		}
		// The server is stopped by now, so the connection fails and null is the expected answer.
		assertNull(RequestUtils.sendrequest(base + "/tools/version"));
	}
}
