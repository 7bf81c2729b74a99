// Stand-in for the Velteno backend (the offers server, the terms config service and the conversion
// tracker), which cannot be had here: one small HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver)
// that answers by path from the data files beside it and prints each request with its headers.
// The SDKs reach it through the JVM's proxy setting: http.proxyHost=127.0.0.1, http.proxyPort=<its port>.
// By hand: mvn -q compile exec:java -Dexec.mainClass=backend.StandInServer -Dexec.args=8080
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer implements HttpHandler {

	/** A request as the server saw it. */
	public static class Request {
		public final String path;
		public final String query;
		public final Map<String, List<String>> headers;

		Request(String path, String query, Map<String, List<String>> headers) {
			this.path = path;
			this.query = query;
			this.headers = headers;
		}

		public String header(String name) {
			for (Map.Entry<String, List<String>> header : headers.entrySet()) {
				if (header.getKey().equalsIgnoreCase(name)) {
					return header.getValue().get(0);
				}
			}
			return null;
		}
	}

	private final HttpServer server;
	private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
	private final Map<String, Integer> forcedStatus = new ConcurrentHashMap<String, Integer>();

	private StandInServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	/** Starts the server on the given port (0: a free one) and points the JVM's HTTP proxy setting at it. */
	public static StandInServer start(int port) throws IOException {
		StandInServer standIn = new StandInServer(port);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(standIn.getPort()));
		return standIn;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The requests seen so far whose path starts with the given prefix. */
	public List<Request> requests(String pathPrefix) {
		List<Request> matching = new ArrayList<Request>();
		synchronized (requests) {
			for (Request request : requests) {
				if (request.path.startsWith(pathPrefix)) {
					matching.add(request);
				}
			}
		}
		return matching;
	}

	/** Makes every request whose path starts with the prefix answer the status, with no body. */
	public void answerWithStatus(String pathPrefix, int status) {
		forcedStatus.put(pathPrefix, status);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		Request request = new Request(path, query, new TreeMap<String, List<String>>(exchange.getRequestHeaders()));
		requests.add(request);
		System.out.println("[stand-in server] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + request.headers);

		int status = 200;
		for (Map.Entry<String, Integer> forced : forcedStatus.entrySet()) {
			if (path.startsWith(forced.getKey())) {
				status = forced.getValue();
			}
		}
		String file = null;
		String type = "application/json";
		if (path.equals("/offers/offersfeed")) {
			file = "offersfeed.json";
		} else if (path.startsWith("/images/") && path.endsWith(".png")) {
			file = path.substring("/images/".length());
			type = "image/png";
		} else if (path.startsWith("/getLatest/")) {
			file = "termsconfig.json";
		} else if (path.equals("/ConversionTracker/conversionTracker/startEvent")) {
			file = "startevent.json";
		} else if (path.equals("/ConversionTracker/conversionTracker/storeEvent")) {
			file = "storeevent.txt";
			type = "text/plain";
		}
		byte[] body = file == null || file.contains("/") ? null : read(file);
		if (body == null && status == 200) {
			status = 404;
		}
		if (status != 200) {
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] read(String file) throws IOException {
		try (InputStream in = StandInServer.class.getResourceAsStream(file)) {
			return in == null ? null : in.readAllBytes();
		}
	}

	public static void main(String[] args) throws IOException {
		StandInServer standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Stand-in backend on 127.0.0.1:" + standIn.getPort()
				+ "; point the SDKs at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + standIn.getPort());
	}
}
