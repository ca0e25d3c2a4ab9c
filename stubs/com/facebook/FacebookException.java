/*
 * Stand-in for the Facebook SDK (a sign-in service): the error its sessions and dialogs report.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

	public FacebookException() {
		super();
	}

	public FacebookException(String message) {
		super(message);
	}
}
