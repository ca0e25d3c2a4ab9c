/*
 * Stand-in for the Facebook SDK (a sign-in service): told when the person cancels a dialog.
 */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

	public FacebookOperationCanceledException() {
		super();
	}
}
