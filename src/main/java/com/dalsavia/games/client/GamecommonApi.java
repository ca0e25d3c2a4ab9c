package com.dalsavia.games.client;

import com.dalsavia.games.client.model.KeyValueModel;
import com.dalsavia.games.client.model.MultiKeyValueModel;
import com.wordnik.swagger.ApiException;

/**
 * The backend's store of the values a game shares between all its users (keys "G_...").
 */
public class GamecommonApi extends BaseApi {

	public GamecommonApi() {
		super("gamecommon");
	}

	public KeyValueModel get(String key) throws ApiException {
		return getValue(key);
	}

	public MultiKeyValueModel mget(String key1, String key2, String key3, String key4, String key5,
			String key6, String key7, String key8, String key9, String key10) throws ApiException {
		return getValues(key1, key2, key3, key4, key5, key6, key7, key8, key9, key10);
	}
}
