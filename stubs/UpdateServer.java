/*
 * Stand-in for the update server of the launcher, which can't be had here: an HTTPS file server
 * over a folder on this machine, so that https://updates.example/tools/... answers with the file
 * <folder>/tools/... (404 when there is none).
 * Run (port 443 needs root; stubs/make-keys.sh makes the key store):
 *   java -Djavax.net.ssl.keyStore=<key store> -Djavax.net.ssl.keyStorePassword=<password> \
 *        stubs/UpdateServer.java <folder> [port]
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.net.ssl.SSLContext;

public class UpdateServer {

	public static void main(String[] args) throws Exception {
		Path root = Paths.get(args[0]).toAbsolutePath().normalize();
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/", exchange -> {
			Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			boolean found = file.startsWith(root) && Files.isRegularFile(file);
			System.out.println("GET " + exchange.getRequestURI() + (found ? " 200" : " 404"));
			if (found) {
				exchange.sendResponseHeaders(200, Files.size(file));
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file, out);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		System.out.println("Update stand-in serving " + root + " on port " + port);
	}
}
