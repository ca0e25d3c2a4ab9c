/*
 * Checked exception with message and cause constructors; AbstractSocialNetwork throws it from
 * postStory and sendChallenge with a fixed message.
 */
package com.dalsavia.games.social.exceptions;

public class MethodNotSupportedException extends Exception{

	private static final long serialVersionUID = 1L;
	public MethodNotSupportedException(){
		
	}
	
	public MethodNotSupportedException(String detailMessage){
		super(detailMessage);
	}
	
	public MethodNotSupportedException(Throwable throwable){
		super(throwable);
	}
	
	public MethodNotSupportedException(String detailMessage, Throwable throwable){
		super(detailMessage,throwable);
	}
	
}
