/*
 * Merges new push tokens into each user's stored token list in the backend user store. storeTokens
 * walks the given nids in batches and builds each nid's storage key. It reads all keys of a batch
 * with one mget, merges each stored list with that nid's new tokens, and writes the batch back
 * with one mset. Token lists go to and from the store through DuckTypeConvertor.
 */
package com.dalsavia.games.social.userstorage;

import com.dalsavia.games.client.UserApi;
import com.dalsavia.games.client.model.KeyValueModel;
import com.dalsavia.games.client.model.MultiKeyValueModel;
import com.dalsavia.games.client.model.MultiStoreResultModel;
import com.dalsavia.games.social.SocialUserAttribute;
import com.dalsavia.games.social.util.UserKey;
import com.dalsavia.games.util.ducktype.DuckTypeConvertor;
import com.wordnik.swagger.ApiException;
import com.wordnik.swagger.ApiInvoker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Reads and writes each user's token list on the backend under the key
 * "<user data key>.<USER_TOKEN name>", in batches of MULTI_KEY_SIZE nids. A new token replaces the
 * stored token of the same network and app ("network|app|..."); other stored tokens are kept.
 */
public class UserStorageToken {
	/**
	 * Must match the ten key slots of KeyValueApi.mget and mset, since the calls below index the
	 * arrays up to 9 by hand.
	 */
	private static final int MULTI_KEY_SIZE = 10;
	private UserApi mUserApi = null;

	public UserStorageToken(String basepath) {
		// Each instance owns its own UserApi, pointed at the given base path.
		mUserApi = new UserApi();
		mUserApi.setBasePath(basepath);
	}

	/**
	 * The owner is the text before the second '|'. For "GCM|app1|abc" the pipes sit at 3 and 8, so
	 * the owner is "GCM|app1". With one pipe or none, the second indexOf returns -1 and the whole
	 * token is its own owner.
	 */
	private static String getTokenOwner(String token) {
		int appEnd = token.indexOf('|', token.indexOf('|') + 1);
		return appEnd < 0 ? token : token.substring(0, appEnd);
	}

	/**
	 * New tokens come first, in their given order. A stored token is kept only when no new token
	 * shares its owner and it is not already in the list. Example: stored [A|x|1, B|y|2] and new
	 * [A|x|3] give [A|x|3, B|y|2].
	 */
	private List<String> mergeTokenLists(List<String> storedTokens, List<String> newTokens) {
		List<String> updatedTokens = new ArrayList<String>(newTokens);
		Set<String> owners = new HashSet<String>();
		for (String token : newTokens) {
			owners.add(getTokenOwner(token));
		}
		for (String token : storedTokens) {
			if (!owners.contains(getTokenOwner(token)) && !updatedTokens.contains(token)) {
				updatedTokens.add(token);
			}
		}
		return updatedTokens;
	}

	/**
	 * Returns an empty list when the reply is null, lacks the key, or the read did not give
	 * STORE_READ_OK with a value, so a first write starts from nothing. The reply entry arrives as
	 * a plain map, so it is turned back into JSON and deserialized into a KeyValueModel before its
	 * result is checked.
	 */
	private List<String> getStoredTokens(MultiKeyValueModel stored, String key) throws ApiException {
		List<String> tokens = null;
		if (stored != null && stored.getValues() != null && stored.getValues().containsKey(key)) {
			Map<?, ?> mValue = (Map<?, ?>) stored.getValues().get(key);
			StorageKeyValueModel keyValue = new StorageKeyValueModel((KeyValueModel) ApiInvoker.deserialize(
					new JSONObject(mValue).toString(), "", KeyValueModel.class));
			if ("STORE_READ_OK".equals(keyValue.getResult()) && keyValue.getBytevalue() != null) {
				// The stored value is assumed to decode to a list of strings; the cast is
				// unchecked.
				tokens = (List<String>) DuckTypeConvertor.valueOf(keyValue.getBytevalue());
			}
		}
		return tokens == null ? new ArrayList<String>() : tokens;
	}

	/**
	 * A null or empty map is a no-op.
	 * 
	 * @throws ApiException
	 *             when the backend does not take a batch
	 */
	public void storeTokens(Map<String, List<String>> mapNidTokens) throws ApiException {
		if (mapNidTokens == null || mapNidTokens.isEmpty()) {
			return;
		}
		List<String> nids = new ArrayList<String>(mapNidTokens.keySet());
		for (int start = 0; start < nids.size(); start += MULTI_KEY_SIZE) {
			// Fresh arrays for each batch leave the unused slots null, which is how a short last
			// batch passes fewer than ten keys. For example, 23 nids give batches starting at 0,
			// 10 and 20, and the last one fills k[0] to k[2].
			String[] k = new String[MULTI_KEY_SIZE];
			String[] v = new String[MULTI_KEY_SIZE];
			for (int i = 0; i < MULTI_KEY_SIZE && start + i < nids.size(); i++) {
				k[i] = UserKey.getUserDataKeyFromUserNid(nids.get(start + i)) + '.'
						+ SocialUserAttribute.USER_TOKEN.getName();
			}
			MultiKeyValueModel stored = mUserApi.mget(k[0], k[1], k[2], k[3], k[4], k[5], k[6], k[7], k[8], k[9]);
			// The loop stops at the first null key, so only filled slots get a merged value and
			// the rest of v stays null.
			for (int i = 0; i < MULTI_KEY_SIZE && k[i] != null; i++) {
				// Slot i holds nid start + i, which keeps each merged value paired with its own
				// key.
				v[i] = DuckTypeConvertor.valueOf(mergeTokenLists(getStoredTokens(stored, k[i]),
						mapNidTokens.get(nids.get(start + i))));
			}
			MultiStoreResultModel result = mUserApi.mset(k[0], v[0], k[1], v[1], k[2], v[2], k[3], v[3], k[4], v[4],
					k[5], v[5], k[6], v[6], k[7], v[7], k[8], v[8], k[9], v[9]);
			// Only a null reply counts as failure here. Batches already written are not undone
			// when a later batch throws.
			if (result == null) {
				throw new ApiException(UserStorageClient.STORE_WRITE_FAILED, "Store Write failed");
			}
		}
	}
}
