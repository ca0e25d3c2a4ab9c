/*
 * Checked exception offering empty, message, cause and message-with-cause constructors, all
 * delegating to Exception with no extra state.
 */
package com.dalsavia.games.social.exceptions;

public class UserStorageNotInitializedException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public UserStorageNotInitializedException(){
		
	}
	
	public UserStorageNotInitializedException(String detailMessage){
		super(detailMessage);
	}
	
	public UserStorageNotInitializedException(Throwable throwable){
		super(throwable);
	}
	
	public UserStorageNotInitializedException(String detailMessage, Throwable throwable){
		super(detailMessage, throwable);
	}

}
