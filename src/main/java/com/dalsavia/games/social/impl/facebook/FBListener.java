/*
 * Receives FBRequest results: the sent request id, or an FBError with a message.
 */
package com.dalsavia.games.social.impl.facebook;

public interface FBListener {
	public void onSuccess(String requestData);
	public void onError(FBError error,String errorData);
}
