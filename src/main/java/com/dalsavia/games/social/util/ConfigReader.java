package com.dalsavia.games.social.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * Static helpers that read SDK settings from the app's own string resources; every typed getter
 * reads the value as a string resource and parses it.
 */
public abstract class ConfigReader {

	// reference to our games client config file
	private static final String CONF_FILE = "games-sdk-config.xml";

	/**
	 * Returns the name of the games-sdk config file.
	 * 
	 * @return Name of the config file
	 */
	public static String getConfFileName() {
		return CONF_FILE;
	}

	/**
	 * Returns the resourceId of the client config variables
	 * 
	 * @param ctx
	 *            - The context of the caller, used to access resources
	 * @param className
	 *            - The class name in which the resourceId resides
	 * @param name
	 *            - The configuration parameter name to fetch.
	 * @return The resourceId for the resource, 0 if it does not exist
	 */
	private static int getResourceIdByName(Context ctx, String className,
			String name) {

		Resources res = ctx.getResources();
		String pkgName = ctx.getPackageName();

		// getIdentifier returns 0 when no resource of that name and type exists in the caller's
		// package.
		int resId = res.getIdentifier(name, className, pkgName);

		return resId;
	}

	/**
	 * Returns the string value of the client config variables
	 * 
	 * @param ctx
	 *            - The context of the caller, used to access resources
	 * @param conf
	 *            - The configuration parameter name to fetch.
	 * @return The value for the conf parameter
	 */
	public static String getString(Context ctx, String conf) {
		try {
			Resources res = ctx.getResources();
			// A missing name yields id 0, which makes getString throw NotFoundException and so
			// ends in the null return.
			int resource = getResourceIdByName(ctx, "string", conf);
			String value = res.getString(resource);
			return value;
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
		// Null means the setting is absent; callers must check before use.
		return null;
	}

	/**
	 * Returns a long value of the client config variables
	 * 
	 * @param ctx
	 *            - The context of the caller, used to access resources
	 * @param conf
	 *            - The configuration parameter name to fetch.
	 * @return The value for the conf parameter
	 */
	public static long getLong(Context ctx, String conf) {
		try {
			Resources res = ctx.getResources();
			int resource = getResourceIdByName(ctx, "string", conf);
			String value = res.getString(resource);
			// The value is stored as a string resource, so a typed resource of the same name is
			// not found here.
			return Long.parseLong(value);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		// -1 is returned both for a missing and for a non-numeric value, so a real setting of -1
		// cannot be told apart from a failure.
		return -1;
	}

	/**
	 * Returns the Integer value of the client config variables
	 * 
	 * @param ctx
	 *            - The context of the caller, used to access resources
	 * @param conf
	 *            - The configuration parameter name to fetch.
	 * @return The value for the conf parameter
	 */
	public static int getInteger(Context ctx, String conf) {
		try {
			Resources res = ctx.getResources();
			int resource = getResourceIdByName(ctx, "string", conf);
			String value = res.getString(resource);
			// Values outside the int range throw NumberFormatException and fall through to -1.
			return Integer.parseInt(value);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Returns the Boolean value of the client config variables
	 * 
	 * @param ctx
	 *            - The context of the caller, used to access resources
	 * @param conf
	 *            - The configuration parameter name to fetch.
	 * @return The value for the conf parameter
	 */
	public static boolean getBool(Context ctx, String conf) {

		try {
			Resources res = ctx.getResources();
			int resource = getResourceIdByName(ctx, "string", conf);
			String value = res.getString(resource);
			// Boolean.parseBoolean never throws: anything other than "true", ignoring case, gives
			// false.
			return Boolean.parseBoolean(value);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}

		// False is returned for a missing setting too, so absence reads the same as an explicit
		// "false".
		return false;
	}
}
