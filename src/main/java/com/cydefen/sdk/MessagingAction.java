package com.cydefen.sdk;

/**
 * What a message opens on one platform when its recipient taps it.
 */
public class MessagingAction {
	private final String url;

	public MessagingAction(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
