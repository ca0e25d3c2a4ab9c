package com.dalsavia.games.client;

import com.dalsavia.games.client.model.KeyValueModel;
import com.dalsavia.games.client.model.MultiKeyValueModel;
import com.dalsavia.games.client.model.MultiStoreResultModel;
import com.dalsavia.games.client.model.StoreResultModel;
import com.wordnik.swagger.ApiException;
import com.wordnik.swagger.ApiInvoker;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Common part of the backend clients. Every call goes to basePath + "/" + api + "/" + operation:
 * reads are GETs with query parameters, writes POSTs with a form (or a JSON body), and the answer
 * is JSON. A call the server did not answer with 200 throws an ApiException.
 */
abstract class BaseApi {
	private String basePath = "https://prod-web.example/api";
	private final String api;

	BaseApi(String api) {
		this.api = api;
	}

	public String getBasePath() {
		return basePath;
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	/** Name and value pairs, in order; a null value leaves its name out. */
	static Map<String, String> params(String... namesAndValues) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			if (namesAndValues[i + 1] != null) {
				params.put(namesAndValues[i], namesAndValues[i + 1]);
			}
		}
		return params;
	}

	Object call(String operation, String method, Map<String, String> query, Object body, String containerType, Class cls) throws ApiException {
		String response = ApiInvoker.getInstance().invokeAPI(basePath, "/" + api + "/" + operation, method,
				query, body, new HashMap<String, String>());
		if (response == null) {
			return null;
		}
		return ApiInvoker.deserialize(response, containerType, cls);
	}

	Object post(String operation, Object body, Class cls) throws ApiException {
		return call(operation, "POST", new HashMap<String, String>(), body, "", cls);
	}

	KeyValueModel getValue(String key) throws ApiException {
		return (KeyValueModel) call("get", "GET", params("key", key), null, "", KeyValueModel.class);
	}

	StoreResultModel setValue(String key, String value) throws ApiException {
		return (StoreResultModel) post("set", params("key", key, "value", value), StoreResultModel.class);
	}

	/** The keys go as key1..keyN; the answer holds one entry for each key that is not empty. */
	MultiKeyValueModel getValues(String... keys) throws ApiException {
		Map<String, String> query = new LinkedHashMap<String, String>();
		for (int i = 0; i < keys.length; i++) {
			if (keys[i] != null) {
				query.put("key" + (i + 1), keys[i]);
			}
		}
		return (MultiKeyValueModel) call("mget", "GET", query, null, "", MultiKeyValueModel.class);
	}

	/** Key and value pairs go as key1, value1 .. keyN, valueN; pairs with a null key are left out. */
	MultiStoreResultModel setValues(String... keysAndValues) throws ApiException {
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			if (keysAndValues[i] != null) {
				int n = i / 2 + 1;
				form.put("key" + n, keysAndValues[i]);
				if (keysAndValues[i + 1] != null) {
					form.put("value" + n, keysAndValues[i + 1]);
				}
			}
		}
		return (MultiStoreResultModel) post("mset", form, MultiStoreResultModel.class);
	}
}
