/*
 * Checked exception with the four standard constructors, each forwarding its message and/or cause
 * unchanged to the Exception superclass.
 */
package com.dalsavia.games.social.exceptions;

public class StoryArgumentMissingException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public StoryArgumentMissingException(){
		
	}
	
	public StoryArgumentMissingException(String detailsMessage){
		super(detailsMessage);
	}
	
	public StoryArgumentMissingException(Throwable throwable){
		super(throwable);
	}
	
	public StoryArgumentMissingException(String detailsMessage, Throwable throwable){
		super(detailsMessage, throwable);
	}
}
