/*
 * Stand-in for the game's backend server ("a game's server") at prod-web.example and
 * prod-web.mbiux.com, as the clients of com.dalsavia.games.client call it: path
 * /api/<api>/<operation>. It keeps the key-value stores of the user (U_ keys), game-user (GU_),
 * game-common (G_) and tournament (GT_) values, with get/set/mget/mset and compare-and-set, adds
 * statistics and records the notifications sent. Values are kept as sent and read back
 * Base64-encoded. Requests go by path prefix through a route table that other stand-ins extend
 * (route("/api/promo/", ...)).
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Backend {

	/** The stored values by key, as they were sent. */
	public static final Map<String, String> values = new ConcurrentHashMap<String, String>();
	/** The statistics: a count for each "domain.kingdom...form@date". */
	public static final Map<String, Long> stats = new ConcurrentHashMap<String, Long>();
	/** The notifications sent, as their JSON bodies. */
	public static final List<Map<String, Object>> sent = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

	private static final Map<String, HttpHandler> routes = new ConcurrentHashMap<String, HttpHandler>();
	private static final ObjectMapper json = new ObjectMapper();

	/** Serves both backend hosts. */
	public static synchronized void register() throws IOException {
		route("/api/user/", store("U_"));
		route("/api/gameuser/", store("GU_"));
		route("/api/gamecommon/", store("G_"));
		route("/api/gametournament/", store("GT_"));
		route("/api/stats/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> form = form(exchange);
				String result = "STORE_WRITE_FAILED";
				if (operation(exchange).equals("add") && form.get("domain") != null && form.get("date") != null) {
					StringBuilder name = new StringBuilder(form.get("domain"));
					for (String level : new String[] { "kingdom", "phylum", "classification", "order", "family", "tribe",
							"genus", "species", "variety", "form" }) {
						name.append('.').append(form.containsKey(level) ? form.get(level) : "");
					}
					stats.merge(name + "@" + form.get("date"), 1L, Long::sum);
					result = "STORE_WRITE_OK";
				}
				answer(exchange, storeResult(form.get("domain"), result));
			}
		});
		route("/api/messaging/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				if (!operation(exchange).equals("sendVerboseNotificationMessage_json")) {
					StandInServer.respond(exchange, 404, "{}");
					return;
				}
				Map<String, Object> message = json.readValue(StandInServer.body(exchange), Map.class);
				sent.add(message);
				List<String> ok = new ArrayList<String>();
				List<String> failed = new ArrayList<String>();
				Object ids = message.get("bsbKey");
				for (Object id : ids instanceof List ? (List<?>) ids : new ArrayList<Object>()) {
					(id != null && !id.toString().trim().isEmpty() ? ok : failed).add(String.valueOf(id));
				}
				Map<String, Object> summary = new LinkedHashMap<String, Object>();
				summary.put("successfulBSBIds", ok);
				summary.put("unsuccessfulBSBIds", failed);
				summary.put("projectId", message.get("projectId"));
				answer(exchange, summary);
			}
		});
		HttpHandler dispatcher = new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				String best = null;
				for (String prefix : routes.keySet()) {
					if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
						best = prefix;
					}
				}
				if (best == null) {
					StandInServer.respond(exchange, 404, "{}");
				} else {
					routes.get(best).handle(exchange);
				}
			}
		};
		StandInServer.host("prod-web.example", dispatcher);
		StandInServer.host("prod-web.mbiux.com", dispatcher);
	}

	/** Sends the requests whose path starts with the prefix to the handler. */
	public static void route(String prefix, HttpHandler handler) {
		routes.put(prefix, handler);
	}

	/** The last part of the request's path: the operation. */
	public static String operation(HttpExchange exchange) {
		String path = exchange.getRequestURI().getPath();
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * The posted form's fields, decoded in the charset the Content-Type names; without one a form
	 * is ISO-8859-1, as the app's HTTP client writes it.
	 */
	public static Map<String, String> form(HttpExchange exchange) throws IOException {
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		Charset charset = type.contains("charset=") ? Charset.forName(type.replaceFirst(".*charset=\\s*", "").trim())
				: StandardCharsets.ISO_8859_1;
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : StandInServer.body(exchange).split("&")) {
			String[] field = pair.split("=", 2);
			if (!pair.isEmpty()) {
				form.put(URLDecoder.decode(field[0], charset), field.length < 2 ? "" : URLDecoder.decode(field[1], charset));
			}
		}
		return form;
	}

	public static void answer(HttpExchange exchange, Object body) throws IOException {
		StandInServer.respond(exchange, 200, json.writeValueAsString(body));
	}

	/** A key-value store over the keys that start with the prefix. */
	private static HttpHandler store(final String prefix) {
		return new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> params = "POST".equals(exchange.getRequestMethod()) ? form(exchange)
						: StandInServer.query(exchange);
				String operation = operation(exchange);
				if (operation.equals("get")) {
					answer(exchange, read(prefix, params.get("key")));
				} else if (operation.equals("set")) {
					answer(exchange, write(prefix, params.get("key"), params.get("value")));
				} else if (operation.equals("mget") || operation.equals("mset")) {
					Map<String, Object> results = new LinkedHashMap<String, Object>();
					for (int n = 1; params.containsKey("key" + n); n++) {
						String key = params.get("key" + n);
						if (!key.isEmpty()) {
							results.put(key, operation.equals("mget") ? read(prefix, key)
									: write(prefix, key, params.get("value" + n)));
						}
					}
					answer(exchange, Collections.singletonMap("values", results));
				} else if (operation.equals("compareset")) {
					answer(exchange, compareSet(prefix, params.get("key"), params.get("oldvalue"), params.get("newvalue")));
				} else {
					StandInServer.respond(exchange, 404, "{}");
				}
			}
		};
	}

	private static Map<String, Object> read(String prefix, String key) {
		String result;
		if (key == null || !key.startsWith(prefix)) {
			result = "STORE_KEY_INVALID";
		} else if (values.containsKey(key)) {
			result = "STORE_READ_OK";
		} else {
			result = "STORE_KEY_NOT_FOUND";
		}
		return keyValue(key, result, result.equals("STORE_READ_OK") ? values.get(key) : null);
	}

	private static Map<String, Object> write(String prefix, String key, String value) {
		if (key == null || !key.startsWith(prefix)) {
			return storeResult(key, "STORE_KEY_INVALID");
		}
		if (value == null) {
			return storeResult(key, "STORE_WRITE_FAILED");
		}
		values.put(key, value);
		return storeResult(key, "STORE_WRITE_OK");
	}

	/** Writes newvalue only while the stored value is oldvalue (both absent counts as equal). */
	private static synchronized Map<String, Object> compareSet(String prefix, String key, String oldvalue, String newvalue) {
		if (key == null || !key.startsWith(prefix) || newvalue == null) {
			return keyValue(key, "STORE_KEY_INVALID", null);
		}
		String stored = values.get(key);
		if (stored == null ? oldvalue != null : !stored.equals(oldvalue)) {
			return keyValue(key, "STORE_CAS_WRITE_FAILED", stored);
		}
		values.put(key, newvalue);
		return keyValue(key, "STORE_CAS_WRITE_OK", newvalue);
	}

	private static Map<String, Object> keyValue(String key, String result, String value) {
		Map<String, Object> model = storeResult(key, result);
		if (value != null) {
			model.put("bytevalue", Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8)));
		}
		return model;
	}

	private static Map<String, Object> storeResult(String key, String result) {
		Map<String, Object> model = new LinkedHashMap<String, Object>();
		model.put("key", key);
		model.put("result", result);
		return model;
	}
}
