/*
 * Stand-in for the app's config server and skin mirrors, which can't be had here.
 * On 127.0.0.1 and a free port it serves the files under a folder by path (404 for what it lacks),
 * and answers /mcssrv.json with {"zero":[hex of its own base URL]}, the reply MirrorManager reads.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class MirrorServer {

	public final String url;
	private final HttpServer server;

	public MirrorServer(final File root) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				File file = new File(root, path);
				byte[] body = null;
				if (path.equals("/mcssrv.json")) {
					body = ("{\"zero\":[\"" + hex(url) + "\"]}").getBytes("UTF-8");
				} else if (file.isFile()) {
					body = Files.readAllBytes(file.toPath());
				}
				exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				if (body != null) {
					exchange.getResponseBody().write(body);
				}
				exchange.close();
			}
		});
		server.start();
	}

	public static String hex(String text) {
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			sb.append(String.format("%02x", (int) c));
		}
		return sb.toString();
	}

	public void stop() {
		server.stop(0);
	}

}
