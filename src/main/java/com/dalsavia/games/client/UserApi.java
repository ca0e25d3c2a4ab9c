package com.dalsavia.games.client;

/**
 * The backend's store of the user's values (keys "U_...").
 */
public class UserApi extends KeyValueApi {

	public UserApi() {
		super("user");
	}
}
