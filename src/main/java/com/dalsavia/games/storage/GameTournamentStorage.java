/*
 * Storage for tournament data that only hands BaseStorage the "GT_" key prefix and adds nothing
 * else.
 */
package com.dalsavia.games.storage;

import android.content.Context;

import com.dalsavia.games.social.exceptions.IncompleteConfigException;

public class GameTournamentStorage extends BaseStorage {

	private static final String KEY_PREFIX = "GT_";

	public GameTournamentStorage(Context ctx) throws IncompleteConfigException {
		super(ctx, KEY_PREFIX);
	}

}
