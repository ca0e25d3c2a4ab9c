/*
 * Checked exception with message and cause constructors; the login methods of BSBGamesSDK declare
 * it in their throws clauses.
 */
package com.dalsavia.games.social.exceptions;

public class IncompleteConfigException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	public IncompleteConfigException(){
		
	}
	
	public IncompleteConfigException(String detailMessage){
		super(detailMessage);
	}
	
	public IncompleteConfigException(Throwable throwable){
		super(throwable);
	}
	
	public IncompleteConfigException(String detailMessage, Throwable throwable){
		super(detailMessage, throwable);
	}
	

}
