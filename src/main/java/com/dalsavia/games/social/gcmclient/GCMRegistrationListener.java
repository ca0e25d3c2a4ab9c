/*
 * Registration outcomes: GCM and GCMService report a new or existing id, a failure, or
 * unregistration.
 */
package com.dalsavia.games.social.gcmclient;

public interface GCMRegistrationListener {

	public void onGCMRegistered(String deviceId) ;
	
	public void onGCMRegistrationError(Exception error);
	
	public void onGCMUnRegistered();
	
}
