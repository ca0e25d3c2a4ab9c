package com.cydefen.sdk;

/**
 * Hands out the one Session of the process.
 */
public class SessionFactory {
	private static final Session s_session = new SessionImpl();

	public static Session getSession() {
		return s_session;
	}
}
