/*
 * Stands in for the www.googleapis.com URL shortener (https): POST /urlshortener/v1/url with the
 * form field longUrl answers {"kind", "id", "longUrl"} in JSON, 400 without it.
 */
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleUrlShortenerHost {

	private static final String PATH = "/urlshortener/v1/url";
	private static final String SHORT = "https://www.googleapis.com/s/";

	/** The long urls shortened so far; the id of each ends in its index in base 36. */
	public static final List<String> links = new CopyOnWriteArrayList<String>();

	public static void register() throws IOException {
		StandInServer.host("www.googleapis.com", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				if (!exchange.getRequestURI().getPath().equals(PATH)) {
					StandInServer.respond(exchange, 404, "{}");
					return;
				}
				String longUrl = StandInServer.parse(StandInServer.body(exchange)).get("longUrl");
				if (!"POST".equals(exchange.getRequestMethod()) || longUrl == null || longUrl.isEmpty()) {
					StandInServer.respond(exchange, 400, "{\"error\":\"Required longUrl\"}");
					return;
				}
				links.add(longUrl);
				JsonObject answer = new JsonObject();
				answer.addProperty("kind", "urlshortener#url");
				answer.addProperty("id", SHORT + Integer.toString(links.size() - 1, 36));
				answer.addProperty("longUrl", longUrl);
				StandInServer.respond(exchange, 200, answer.toString());
			}
		});
	}
}
