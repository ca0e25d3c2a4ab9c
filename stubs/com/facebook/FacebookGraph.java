/*
 * The stand-in Facebook SDK's graph: the people, friendships and app users that a run or a test
 * sets up, and what the app posted (Open Graph actions, photos, app requests). It answers the
 * stand-in's Requests (the person signed in as "me", "me/friends", FQL on the user and friend
 * tables, posts to "me/photos" and "me/<namespace>:<action>") and the request dialog's sends.
 */
package com.facebook;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookGraph {

	private static final Pattern SELECT = Pattern.compile("(?is)\\s*select\\s+(.+?)\\s+from\\s+(\\w+)\\s+where\\s+(.+)");
	private static final Pattern IN = Pattern.compile("(?is)\\s*(\\w+)\\s+in\\s*\\((.*)\\)\\s*");
	private static final Pattern EQUALS = Pattern.compile("(?is)\\s*(\\w+)\\s*=\\s*(.+?)\\s*");

	private static final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
	private static final Map<String, Set<String>> friends = new LinkedHashMap<String, Set<String>>();
	private static final Set<String> appUsers = new HashSet<String>();
	private static final Set<String> tokens = new HashSet<String>();
	private static String me;
	private static long lastId;

	public static final List<JSONObject> actions = Collections.synchronizedList(new ArrayList<JSONObject>());
	public static final List<JSONObject> photos = Collections.synchronizedList(new ArrayList<JSONObject>());
	public static final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<JSONObject>());

	/** Empties the graph and forgets the active session. */
	public static synchronized void reset() {
		users.clear();
		friends.clear();
		appUsers.clear();
		tokens.clear();
		me = null;
		actions.clear();
		photos.clear();
		requests.clear();
		Session.setActiveSession(null);
	}

	/** A person, with field name and value pairs (first_name, last_name, birthday as MM/DD/YYYY, email, gender, ...). */
	public static synchronized void addUser(String id, boolean appUser, String... fields) {
		JSONObject user = new JSONObject();
		try {
			user.put("id", id);
			for (int i = 0; i + 1 < fields.length; i += 2) {
				user.put(fields[i], fields[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		users.put(id, user);
		if (appUser) {
			appUsers.add(id);
		}
	}

	public static synchronized void befriend(String id, String... friendIds) {
		for (String friendId : friendIds) {
			friendsOf(id).add(friendId);
			friendsOf(friendId).add(id);
		}
	}

	/** The person signed in to Facebook on this device. */
	public static synchronized void signInAs(String id) {
		me = id;
	}

	private static Set<String> friendsOf(String id) {
		Set<String> set = friends.get(id);
		if (set == null) {
			set = new LinkedHashSet<String>();
			friends.put(id, set);
		}
		return set;
	}

	private static String nextId() {
		return String.valueOf(++lastId);
	}

	/** Signing in to the app makes the person its user; gives a new token, or null with nobody signed in. */
	static synchronized String signIn(String applicationId) {
		if (me == null) {
			return null;
		}
		appUsers.add(me);
		String token = applicationId + "|" + me + "|" + nextId();
		tokens.add(token);
		return token;
	}

	static synchronized Response answer(Request request) {
		Session session = request.getSession();
		if (session == null || !session.isOpened() || !tokens.contains(session.getAccessToken())) {
			return error(request, FacebookRequestError.Category.AUTHENTICATION_REOPEN_SESSION, "Session is not open");
		}
		String[] pathAndQuery = request.getGraphPath().replaceFirst("^/", "").split("\\?", 2);
		String path = pathAndQuery[0].replaceFirst("/$", "");
		Bundle params = request.getParameters();
		if (pathAndQuery.length > 1) {
			Uri query = Uri.parse("https://graph.facebook.com/?" + pathAndQuery[1]);
			for (String name : query.getQueryParameterNames()) {
				params.putString(name, query.getQueryParameter(name));
			}
		}
		String token = params.getString("access_token");
		if (token != null && !token.equals(session.getAccessToken())) {
			return error(request, FacebookRequestError.Category.AUTHENTICATION_REOPEN_SESSION, "Invalid OAuth access token");
		}
		try {
			if (request.getHttpMethod() == HttpMethod.GET) {
				if (path.equals("me")) {
					return new Response(request, me(session.getPermissions()), null);
				}
				if (path.equals("me/friends")) {
					return data(request, myFriends(params.getString("limit")));
				}
				if (path.equals("fql")) {
					return data(request, select(params.getString("q")));
				}
			} else if (request.getHttpMethod() == HttpMethod.POST && path.startsWith("me/")) {
				if (!session.getPermissions().contains("publish_actions")) {
					return error(request, FacebookRequestError.Category.PERMISSION, "(#200) Requires extended permission: publish_actions");
				}
				if (path.equals("me/photos")) {
					return postPhoto(request, (Bitmap) params.getParcelable("picture"));
				}
				if (path.indexOf(':') > 0) {
					return postAction(request, path.substring(3), params);
				}
			}
		} catch (IllegalArgumentException e) {
			return error(request, FacebookRequestError.Category.BAD_REQUEST, e.getMessage());
		} catch (JSONException e) {
			return error(request, FacebookRequestError.Category.OTHER, e.getMessage());
		}
		return error(request, FacebookRequestError.Category.BAD_REQUEST, "Unknown path components: /" + path);
	}

	/** The person's fields; email and birthday only with the permission for them. */
	private static JSONObject me(List<String> permissions) throws JSONException {
		JSONObject user = new JSONObject(users.get(me).toString());
		if (!permissions.contains("email")) {
			user.remove("email");
		}
		if (!permissions.contains("user_birthday")) {
			user.remove("birthday");
		}
		return user;
	}

	private static List<JSONObject> myFriends(String limit) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		int max = limit == null ? Integer.MAX_VALUE : Integer.parseInt(limit);
		for (String id : friendsOf(me)) {
			if (list.size() < max) {
				list.add(new JSONObject().put("id", id));
			}
		}
		return list;
	}

	private static Response postPhoto(Request request, Bitmap picture) throws JSONException {
		if (picture == null) {
			return error(request, FacebookRequestError.Category.BAD_REQUEST, "(#324) Requires upload file");
		}
		String id = nextId();
		photos.add(new JSONObject().put("id", id).put("from", me)
				.put("width", picture.getWidth()).put("height", picture.getHeight()));
		return new Response(request, new JSONObject().put("id", id).put("post_id", me + "_" + id), null);
	}

	private static Response postAction(Request request, String type, Bundle params) throws JSONException {
		String id = nextId();
		JSONObject action = new JSONObject().put("id", id).put("from", me).put("type", type);
		for (String name : params.keySet()) {
			action.put(name, String.valueOf(params.get(name)));
		}
		actions.add(action);
		return new Response(request, new JSONObject().put("id", id), null);
	}

	/**
	 * The request dialog's send: to the people named in "to", else to every friend that the
	 * "filters" (app_users, app_non_users) let through. Nobody to send to sends nothing.
	 */
	public static synchronized Bundle sendRequests(Session session, Bundle params) {
		if (!session.isOpened()) {
			throw new FacebookException("Session is not open");
		}
		List<String> to = new ArrayList<String>();
		if (params.getString("to") != null) {
			Collections.addAll(to, params.getString("to").split("\\s*,\\s*"));
		} else {
			String filters = params.getString("filters");
			for (String id : friendsOf(me)) {
				if (filters == null || filters.equals("app_users") == appUsers.contains(id)) {
					to.add(id);
				}
			}
		}
		Bundle values = new Bundle();
		if (to.isEmpty()) {
			return values;
		}
		String id = nextId();
		try {
			requests.add(new JSONObject().put("id", id).put("from", me).put("to", new JSONArray(to))
					.put("message", params.getString("message")));
		} catch (JSONException e) {
			throw new FacebookException(e.getMessage());
		}
		values.putString("request", id);
		for (int i = 0; i < to.size(); i++) {
			values.putString("to[" + i + "]", to.get(i));
		}
		return values;
	}

	/** FQL: select columns from the user or friend table where conditions joined by "and" hold. */
	private static List<JSONObject> select(String query) throws JSONException {
		Matcher m = SELECT.matcher(query == null ? "" : query);
		if (!m.matches()) {
			throw new IllegalArgumentException("Parser error: " + query);
		}
		String[] columns = m.group(1).trim().split("\\s*,\\s*");
		List<String> conditions = splitAnd(m.group(3));
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (JSONObject row : table(m.group(2).toLowerCase())) {
			boolean holds = true;
			for (String condition : conditions) {
				holds = holds && holds(row, condition);
			}
			if (holds) {
				JSONObject selected = new JSONObject();
				for (String column : columns) {
					if (!row.has(column)) {
						throw new IllegalArgumentException("Unknown column " + column);
					}
					selected.put(column, row.get(column));
				}
				result.add(selected);
			}
		}
		return result;
	}

	private static List<JSONObject> table(String name) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		// Only the user and friend tables, with the columns built here, are answered; Facebook's
		// FQL served many more tables and columns.
		if (name.equals("user")) {
			for (JSONObject user : users.values()) {
				JSONObject row = new JSONObject().put("uid", user.getString("id"))
						.put("is_app_user", appUsers.contains(user.getString("id")));
				for (String column : new String[] {"first_name", "middle_name", "last_name", "username", "email"}) {
					row.put(column, user.optString(column, ""));
				}
				rows.add(row.put("sex", user.optString("gender", "")));
			}
		} else if (name.equals("friend")) {
			for (Map.Entry<String, Set<String>> entry : friends.entrySet()) {
				for (String friend : entry.getValue()) {
					rows.add(new JSONObject().put("uid1", entry.getKey()).put("uid2", friend));
				}
			}
		} else {
			throw new IllegalArgumentException("Unknown table " + name);
		}
		return rows;
	}

	private static List<String> splitAnd(String where) {
		List<String> parts = new ArrayList<String>();
		int depth = 0;
		int start = 0;
		String lower = where.toLowerCase();
		for (int i = 0; i < where.length(); i++) {
			char c = where.charAt(i);
			depth += c == '(' ? 1 : c == ')' ? -1 : 0;
			// Only conditions joined by "and" are understood here; FQL also accepted "or", "not"
			// and functions.
			if (depth == 0 && lower.startsWith(" and ", i)) {
				parts.add(where.substring(start, i));
				start = i + 5;
			}
		}
		parts.add(where.substring(start));
		return parts;
	}

	private static boolean holds(JSONObject row, String condition) throws JSONException {
		Matcher in = IN.matcher(condition);
		if (in.matches()) {
			Set<String> values = new HashSet<String>();
			String inner = in.group(2).trim();
			if (SELECT.matcher(inner).matches()) {
				for (JSONObject selected : select(inner)) {
					Iterator<String> keys = selected.keys();
					values.add(selected.getString(keys.next()));
				}
			} else {
				for (String value : inner.split(",")) {
					values.add(literal(value));
				}
			}
			return values.contains(row.getString(in.group(1)));
		}
		Matcher equals = EQUALS.matcher(condition);
		if (equals.matches()) {
			return literal(equals.group(2)).equals(row.getString(equals.group(1)));
		}
		return row.getBoolean(condition.trim());
	}

	private static String literal(String value) {
		value = value.trim();
		// me() is the only FQL function this stub resolves; any other text is taken as a literal
		// with its quotes stripped.
		if (value.equalsIgnoreCase("me()")) {
			return me;
		}
		return value.replaceAll("^['\"]|['\"]$", "");
	}

	private static Response data(Request request, List<JSONObject> rows) throws JSONException {
		return new Response(request, new JSONObject().put("data", new JSONArray(rows)), null);
	}

	private static Response error(Request request, FacebookRequestError.Category category, String message) {
		return new Response(request, null, new FacebookRequestError(category, message));
	}
}
