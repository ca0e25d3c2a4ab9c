package com.cydefen.sdk;

/**
 * How the answer to a request is delivered: to its Callback, or to the thread waiting in a Sync call.
 */
public enum SessionMode {
	AsyncMode,
	BlockingMode
}
