/*
 * Stand-in for the studio's ad server, which can't be had here: a small HTTP server on
 * 127.0.0.1 that the app reaches through the JVM's proxy settings (http.proxyHost/Port),
 * so the URLs that AdManager and the campaign list name stay as they are.
 * It answers /service/1/ with the folder's campaigns.json and any other path with the
 * file of that name from the same folder, and keeps the requests that it got.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class StubAdServer {

	public static final String SERVICE_PATH = "/service/1/";

	private final File folder;
	private final HttpServer server;
	private final List<URI> requests = new ArrayList<>();

	public StubAdServer(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	private void answer(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		synchronized (requests) {
			requests.add(uri);
		}
		String path = uri.getPath();
		boolean list = path.equals(SERVICE_PATH);
		File file = new File(folder, list ? "campaigns.json" : path.substring(path.lastIndexOf('/') + 1));
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		exchange.getResponseHeaders().set("Content-Type",
				list ? "application/json" : "application/octet-stream");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	// the requests received so far, in order
	public List<URI> getRequests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	public void stop() {
		server.stop(0);
	}

}
