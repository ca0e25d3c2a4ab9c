package com.dalsavia.games.client;

/**
 * The backend's store of the user's per-game values (keys "GU_...").
 */
public class GameuserApi extends KeyValueApi {

	public GameuserApi() {
		super("gameuser");
	}
}
