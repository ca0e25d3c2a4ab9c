/*
 * Gives the read-write key-value stores one shared surface. Each public method passes its
 * arguments unchanged to the matching inherited BaseApi helper (getValue, setValue, getValues or
 * setValues), and subclasses only choose the store name handed to the constructor.
 */
package com.dalsavia.games.client;

import com.dalsavia.games.client.model.KeyValueModel;
import com.dalsavia.games.client.model.MultiKeyValueModel;
import com.dalsavia.games.client.model.MultiStoreResultModel;
import com.dalsavia.games.client.model.StoreResultModel;
import com.wordnik.swagger.ApiException;

/**
 * A backend store that the app both reads and writes: get, set, mget and mset of up to ten keys.
 */
abstract class KeyValueApi extends BaseApi {

	/**
	 * UserApi passes "user" and GameuserApi passes "gameuser" here, and the name goes straight to
	 * BaseApi.
	 */
	KeyValueApi(String api) {
		super(api);
	}

	public KeyValueModel get(String key) throws ApiException {
		return getValue(key);
	}

	public StoreResultModel set(String key, String value) throws ApiException {
		return setValue(key, value);
	}

	/**
	 * The ten key slots are fixed. A caller with fewer keys leaves the unused slots null, as
	 * UserStorageToken does for a short last batch.
	 */
	public MultiKeyValueModel mget(String key1, String key2, String key3, String key4, String key5,
			String key6, String key7, String key8, String key9, String key10) throws ApiException {
		return getValues(key1, key2, key3, key4, key5, key6, key7, key8, key9, key10);
	}

	/**
	 * Keys and values go in pairs, key1 with value1 and so on, so a key and its value must sit in
	 * the same slot number.
	 */
	public MultiStoreResultModel mset(String key1, String value1, String key2, String value2, String key3, String value3,
			String key4, String value4, String key5, String value5, String key6, String value6, String key7, String value7,
			String key8, String value8, String key9, String value9, String key10, String value10) throws ApiException {
		return setValues(key1, value1, key2, value2, key3, value3, key4, value4, key5, value5, key6, value6,
				key7, value7, key8, value8, key9, value9, key10, value10);
	}
}
