/*
 * Stands in for the promotions of the game's backend (the "/promo/" operations of prod-web): the
 * promotion config of each game, the install, update and redeem activities, the users' promotion
 * values (keyValue) and the text messages to invitees, single and bulk. Values travel encrypted
 * with the games' promo key as the client sends and reads them; the stand-in keeps them plain.
 * A config is the client's {"actions": [...]} where each action may also carry the server's own
 * "reward" (quantity), "rewardType", "target" (count needed to redeem) and "freeSms" (free SMS of
 * a new user); messages are recorded in texts, not sent. The configs of stubs/standin/promo (or
 * -Dstandin.promo), one <gameId>.json each, are loaded at register.
 */
package standin;

import com.dalsavia.games.Promotion.PromoAES;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackendPromo {

	/** The key that the games encrypt promo values with (what LoginWork hands to PromoSingleton). */
	public static String key = "YOUR_PROMO_SECRET";

	private static final Map<String, String> configs = new ConcurrentHashMap<String, String>();
	private static final Map<String, String> values = new ConcurrentHashMap<String, String>();
	private static final Set<String> installs = ConcurrentHashMap.newKeySet();
	/** The redeems and the text messages received, their fields decrypted. */
	public static final List<Map<String, String>> redeems = new CopyOnWriteArrayList<Map<String, String>>();
	public static final List<Map<String, String>> texts = new CopyOnWriteArrayList<Map<String, String>>();

	private static final PromoAES aes = new PromoAES();

	/** Adds the "/promo/" operations to the backend stand-in (Backend.register serves it). */
	public static void register() throws IOException {
		File[] files = new File(System.getProperty("standin.promo", "stubs/standin/promo")).listFiles();
		for (File file : files == null ? new File[0] : files) {
			config(file.getName().replace(".json", ""), new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		}
		Backend.route("/api/promo/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
				boolean post = "POST".equals(exchange.getRequestMethod());
				String body = post && type.contains("json") ? StandInServer.body(exchange) : null;
				Map<String, String> params = post && body == null ? Backend.form(exchange) : StandInServer.query(exchange);
				String answer = answer(Backend.operation(exchange), params, body);
				if (answer == null) {
					StandInServer.respond(exchange, 404, "{}");
				} else {
					StandInServer.respond(exchange, 200, answer);
				}
			}
		});
	}

	public static void config(String gameId, String json) {
		configs.put(gameId, json);
	}

	/** A user's promotion value: "rewarded" ([aid, ...]), "version", "messagesleft" or an action's count. */
	public static String value(String gameId, String bsbId, String field) {
		String value = values.get(gameId + "|" + bsbId + "|" + field);
		if (value == null && "messagesleft".equals(field) && configs.containsKey(gameId)) {
			JsonElement free = JsonParser.parseString(configs.get(gameId)).getAsJsonObject().get("freeSms");
			value = free == null ? null : free.getAsString();
		}
		return value;
	}

	public static void setValue(String gameId, String bsbId, String field, String value) {
		values.put(gameId + "|" + bsbId + "|" + field, value);
	}

	/** The answer to a "/promo/" operation: the form or query in params, a JSON body in body. */
	static String answer(String operation, Map<String, String> params, String body) {
		switch (operation) {
			case "cachedConfig":
				return configs.get(params.get("gameId"));
			case "installActivity":
			case "updateActivity":
				return activity(operation, params);
			case "redeemActivity":
				return redeem(params);
			case "keyValue":
				return keyValue(body);
			case "sendTextMessage":
				List<String> numbers = new ArrayList<String>();
				for (int i = 1; i <= 20; i++) {
					if (params.get("msisdn" + i) != null) {
						numbers.add(params.get("msisdn" + i));
					}
				}
				return send(params.get("gameId"), params.get("senderId"), params.get("senderName"),
						params.get("activityId"), numbers, null);
			case "sendTextMessage_json_bulk":
				JsonObject messageKey = JsonParser.parseString(body).getAsJsonObject();
				List<String> msisdns = new ArrayList<String>();
				for (JsonElement msisdn : messageKey.getAsJsonArray("msisdns")) {
					msisdns.add(decrypt(msisdn.getAsString()));
				}
				return send(messageKey.get("gameId").getAsString(), decrypt(string(messageKey, "senderId")),
						decrypt(string(messageKey, "senderName")), decrypt(string(messageKey, "activityId")),
						msisdns, decrypt(string(messageKey, "textmessage")));
			default:
				return null;
		}
	}

	/**
	 * An install or invite through a sender's link counts for the sender's action once per
	 * receiving device and rewards the receiver; an update rewards the sender once.
	 */
	private static String activity(String operation, Map<String, String> params) {
		String gameId = params.get("senderGameId");
		String sender = decrypt(params.get("senderBsbId"));
		String aid = decrypt(params.get("activityId"));
		JsonObject action = action(gameId, aid);
		if (action == null || sender == null) {
			return result(530, "Activity Key Not Found for the User.", aid, null, action);
		}
		if (!current(action)) {
			return result(540, "Redeem Date Validity Expired.", aid, null, action);
		}
		if (operation.equals("updateActivity")) {
			if (rewarded(gameId, sender).contains(aid)) {
				return result(536, "This Activity has already been Redeemed.", aid, null, action);
			}
			markRewarded(gameId, sender, aid);
			return result(200, "Redeem was Successful.", aid, null, action);
		}
		if (!installs.add(gameId + "|" + aid + "|" + decrypt(params.get("receiverDeviceId")))) {
			return result(536, "This Activity has already been Redeemed.", aid, null, action);
		}
		String count = value(gameId, sender, aid);
		long activityCount = (count == null ? 0 : Long.parseLong(count)) + 1;
		setValue(gameId, sender, aid, String.valueOf(activityCount));
		return result(200, "Data Entry Operation was Successful.", aid, activityCount, action);
	}

	private static String redeem(Map<String, String> params) {
		Map<String, String> redeem = new ConcurrentHashMap<String, String>();
		for (Map.Entry<String, String> param : params.entrySet()) {
			String value = param.getKey().equals("senderGameId") ? param.getValue() : decrypt(param.getValue());
			if (value != null) {
				redeem.put(param.getKey(), value);
			}
		}
		redeems.add(redeem);
		String gameId = redeem.get("senderGameId");
		String sender = redeem.get("senderBsbId");
		String aid = redeem.get("activityId");
		JsonObject action = action(gameId, aid);
		if (action == null || sender == null) {
			return result(530, "Activity Key Not Found for the User.", aid, null, action);
		}
		String count = value(gameId, sender, aid);
		long activityCount = count == null ? 0 : Long.parseLong(count);
		JsonArray geo = action.getAsJsonArray("geo");
		if (!current(action)) {
			return result(540, "Redeem Date Validity Expired.", aid, activityCount, action);
		}
		if (geo != null && !geo.contains(JsonParser.parseString("\"NA\""))
				&& !geo.contains(JsonParser.parseString("\"" + redeem.get("senderGeo") + "\""))) {
			return result(541, "Redeem Not Available in the Locality.", aid, activityCount, action);
		}
		if (rewarded(gameId, sender).contains(aid)) {
			return result(536, "This Activity has already been Redeemed.", aid, activityCount, action);
		}
		if (activityCount < (action.has("target") ? action.get("target").getAsLong() : 0)) {
			return result(531, "User has not achived the Target Activity Count.", aid, activityCount, action);
		}
		if (redeem.containsKey("rewardQty") && action.has("reward")
				&& Long.parseLong(redeem.get("rewardQty")) > action.get("reward").getAsLong()) {
			return result(542, "Redeem More than Maximum Redemption Limit.", aid, activityCount, action);
		}
		markRewarded(gameId, sender, aid);
		return result(200, "Redeem was Successful.", aid, activityCount, action);
	}

	private static String keyValue(String body) {
		JsonArray answer = new JsonArray();
		for (JsonElement element : JsonParser.parseString(body).getAsJsonArray()) {
			JsonObject keyParam = element.getAsJsonObject();
			String value = value(string(keyParam, "gameId"), decrypt(string(keyParam, "bsbId")),
					decrypt(string(keyParam, "field")));
			JsonObject out = keyParam.deepCopy();
			out.addProperty("value", aes.encryptData(value, key));
			answer.add(out);
		}
		return answer.toString();
	}

	/** Sends up to the sender's free SMS; each sent number takes one. */
	private static String send(String gameId, String sender, String name, String aid, List<String> msisdns, String text) {
		String left = value(gameId, sender, "messagesleft");
		long free = left == null ? 0 : Long.parseLong(left);
		JsonArray sent = new JsonArray();
		JsonArray unsent = new JsonArray();
		for (String msisdn : msisdns) {
			if (free > 0 && msisdn != null && msisdn.matches("\\+?[0-9]{10,13}")) {
				free--;
				sent.add(msisdn);
				Map<String, String> message = new ConcurrentHashMap<String, String>();
				message.put("msisdn", msisdn);
				message.put("text", text == null ? name + " invites you to play" : text);
				message.put("activityId", String.valueOf(aid));
				texts.add(message);
			} else {
				unsent.add(msisdn);
			}
		}
		setValue(gameId, sender, "messagesleft", String.valueOf(free));
		JsonObject answer = new JsonObject();
		answer.add("successfulMsisdns", sent);
		answer.add("unsuccessfulMsisdns", unsent);
		return answer.toString();
	}

	private static String result(int code, String description, String aid, Long activityCount, JsonObject action) {
		JsonObject answer = new JsonObject();
		answer.addProperty("statusCode", aes.encryptData(String.valueOf(code), key));
		answer.addProperty("status", aes.encryptData(code == 200 ? "SUCCESS" : "FAILED", key));
		answer.addProperty("statusDescription", aes.encryptData(description, key));
		answer.addProperty("activityId", aes.encryptData(aid, key));
		if (activityCount != null) {
			answer.addProperty("activityCount", aes.encryptData(String.valueOf(activityCount), key));
		}
		if (code == 200 && action.has("reward")) {
			answer.addProperty("rewardQty", aes.encryptData(action.get("reward").getAsString(), key));
			answer.addProperty("rewardType", aes.encryptData(string(action, "rewardType"), key));
		}
		return answer.toString();
	}

	private static JsonObject action(String gameId, String aid) {
		String config = gameId == null ? null : configs.get(gameId);
		if (config == null || aid == null) {
			return null;
		}
		for (JsonElement action : JsonParser.parseString(config).getAsJsonObject().getAsJsonArray("actions")) {
			if (aid.equals(string(action.getAsJsonObject(), "aid"))) {
				return action.getAsJsonObject();
			}
		}
		return null;
	}

	private static boolean current(JsonObject action) {
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			Date today = format.parse(format.format(new Date()));
			return !today.before(format.parse(string(action, "start_date")))
					&& !today.after(format.parse(string(action, "end_date")));
		} catch (Exception e) {
			return false;
		}
	}

	private static List<String> rewarded(String gameId, String bsbId) {
		String list = value(gameId, bsbId, "rewarded");
		List<String> aids = new ArrayList<String>();
		if (list != null && list.length() > 2) {
			for (String aid : list.substring(1, list.length() - 1).split(",")) {
				aids.add(aid.trim());
			}
		}
		return aids;
	}

	private static void markRewarded(String gameId, String bsbId, String aid) {
		List<String> aids = rewarded(gameId, bsbId);
		aids.add(aid);
		setValue(gameId, bsbId, "rewarded", aids.toString());
	}

	private static String string(JsonObject object, String name) {
		JsonElement element = object.get(name);
		return element == null || element.isJsonNull() ? null : element.getAsString();
	}

	private static String decrypt(String value) {
		return aes.decryptData(value, key);
	}
}
