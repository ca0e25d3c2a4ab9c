/*
 * Stands in for the tinyurl.com URL shortener (http): GET /api-create.php?url=<long url> answers
 * the short link as plain text, "Error" without a url; GET /<code> redirects to the long url.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TinyUrlHost {

	/** The long urls shortened so far; the code of each is its index in base 36. */
	public static final List<String> links = new CopyOnWriteArrayList<String>();

	public static void register() throws IOException {
		StandInServer.host("tinyurl.com", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				if (path.equals("/api-create.php")) {
					String url = StandInServer.query(exchange).get("url");
					if (url == null || url.isEmpty()) {
						StandInServer.respond(exchange, 200, "text/plain", "Error".getBytes());
						return;
					}
					links.add(url);
					String code = Integer.toString(links.size() - 1, 36);
					StandInServer.respond(exchange, 200, "text/plain", ("http://tinyurl.com/" + code).getBytes());
					return;
				}
				int index;
				try {
					index = Integer.parseInt(path.substring(1), 36);
				} catch (NumberFormatException e) {
					index = -1;
				}
				if (index < 0 || index >= links.size()) {
					StandInServer.respond(exchange, 404, "text/plain", "Error".getBytes());
					return;
				}
				exchange.getResponseHeaders().set("Location", links.get(index));
				exchange.sendResponseHeaders(301, -1);
			}
		});
	}
}
