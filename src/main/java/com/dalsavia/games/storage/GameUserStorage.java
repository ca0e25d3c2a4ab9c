/*
 * Keeps per-user game key/value pairs in the local USER_GAME table and falls back to the remote
 * GameuserApi when a key is not found locally. The constructor needs a non-blank user id from the
 * base class and points the API client at the base path. get looks up both the encrypted and the
 * plain form of a key locally, then asks the API and caches any usable value through set. loadData
 * answers straight from the table only when every requested key is local and a listener is set.
 * Otherwise MultiGetUserGameAsync fetches all the keys in batches of ten, collects them in the
 * shared mKeyValueMap, bulk-inserts them and reports through the listener.
 */
package com.dalsavia.games.storage;

import android.content.Context;
import android.os.AsyncTask;

import com.dalsavia.games.client.GameuserApi;
import com.dalsavia.games.client.model.KeyValueModel;
import com.dalsavia.games.client.model.MultiKeyValueModel;
import com.dalsavia.games.social.exceptions.IncompleteConfigException;
import com.dalsavia.games.social.exceptions.UserStorageNotInitializedException;
import com.dalsavia.games.social.userstorage.StorageKeyValueModel;
import com.dalsavia.games.social.util.Logger;
import com.dalsavia.games.social.util.NetConnection;
import com.dalsavia.games.util.ducktype.DuckTypeConvertor;
import com.wordnik.swagger.ApiException;
import com.wordnik.swagger.ApiInvoker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class GameUserStorage extends BaseStorage {
	private static final String KEY_PREFIX = "GU_";
	/**
	 * The remote mget takes exactly ten keys, so key lists are padded with nulls to a multiple of
	 * this size.
	 */
	private static final int KEYS_BATCH_SIZE = 10;

	/**
	 * Filled by the async task's storeKeyValue and read in onPostExecute. It is cleared only on a
	 * failed load, so entries from earlier successful loads stay in it.
	 */
	private Map<String, String> mKeyValueMap = null;
	private StorageListener mGameUserStorageListener = null;

	private GameuserApi mGameuserApi = null;

	public GameUserStorage(Context ctx, StorageListener storageListener)
			throws IncompleteConfigException,
			UserStorageNotInitializedException {

		super(ctx, KEY_PREFIX);
		// mBSBId is set by the base constructor. A blank id aborts construction before any field
		// here is assigned.
		if (StringUtils.isBlank(mBSBId))
			throw new UserStorageNotInitializedException(
					"BSB User not found. Did you miss BSB.Login or BSB.getCurrentUser ");

		mKeyValueMap = new HashMap<String, String>();
		mGameUserStorageListener = storageListener;
		mGameuserApi = new GameuserApi();
		mGameuserApi.setBasePath(mBasePath);

	}

	public void loadData(Map<String, String> keyValue) {

		// Copying into a HashSet drops duplicate keys and keeps removeAll from touching the
		// caller's map.
		Set<String> keysSet = new HashSet<String>(keyValue.keySet());
		List<String> keysList = new ArrayList<String>(keysSet);

		Map<String, String> localFetchedKeyValue = getDBController()
				.multiGetKeys(keysList, DataTable.USER_GAME);
		// After this, keysSet holds only the keys that are absent from the local table.
		keysSet.removeAll(localFetchedKeyValue.keySet());

		// With a null listener this branch is skipped, so a fully local request still starts the
		// remote fetch.
		if (keysSet.size() == 0 && mGameUserStorageListener != null) {

			mGameUserStorageListener
					.onGameUserDataLoaded(localFetchedKeyValue);
			return;
		}

		// The full keysList is sent, including keys already found locally, so every key is fetched
		// again.
		new MultiGetUserGameAsync().execute(keysList);

	}

	@Override
	public String get(String Key, String defaultValue) throws StorageException {
		String valuedata = null, _key_encrypt;

		// Encrypting the "Key"
		try{
		StorageEncryptionUtil ec = new StorageEncryptionUtil();
		_key_encrypt = ec.encrypt(Key);

		List<String> keys = new ArrayList<String>();

		// Both forms are queried because a row may be stored under either. When both exist, the
		// plain key wins.
		keys.add(_key_encrypt);
		keys.add(Key);

		String queriedValue = null;
		Map<String, String> queryResult = getDBController().multiGetKeys(keys,
				DataTable.USER_GAME);

		if (queryResult != null && queryResult.size() > 0) {
			if (queryResult.keySet().contains(Key)) {
				queriedValue = queryResult.get(Key);
			} else if (queryResult.keySet().contains(_key_encrypt)) {
				queriedValue = queryResult.get(_key_encrypt);
			}
		}

		// A local hit returns here. Any exception in the local lookup falls through to the network
		// path.
		if (queriedValue != null)
			return queriedValue;
		}
		catch (Exception e) {
			e.printStackTrace();
			
		}
		if (NetConnection.haveNetworkConnection(getContext())) {
			try {
				StorageKeyValueModel keyValue = new StorageKeyValueModel(
						mGameuserApi.get(Key));
				String data = getValueFromKeyValueModel(keyValue);
				// The remote value is kept only if DuckTypeConvertor yields a non-null object for
				// it.
				valuedata = DuckTypeConvertor.valueOf(data) == null ? null : data;
				if (valuedata != null) {

					try {
						// Caches the remote value unencrypted. A StorageSpaceException is only
						// logged, and the value is still returned. A StorageException from
						// validation in set propagates to the caller.
						this.set(Key, valuedata);
					} catch (StorageSpaceException e) {
						e.printStackTrace();
					}
				}

			} catch (ApiException e) {
				valuedata = null;
				e.printStackTrace();
			}
		}
		// The default is used when nothing was found locally, there is no connection, the API
		// failed, or the value was rejected.
		if (valuedata == null)
			valuedata = defaultValue;

		return valuedata;
	}

	public Map<String, String> getAll() {
		return getDBController().getAll(DataTable.USER_GAME);

	}

	/**
	 * Yields a value only when the result is "STORE_READ_OK" and bytevalue is non-null. Anything
	 * else yields null.
	 */
	private String getValueFromKeyValueModel(StorageKeyValueModel keyValue) {
		if (keyValue != null
				&& "STORE_READ_OK".equals(keyValue.getResult())
				&& keyValue.getBytevalue() != null) {
			return keyValue.getBytevalue();
		} else
			return null;
	}

	private class MultiGetUserGameAsync extends
			AsyncTask<List<String>, Void, Void> {
		/**
		 * Written in doInBackground and read in onPostExecute. It is true only when every batch
		 * was fetched.
		 */
		boolean fetchedAllKeys = false;

		private String getValueFromKeyValueModel(StorageKeyValueModel keyValue) {
			if (keyValue != null
					&& "STORE_READ_OK".equals(keyValue.getResult())
					&& keyValue.getBytevalue() != null) {
				return keyValue.getBytevalue();
			} else
				return null;
		}

		/**
		 * Expects a list of exactly ten entries, as produced by padKeysList. A shorter list makes
		 * get throw IndexOutOfBoundsException. Each slot, null padding included, is passed to mget
		 * as it is.
		 */
		private MultiKeyValueModel fetchValues(List<String> keysList)
				throws ApiException {
			Logger.logd("GAMEUSERSTORAGE", "fetching 10 ley list : " + keysList);
			MultiKeyValueModel multiKeyValue = null;
			String key1 = (keysList.get(0) != null ? keysList.get(0) : null);
			String key2 = (keysList.get(1) != null ? keysList.get(1) : null);
			String key3 = (keysList.get(2) != null ? keysList.get(2) : null);
			String key4 = (keysList.get(3) != null ? keysList.get(3) : null);
			String key5 = (keysList.get(4) != null ? keysList.get(4) : null);
			String key6 = (keysList.get(5) != null ? keysList.get(5) : null);
			String key7 = (keysList.get(6) != null ? keysList.get(6) : null);
			String key8 = (keysList.get(7) != null ? keysList.get(7) : null);
			String key9 = (keysList.get(8) != null ? keysList.get(8) : null);
			String key10 = (keysList.get(9) != null ? keysList.get(9) : null);

			multiKeyValue = mGameuserApi.mget(key1, key2, key3, key4, key5,
					key6, key7, key8, key9, key10);

			return multiKeyValue;
		}

		/**
		 * The response maps each key to a nested map. That map is turned back into JSON and
		 * deserialized as a KeyValueModel. A key absent from the response yields null.
		 */
		private String getKeyValueFromMultiKeyValueModel(
				MultiKeyValueModel mKeyValue, String key) throws ApiException {
			if (mKeyValue == null)
				return null;

			StorageKeyValueModel keyValue;
			Map<?, ?> values = mKeyValue.getValues();

			if (values.containsKey(key)) {

				Map<?, ?> mValue = (Map<?, ?>) values.get(key);

				keyValue = new StorageKeyValueModel(
						(KeyValueModel) ApiInvoker.deserialize(new JSONObject(
								mValue).toString(), "", KeyValueModel.class));
				String retValue = getValueFromKeyValueModel(keyValue);
				return retValue;
			} else
				return null;

		}

		/**
		 * Appends nulls in place up to the next multiple of ten. For example, 23 keys gives 23 %
		 * 10 = 3, so 7 nulls are added for 30 entries. 20 keys are left as they are.
		 */
		private List<String> padKeysList(List<String> keysList) {
			int numKeys = keysList.size();
			int numOutBatchKeys = numKeys % KEYS_BATCH_SIZE;

			if (numOutBatchKeys != 0) {
				int numRemainingKeys = KEYS_BATCH_SIZE - numOutBatchKeys;
				for (int i = 0; i < numRemainingKeys; i++) {
					// add null values to list
					keysList.add(null);
				}
			} else {
				return keysList;
			}
			return keysList;
		}

		/**
		 * Skips null padding entries. Each real key is put into mKeyValueMap, with a null value
		 * when the response is null or lacks the key. The keys stored are the formatted storage
		 * keys, not the caller's raw keys.
		 */
		private void storeKeyValue(MultiKeyValueModel keyValueModel,
				List<String> keys) {

			if (keyValueModel == null && keys != null && keys.isEmpty()) {
				return;
			}

			for (String key : keys) {
				if (key != null) {
					try {
						String value = getKeyValueFromMultiKeyValueModel(
								keyValueModel, key);

						mKeyValueMap.put(key, value);
					} catch (ApiException e) {
						e.printStackTrace();
					}
				}

			}
		}

		/**
		 * Runs on the main thread. On success it bulk-inserts the map unencrypted and hands it to
		 * the listener. On failure it clears the map and reports GU_ERROR. With no listener,
		 * nothing is stored or reported.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (mGameUserStorageListener != null && fetchedAllKeys) {
				getDBController().insertBulk(mKeyValueMap,
						DataTable.USER_GAME, false);
				mGameUserStorageListener.onGameUserDataLoaded(mKeyValueMap);
			} else if (mGameUserStorageListener != null && !fetchedAllKeys) {
				mKeyValueMap.clear();
				mGameUserStorageListener
						.onError(StorageListener.StorageError.GU_ERROR);
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		/**
		 * Each raw key is formatted with the game and user ids, then padded and sent in slices
		 * [start, end). For example, 23 keys are padded to 30 and sent as 0–10, 10–20 and 20–30.
		 */
		@Override
		protected Void doInBackground(List<String>... params) {

			List<String> keys = params[0];
			List<String> listFormatedKeys = new ArrayList<String>();
			// add Formatted Keys
			for (String k : keys) {
				String formattedKey = StorageKeyUtil.getUserGameStorageKey(
						mGameId, mBSBId, k);
				listFormatedKeys.add(formattedKey);
			}

			List<String> paddedListOfKeys = padKeysList(listFormatedKeys);

			int loopIndex = 0;
			int startIndex = 0;
			int endIndex = KEYS_BATCH_SIZE;
			// The division is exact because the list has been padded to a multiple of the batch
			// size.
			int numBatches = paddedListOfKeys.size() / KEYS_BATCH_SIZE;
			while (loopIndex < numBatches) {
				List<String> batchList = paddedListOfKeys.subList(startIndex,
						endIndex);

				Logger.logd("Do in background",
						"Batch keys list of 10  " + batchList.toString());
				try {
					MultiKeyValueModel batchKeyValue = fetchValues(batchList);
					storeKeyValue(batchKeyValue, batchList);
					startIndex = startIndex + KEYS_BATCH_SIZE;
					endIndex = endIndex + KEYS_BATCH_SIZE;
					loopIndex++;
				} catch (ApiException e) {
					e.printStackTrace();
					fetchedAllKeys = false;
					// The first failed batch aborts the whole load. Values from earlier batches
					// are left in the map until onPostExecute clears them.
					return null;
				}

			}

			fetchedAllKeys = true;
			return null;
		}

	}

	@Override
	public boolean set(String Key, String Value, boolean is_encrypted)
			throws StorageException, StorageSpaceException {
		// Validation and the space check both run before the database is touched, so a rejected
		// call writes nothing.
		if (!isValidKey(Key))
			throw new StorageException("Invalid Key");
		if (!isValidValue(Value))
			throw new StorageException("Invalid Value");

		if (!getDBController().isSpaceAvailable()) {
			throw new StorageSpaceException("Space Not Available");
		}

		return getDBController().insertKey(Key, Value, DataTable.USER_GAME,
				is_encrypted);
	}

	@Override
	public boolean set(String Key, String Value) throws StorageException,
			StorageSpaceException {
		return this.set(Key, Value, false);

	}

	/**
	 * Writes straight to the table, without the key, value or space checks that set applies.
	 */
	@Override
	public boolean mset(Map<String, String> keyValue, boolean is_encrypted) {
		return getDBController().insertBulk(keyValue, DataTable.USER_GAME,
				is_encrypted);
	}

	@Override
	public void delete(String key) {
		// Removes only the exact key given, unlike mdelete, which also removes the encrypted form.
		getDBController().deleteKey(key, DataTable.USER_GAME);
	}

	@Override
	public void mdelete(List<String> keyList) {

		// delete both the plain and the encrypted form of each key
		StorageEncryptionUtil ec = new StorageEncryptionUtil();
		List<String> enStringList = new ArrayList<String>();

		for (int i = 0; i < keyList.size(); i++) {
			String key = keyList.get(i);
			String keyEncrypted = ec.encrypt(key);
			enStringList.add(keyEncrypted);
		}
		// The list now holds every encrypted form followed by every plain form, so one call
		// removes rows stored either way.
		enStringList.addAll(keyList);
		getDBController().multiDeleteKey(enStringList, DataTable.USER_GAME);

	}
}
