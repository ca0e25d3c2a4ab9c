/*
 * Checked exception wrapping an optional message and cause, built through the four constructors
 * that delegate to Exception.
 */
package com.dalsavia.games.social.exceptions;

public class NetworkErrorException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	public NetworkErrorException(){
		
	}
	
	public NetworkErrorException(String detailsMessage){
		super(detailsMessage);
	}
	
	public NetworkErrorException(Throwable throwable){
		super(throwable);
	}
	
	public NetworkErrorException(String detailMessage, Throwable throwable){
		super(detailMessage, throwable);
	}

}
