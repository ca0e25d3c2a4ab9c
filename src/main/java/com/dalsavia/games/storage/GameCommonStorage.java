package com.dalsavia.games.storage;

import android.content.Context;
import android.os.AsyncTask;

import com.dalsavia.games.client.GamecommonApi;
import com.dalsavia.games.client.model.KeyValueModel;
import com.dalsavia.games.client.model.MultiKeyValueModel;
import com.dalsavia.games.social.exceptions.IncompleteConfigException;
import com.dalsavia.games.social.userstorage.StorageKeyValueModel;
import com.dalsavia.games.social.util.Logger;
import com.wordnik.swagger.ApiException;
import com.wordnik.swagger.ApiInvoker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * This class use API calls to fetch GameCommonStorage data from server and make it in memory and loads the data in local DB
 */
public class GameCommonStorage extends BaseStorage {
	
	private static final String KEY_PREFIX = "G_";	
	private static final int KEYS_BATCH_SIZE = 10;
	
	private StorageListener mStorageListener = null;
	// In memory data structure to hold the values.
	private Map<String, String> mKeyValueMap = null;
	private GamecommonApi mGameCommonApi = null;

	public GameCommonStorage(Context ctx, StorageListener listener)
			throws IncompleteConfigException {
		super(ctx, KEY_PREFIX);
		mKeyValueMap = Collections.synchronizedMap(new HashMap<String, String>());
		mStorageListener = listener;
		mGameCommonApi = new GamecommonApi();
		mGameCommonApi.setBasePath(mBasePath);
	}

