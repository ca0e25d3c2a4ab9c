package com.dalsavia.games.client;

import com.dalsavia.games.client.model.KeyValueModel;
import com.wordnik.swagger.ApiException;

/**
 * The backend's store of tournament values (keys "GT_..."), changed only by compare-and-set.
 */
public class GametournamentApi extends BaseApi {

	public GametournamentApi() {
		super("gametournament");
	}

	public KeyValueModel get(String key) throws ApiException {
		return getValue(key);
	}

	/** Writes newvalue only while the stored value is still oldvalue; result STORE_CAS_WRITE_OK then. */
	public KeyValueModel compareset(String key, String oldvalue, String newvalue) throws ApiException {
		return (KeyValueModel) post("compareset", params("key", key, "oldvalue", oldvalue, "newvalue", newvalue),
				KeyValueModel.class);
	}
}
