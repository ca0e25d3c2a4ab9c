package com.cydefen.sdk;

/**
 * Receives the Response to an asynchronous request, on the main looper.
 */
public interface Callback {
	void process(Response response);
}