	@Override
	public String get(String key, String defaultValue) {
		String gameCommonKey = StorageKeyUtil.getGameCommonStorageKey(mGameId, key);
		String retValue = null;
		if (mKeyValueMap != null && mKeyValueMap.size() > 0) {
			// Check key in in-memory data structure.
			if (mKeyValueMap.containsKey(gameCommonKey) == true) {
				retValue = mKeyValueMap.get(gameCommonKey);
				return retValue != null ? retValue : defaultValue;
			}
		}
		try {
			// Checks requested key in database
			String queriedValue = getDBController().getKey(gameCommonKey, DataTable.GAME_COMMON);
			if(queriedValue !=null) {
				return queriedValue;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return defaultValue;
	}

    public void loadData(List<String> keys) {
        new LoadGameCommonAsync().execute(keys);
    }

	/**
	 * This class perform background fetching of user game common data
	 */
	private class LoadGameCommonAsync extends AsyncTask<List<String>, Void, Void> {

		boolean fetchedAllKeys = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(List<String>... params) {
			List<String> keys= params[0];
			
			List<String> listFormatedKeys  = new ArrayList<String>();
			for (String k: keys) {
				String formattedKey = StorageKeyUtil.getGameCommonStorageKey(mGameId, k);
				listFormatedKeys.add(formattedKey);
			}
			
			// add dummy keys to make the size a multiple of 10
			List<String> paddedListOfKeys = padKeysList(listFormatedKeys);
			
			// Now we have the padded list of keys. In order to fetch 10 keys at one time, divide the keys into blocks of 10
			// Determine the number of iterations
			int numBatches = paddedListOfKeys.size() / KEYS_BATCH_SIZE;
			int startIndex = 0;
			int endIndex = KEYS_BATCH_SIZE;
   			for (int k=0; k < numBatches; k++) {
				List<String> batchList = paddedListOfKeys.subList(startIndex, endIndex);
				Logger.logd("Do in background", "Batch keys list of 10  "+batchList.toString());
				MultiKeyValueModel batchKeyValue = null;
				try {
					batchKeyValue = fetchValues(batchList);
					storeKeyValue(batchKeyValue, batchList);
				} catch (ApiException e) {
					e.printStackTrace();
					fetchedAllKeys=false;
					batchList=null;
					return null;
				}
				startIndex = startIndex + KEYS_BATCH_SIZE;
				endIndex = endIndex + KEYS_BATCH_SIZE;
			}
			fetchedAllKeys = true;
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (mStorageListener != null && fetchedAllKeys) {
				
				// re create table reset all the data and same time remove the dirty data as well.
				getDBController().reCreateTable(DataTable.GAME_COMMON);
				getDBController().insertBulk(mKeyValueMap, DataTable.GAME_COMMON, true);
				mStorageListener.onGameCommonDataLoaded();
			} else 	if (mStorageListener != null && !fetchedAllKeys) {
				// if any exception occurs some keys set in query might missing.
				mKeyValueMap.clear();
				mStorageListener.onError(StorageListener.StorageError.GC_ERROR);
			}
		}

		private List<String> padKeysList(List<String> keys) {
			int numKeys = keys.size();
			int numOutBatchKeys = numKeys % KEYS_BATCH_SIZE;
			// a multiple of 10 keys fits exactly into batches, no need to pad the
			// list
			if (numOutBatchKeys == 0)
				return keys;

			// Need to pad dummy keys
			int numRemainingKeys = KEYS_BATCH_SIZE - numOutBatchKeys;
			for (int i = 0; i < numRemainingKeys; i++)
				keys.add(null);
			return keys;
		}

		private MultiKeyValueModel fetchValues(List<String> keysList) throws ApiException {
			Logger.logd("GAMECOMMONSTORAGE","fetching 10 ley list : "+keysList);
			MultiKeyValueModel multiKeyValue = null;
			String key1 =null;
			String key2 =null;
			String key3 =null;
			String key4 =null;
			String key5 =null;
			String key6 =null;
			String key7 =null;
			String key8 =null;
			String key9 =null;
			String key10 =null;
			
			if(keysList.get(0)!=null){
				key1 = keysList.get(0);
			}
			if(keysList.get(1)!=null){
				key2 = keysList.get(1);
			}
			if(keysList.get(2)!=null){
				key3 = keysList.get(2);
			}
			if(keysList.get(3)!=null){
				key4 = keysList.get(3);
			}
			if(keysList.get(4)!=null){
				key5 = keysList.get(4);
			}
			if(keysList.get(5)!=null){
				key6 = keysList.get(5);
			}
			if(keysList.get(6)!=null){
				key7 = keysList.get(6);
			}
			if(keysList.get(7)!=null){
				key8 = keysList.get(7);
			}
			if(keysList.get(8)!=null){
				key9 = keysList.get(8);
			}
			if(keysList.get(9)!=null){
				key10 = keysList.get(9);
			}			
			multiKeyValue = mGameCommonApi.mget(key1, key2, key3, key4, key5, key6, key7, key8, key9, key10);
			
			return multiKeyValue;
		}

		private void storeKeyValue(MultiKeyValueModel keyValueModel, List<String> keys) {
			if ((keyValueModel == null && keys != null && keys.isEmpty())){
				return;
			}
			
			String value = null;
			for (String key : keys) {
				if(key==null) continue;
				try {
					// getting key value from multiKeyValueModel					
					value = getKeyValueFromMultiKeyValueModel(keyValueModel, key);
					mKeyValueMap.put(key, value);
				} catch (ApiException e) {
					e.printStackTrace();
				}
			}
		}

		private String getKeyValueFromMultiKeyValueModel(MultiKeyValueModel mKeyValue, String keyId)
				throws ApiException {
			if (mKeyValue == null) {
				return null;
			}
			// Values is a map containing multiple KeyValueModels against the key
			// gamecommon
			Map<?, ?> values = mKeyValue.getValues();

			if (values.containsKey(keyId) == true) {
				@SuppressWarnings("unchecked")
				Map<String, String> mValue = (Map<String, String>) values.get(keyId);
				// The map value is converted back to a KeyValueModel through JSON
				StorageKeyValueModel keyValue = new StorageKeyValueModel(
						(KeyValueModel) ApiInvoker.deserialize(new JSONObject(
								mValue).toString(), "", KeyValueModel.class));

				// Get the actual value now
				String retValue = getValueFromKeyValueModel(keyValue);
				return retValue;
			}
			return null;
		}

		private String getValueFromKeyValueModel(StorageKeyValueModel keyValue) {
			if (keyValue == null)
				return null;
			if (("STORE_READ_OK".equals(keyValue.getResult()) == true)
					&& keyValue.getBytevalue() != null) {
				return keyValue.getBytevalue();
			}
			return null;
		}
	}
}
