package com.cydefen.sdk;

/**
 * Receives the events that the library notifies, on the main looper.
 */
public interface EventHandler {
	void handleEvent(Event event);
}
