/*
 * Checked exception with the standard no-arg, message, cause and message-plus-cause constructors,
 * which hand their arguments straight to Exception.
 */
package com.dalsavia.games.social.exceptions;

public class IllegalLoginStateException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public IllegalLoginStateException(){
		
	}
	
	public IllegalLoginStateException(String detailMessage){
		super(detailMessage);
	}
	
	public IllegalLoginStateException(Throwable throwable){
		super(throwable);
	}
	
	public IllegalLoginStateException(String detailMessage, Throwable throwable){
		super(detailMessage, throwable);
	}

}
