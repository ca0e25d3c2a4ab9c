/*
 * The stand-ins' web server: one plain http server on 127.0.0.1:80 and one https server on
 * 127.0.0.1:443 (certificate from -Dstandin.keystore, made by the build), shared by every stand-in
 * host. Runs and tests reach it through the hosts that the code names (stubs/hosts); each request
 * goes to the handler registered for its Host header.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

	private static final Map<String, HttpHandler> hosts = new ConcurrentHashMap<String, HttpHandler>();
	private static HttpServer http;
	private static HttpsServer https;

	/** Serves the host name through the handler, starting the servers on first use. */
	public static synchronized void host(String name, HttpHandler handler) throws IOException {
		start();
		hosts.put(name, handler);
	}

	private static void start() throws IOException {
		if (http != null) {
			return;
		}
		HttpHandler dispatcher = new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String host = exchange.getRequestHeaders().getFirst("Host");
				HttpHandler handler = host == null ? null : hosts.get(host.replaceFirst(":\\d+$", ""));
				try {
					if (handler == null) {
						respond(exchange, 404, "no stand-in for " + host);
					} else {
						handler.handle(exchange);
					}
				} catch (RuntimeException e) {
					respond(exchange, 500, String.valueOf(e));
				} finally {
					exchange.close();
				}
			}
		};
		try {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			char[] password = "standin".toCharArray();
			try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
				keyStore.load(in, password);
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore, password);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(keys.getKeyManagers(), null, null);
			https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", dispatcher);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
	}

	/** The query string's parameters, decoded, in their order. */
	public static Map<String, String> query(HttpExchange exchange) {
		return parse(exchange.getRequestURI().getRawQuery());
	}

	/** Parses a form or query string: a=1&b=2. */
	public static Map<String, String> parse(String raw) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (raw != null && !raw.isEmpty()) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	public static String body(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		exchange.getRequestBody().transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}

	public static void respond(HttpExchange exchange, int status, String body) throws IOException {
		respond(exchange, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
	}

	public static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
