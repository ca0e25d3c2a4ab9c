/*
 * Stand-in for the GCM client library's registrar and for the push service behind it. Registering
 * makes a new registration id for the app and answers, as the push service does, with a
 * REGISTRATION broadcast to the app's own receiver (GCMBroadcastReceiver), which hands it on to the
 * app's GCMBaseIntentService; that service keeps the id here and calls onRegistered. A missing
 * sender id is answered with the error INVALID_SENDER. The state lives in the app's preferences.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	public static final long DEFAULT_ON_SERVER_LIFESPAN_MS = 1000L * 3600 * 24 * 7;
	static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** Every device here has the push service. */
	public static void checkDevice(Context context) {
	}

	/** Fails unless the app declares a receiver for the push service's REGISTRATION answers. */
	public static void checkManifest(Context context) {
		Intent answer = new Intent(INTENT_REGISTRATION).setPackage(context.getPackageName());
		if (context.getPackageManager().queryBroadcastReceivers(answer, 0).isEmpty()) {
			throw new IllegalStateException("No receiver for " + INTENT_REGISTRATION);
		}
	}

	public static void register(Context context, String... senderIds) {
		Intent answer = new Intent(INTENT_REGISTRATION);
		if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
			answer.putExtra(EXTRA_ERROR, "INVALID_SENDER");
		} else {
			answer.putExtra(EXTRA_REGISTRATION_ID, context.getPackageName() + ":" + UUID.randomUUID());
		}
		send(context, answer);
	}

	/** The push service drops the registration at once and then tells the app. */
	public static void unregister(Context context) {
		String regId = getRegistrationId(context);
		setRegistrationId(context, "");
		send(context, new Intent(INTENT_REGISTRATION).putExtra(EXTRA_UNREGISTERED, regId));
	}

	private static void send(Context context, Intent answer) {
		answer.setPackage(context.getPackageName());
		answer.addCategory(context.getPackageName());
		context.sendBroadcast(answer);
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	public static boolean isRegistered(Context context) {
		return getRegistrationId(context).length() > 0;
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean("onServer", flag).commit();
	}

	public static void setRegisterOnServerLifespan(Context context, long lifespan) {
		prefs(context).edit().putLong("onServerLifeSpan", lifespan).commit();
	}

	/** The library's retry receiver is not kept here, so there is nothing to release. */
	public static void onDestroy(Context context) {
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
