/*
 * Stand-in for the studio's ad server, which can't be had here: a small HTTP and HTTPS server
 * on 127.0.0.1 that the app reaches through the JVM's proxy settings (http.proxyHost/Port, and
 * https.proxyHost/Port for the tunnel that carries HTTPS on to it), so the URLs that AdManager
 * and the campaign list name stay as they are. Its HTTPS key and certificate, for the ad
 * server's host name, are made with the JDK's keytool at start; clients trust it through
 * getTrustingSocketFactory().
 * It answers /service/1/ with the folder's campaigns.json and any other path with the
 * file of that name from the same folder, and keeps the requests that it got.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class StubAdServer {

	public static final String SERVICE_PATH = "/service/1/";
	public static final String HOST = "ads.studio.example";

	private static final char[] PASSWORD = "stand-in".toCharArray();
	private static KeyStore keys; // made once for all the servers of a run

	private final File folder;
	private final HttpServer server;
	private final HttpsServer secureServer;
	private final ServerSocket tunnel;
	private final List<URI> requests = new ArrayList<>();

	public StubAdServer(File folder) throws Exception {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.start();

		if (keys == null) {
			keys = makeKeys();
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
		context.init(keyManagers.getKeyManagers(), null, null);
		secureServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		secureServer.setHttpsConfigurator(new HttpsConfigurator(context));
		secureServer.createContext("/", this::answer);
		secureServer.start();

		tunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(this::acceptTunnels);
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private static KeyStore makeKeys() throws Exception {
		File file = File.createTempFile("stand-in", ".p12");
		file.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD),
				"-alias", "server", "-keyalg", "RSA", "-validity", "2", "-dname", "CN=" + HOST,
				"-ext", "SAN=dns:" + HOST).redirectErrorStream(true).start();
		keytool.getInputStream().transferTo(OutputStream.nullOutputStream());
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			store.load(in, PASSWORD);
		}
		file.delete();
		return store;
	}

	// a client socket factory that trusts this server's certificate
	public SSLSocketFactory getTrustingSocketFactory() throws Exception {
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keys);
		SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
		context.init(null, trust.getTrustManagers(), null);
		return context.getSocketFactory();
	}

	private void acceptTunnels() {
		while (true) {
			try {
				Socket client = tunnel.accept();
				new Thread(() -> carry(client)).start();
			} catch (IOException e) {
				return; // stopped
			}
		}
	}

	// answers a proxy's CONNECT and then carries the bytes both ways between the client and the HTTPS server
	private void carry(Socket client) {
		try (client; Socket target = new Socket("127.0.0.1", secureServer.getAddress().getPort())) {
			InputStream in = client.getInputStream();
			int last = 0;
			while (last != 0x0d0a0d0a) { // the CONNECT request's head ends with an empty line
				int b = in.read();
				if (b == -1) {
					return;
				}
				last = (last << 8) | b;
			}
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			Thread back = new Thread(() -> pipe(target, client));
			back.start();
			pipe(client, target);
			back.join();
		} catch (IOException | InterruptedException e) {
			// the client or the server went away
		}
	}

	private static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			// the other side closed
		}
	}

	private void answer(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		if (exchange instanceof HttpsExchange) {
			uri = URI.create("https://" + exchange.getRequestHeaders().getFirst("Host") + uri);
		}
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

	// the port of the proxy that tunnels HTTPS to this server
	public int getTunnelPort() {
		return tunnel.getLocalPort();
	}

	// the requests received so far, in order
	public List<URI> getRequests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	public void stop() throws IOException {
		server.stop(0);
		secureServer.stop(0);
		tunnel.close();
	}

}
