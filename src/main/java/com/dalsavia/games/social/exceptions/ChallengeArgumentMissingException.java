/*
 * Checked exception with the four usual constructors, each passing an optional message and cause
 * to Exception; no code here throws or declares it.
 */
package com.dalsavia.games.social.exceptions;

public class ChallengeArgumentMissingException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public ChallengeArgumentMissingException(){
		
	}
	
	public ChallengeArgumentMissingException(String detailMessage){
		super(detailMessage);
	}
	
	public ChallengeArgumentMissingException(Throwable throwable){
		super(throwable);
	}
	
	public ChallengeArgumentMissingException(String detailMessage, Throwable throwable){
		super(detailMessage, throwable);
	}
}
