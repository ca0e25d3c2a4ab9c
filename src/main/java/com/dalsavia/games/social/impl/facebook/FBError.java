/*
 * Names the kinds of Facebook request failure passed to FBListener.onError, with constants named
 * after FacebookRequestError categories plus the request outcomes FBRequest reports itself.
 */
package com.dalsavia.games.social.impl.facebook;

import com.facebook.FacebookRequestError;

public enum FBError {
	AUTHENTICATION_RETRY ("AUTHENTICATION_RETRY"),
    AUTHENTICATION_REOPEN_SESSION ("AUTHENTICATION_REOPEN_SESSION"),
    PERMISSION ("PERMISSION"),
    SERVER ("SERVER"),
    THROTTLING ("THROTTLING"),
    OTHER ("OTHER"),
    BAD_REQUEST ("BAD_REQUEST"),
    CLIENT ("CLIENT"),
    REQUEST_CANCELED ("REQUEST_CANCELED"),
    REQUEST_NETWORK_ERROR ("RQUEST_NETWORK_ERROR"),
    REQUEST_SESSION_ERROR ("REQUEST_SESSION_ERROR");
 
	private String name;
	
	FBError(String name) {
	    this.name = name;
	}
	
	public String toString() {
		return name;
	}
	
	/**
	 * Matches by constant name, so a category without a same-named constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	public static FBError toFBError(FacebookRequestError.Category category) {
		return FBError.valueOf(category.name());
	}
	
	public static void main(String[] args) {
		System.out.println("Hello world");
		System.out.println(FBError.toFBError(FacebookRequestError.Category.AUTHENTICATION_REOPEN_SESSION).toString());
	}
}
