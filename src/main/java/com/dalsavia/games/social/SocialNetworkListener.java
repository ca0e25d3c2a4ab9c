package com.dalsavia.games.social;

/**
 * An interface to listen for events of a social network.
 *
 */

public interface SocialNetworkListener {
	/**
	 * Callback for reporting login success
	 */
	void onLogin(SocialNetwork socialNetwork);

	
	/**
	 * Callback for reporting logout
	 */
	void onLogout(SocialNetwork socialNetwork);

	
	/**
	 * Callback for reporting any failure operation.
	 * @param e The exception that was thrown during the ongoing operation. 
	 */
	void onError(SocialNetwork socialNetwork, Exception e);


	/**
	 * Callback for reporting successful updation of new permissions.
	 */
	void onNewPermission(SocialNetwork socialNetwork);

	/**
	 * Callback for reporting current user details such as first name, last name etc were updated. 
	 */
	void onUpdateUser(SocialNetwork socialNetwork);

	
}
