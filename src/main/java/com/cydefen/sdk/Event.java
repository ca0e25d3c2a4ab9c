package com.cydefen.sdk;

/**
 * An event that the library notifies on its own, outside any request.
 */
public class Event {
	/** The application received an auth token from the Tango application. */
	public static final int AUTHENTICATED = 1;
	/** The device moved to another network. */
	public static final int NETWORK_CHANGED = 2;

	public final int eventCode;

	public Event(int eventCode) {
		this.eventCode = eventCode;
	}
}
