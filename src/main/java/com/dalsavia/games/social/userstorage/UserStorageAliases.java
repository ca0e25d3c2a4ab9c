/*
 * Keeps each social user's list of alias ids in a remote key-value store reached through UserApi,
 * under a key built from the user's data key, a '.', and the USER_ALIASES attribute name. Alias
 * lists travel as strings, converted to and from List<String> by DuckTypeConvertor. storeAliases
 * reads the stored lists for many users in batched mget calls, merges each with the new aliases,
 * and writes the results back in batched mset calls. getUserWithAliases reads one user's stored
 * list and returns a rebuilt user whose aliases end with the given new id, without writing
 * anything.
 */
package com.dalsavia.games.social.userstorage;

import com.dalsavia.games.client.UserApi;
import com.dalsavia.games.client.model.KeyValueModel;
import com.dalsavia.games.client.model.MultiKeyValueModel;
import com.dalsavia.games.social.SocialUser;
import com.dalsavia.games.social.SocialUserAttribute;
import com.dalsavia.games.social.util.UserKey;
import com.dalsavia.games.util.ducktype.DuckTypeConvertor;
import com.wordnik.swagger.ApiException;
import com.wordnik.swagger.ApiInvoker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class UserStorageAliases {
	private UserApi mUserApi = null;
	/**
	 * Batch width for mget and mset; the batch loops read exactly ten list slots and pass ten
	 * keys, so changing this value also requires changing those calls.
	 */
	private static final int MULTI_GET_KEY_SIZE = 10;
	
	public UserStorageAliases(String basepath) {
		mUserApi = new UserApi();
		mUserApi.setBasePath(basepath);
	}

	/**
	 * Yields the stored string only for a successful read (result STORE_READ_OK) that carries a
	 * value; a null model, any other result, or a missing value all give null.
	 */
	private String getValueFromKeyValueModel(StorageKeyValueModel keyValue) {

		if (null != keyValue
				&& "STORE_READ_OK".equals(keyValue.getResult())
				&& keyValue.getBytevalue() != null) {
			
			
			return keyValue.getBytevalue();
		}
		
		return null;
	}
	
	/**
	 * Appends list2 to list1 in place, so the caller's list1 is changed, then copies into a new
	 * list keeping the first occurrence of each id in order; for example [a, b] and [b, c] give
	 * [a, b, c]. Callers pass stored aliases first, so they keep their positions and new ids go to
	 * the end.
	 */
	private List<String> mergeAliasLists(List<String> list1,
			List<String> list2) {
		
		list1.addAll(list2);
		List<String> updatedList = new ArrayList<String>();
		   HashSet<String> lookup = new HashSet<String>();
		    for (String item : list1) {
		        if (lookup.add(item)) {
		        	updatedList.add(item);
		        }
		    }
		    
		    return updatedList;
	}

	/**
	 * Reads one user's alias list with a single get; a read that does not pass the STORE_READ_OK
	 * check returns an empty list rather than null.
	 */
	private List<String> getStoredAliases(String nid) throws ApiException {

		String userKey = UserKey.getUserDataKeyFromUserNid(nid);
		String userAliasesKey = userKey + '.' + SocialUserAttribute.USER_ALIASES.getName();
		
		String strAliasedIds = null;
		
		KeyValueModel stored = mUserApi.get(userAliasesKey);
		
		StorageKeyValueModel keyValue = new StorageKeyValueModel(stored);
		if (null != keyValue
				&& "STORE_READ_OK".equals(keyValue.getResult())
				&& keyValue.getBytevalue() != null) {
			
			
			strAliasedIds = getValueFromKeyValueModel(keyValue);		

		}
		
		if (strAliasedIds != null) {
			// The stored string is turned back into a list by the same convertor that
			// setUserAliasesValue and setUserAliasesMulti use to write it.
			List<String> listAliasedIds = (List<String>) DuckTypeConvertor.valueOf(strAliasedIds);
			return listAliasedIds;
		}
		
		return new ArrayList<String>();
	}
	
	/**
	 * Writes every map entry in batches of ten: each nid becomes its storage key and its list
	 * becomes a string value, and padding slots are passed as a null key and a null value.
	 */
	private void setUserAliasesMulti(Map<String, List<String>> mapNidAliases) throws ApiException {
		
		// A separate copy of the key set is used because the loop pads and shrinks it; the nids
		// come from a map's key set and so are distinct, which lets each pass remove exactly the
		// ten entries of its batch.
		List<String> nidListCopy = new CopyOnWriteArrayList<String>();
		nidListCopy.addAll(mapNidAliases.keySet());
		int size = nidListCopy.size();
		// pad with nulls so the list splits into full batches
		if (size % MULTI_GET_KEY_SIZE != 0) {
			
			// For 23 nids: (23/10 + 1) * 10 - 23 = 7 nulls, making 30 entries and three full
			// batches.
			int remainingNumber  = ((size/MULTI_GET_KEY_SIZE) + 1) * MULTI_GET_KEY_SIZE - size;
			for (int i=0;i<remainingNumber;i++) {
				nidListCopy.add(null);
			}
		
		}
		
		while (!nidListCopy.isEmpty()) {
			
			// A view over the first ten entries; padding nulls sit at the end, so only the last
			// batch holds nulls.
			List<String> subList = nidListCopy.subList(0, MULTI_GET_KEY_SIZE);
			
			
			
			
			String k1 = subList.get(0);
			// The value is looked up with the raw nid before k1 is rewritten into the storage key
			// below; doing these steps in the other order would look up the storage key and find
			// no map entry.
			String v1 = k1 == null ?null:DuckTypeConvertor.valueOf(mapNidAliases.get(k1));
			k1 = k1 == null ?null:UserKey.getUserDataKeyFromUserNid(k1);
			k1 = k1 == null ?null:k1 + '.' + SocialUserAttribute.USER_ALIASES.getName();
			
			
			
			
			String k2 = subList.get(1);
			String v2 = k2 == null ?null: DuckTypeConvertor.valueOf(mapNidAliases.get(k2));
			k2 = k2 == null ?null:UserKey.getUserDataKeyFromUserNid(k2);
			k2 = k2 == null ?null:k2 + '.' + SocialUserAttribute.USER_ALIASES.getName();
			
			
			
			String k3 = subList.get(2);
			String v3 = k3 == null ?null: DuckTypeConvertor.valueOf(mapNidAliases.get(k3));
			k3 = k3 == null ?null:UserKey.getUserDataKeyFromUserNid(k3);
			k3 = k3 == null ?null:k3 + '.' + SocialUserAttribute.USER_ALIASES.getName();
			
			
			
			String k4 = subList.get(3);
			String v4 = k4 == null ?null: DuckTypeConvertor.valueOf(mapNidAliases.get(k4));
			k4 = k4 == null ?null:UserKey.getUserDataKeyFromUserNid(k4);
			k4 = k4 == null ?null:k4 + '.' + SocialUserAttribute.USER_ALIASES.getName();
			
			
			
			String k5 = subList.get(4);
			String v5 = k5 == null ?null: DuckTypeConvertor.valueOf(mapNidAliases.get(k5));
			k5 = k5 == null ?null:UserKey.getUserDataKeyFromUserNid(k5);
			k5 = k5 == null ?null:k5 + '.' + SocialUserAttribute.USER_ALIASES.getName();
			
			
			
			String k6 = subList.get(5);
			String v6 = k6 == null ?null: DuckTypeConvertor.valueOf(mapNidAliases.get(k6));
			k6 = k6 == null ?null:UserKey.getUserDataKeyFromUserNid(k6);
			k6 = k6 == null ?null:k6 + '.' + SocialUserAttribute.USER_ALIASES.getName();
			
			
			
			String k7 = subList.get(6);
			String v7 = k7 == null ?null: DuckTypeConvertor.valueOf(mapNidAliases.get(k7));
			k7 = k7 == null ?null:UserKey.getUserDataKeyFromUserNid(k7);
			k7 = k7 == null ?null:k7 + '.' + SocialUserAttribute.USER_ALIASES.getName();
			
			
			
			String k8 = subList.get(7);
			String v8 = k8 == null ?null: DuckTypeConvertor.valueOf(mapNidAliases.get(k8));
			k8 = k8 == null ?null:UserKey.getUserDataKeyFromUserNid(k8);
			k8 = k8 == null ?null:k8 + '.' + SocialUserAttribute.USER_ALIASES.getName();
			
			
			
			String k9 = subList.get(8);
			String v9 = k9 == null ?null: DuckTypeConvertor.valueOf(mapNidAliases.get(k9));
			k9 = k9 == null ?null:UserKey.getUserDataKeyFromUserNid(k9);
			k9 = k9 == null ?null:k9 + '.' + SocialUserAttribute.USER_ALIASES.getName();
			
			
			
			String k10 = subList.get(9);
			String v10 = k10 == null ?null: DuckTypeConvertor.valueOf(mapNidAliases.get(k10));
			k10 = k10 == null ?null:UserKey.getUserDataKeyFromUserNid(k10);
			k10 = k10 == null ?null:k10 + '.' + SocialUserAttribute.USER_ALIASES.getName();
			
			mUserApi.mset(k1, v1, k2, v2, k3, v3, k4, v4, k5, v5, k6, v6, k7, v7, k8, v8, k9, v9, k10, v10);
			// removeAll drops every entry equal to one in the batch, including all padding nulls,
			// which only sit in the last batch, so the loop ends once the final batch is written.
			nidListCopy.removeAll(subList);
		}
	}
	
	/**
	 * Each entry of the mget result's values map is a raw map for one storage key; it is
	 * re-serialized to JSON and deserialized into a KeyValueModel so the same STORE_READ_OK check
	 * applies. A null result or an absent key gives null.
	 */
	private String getKeyValueFromMultiKeyValueModel(MultiKeyValueModel mKeyValue,String key) throws ApiException {
		
		if (mKeyValue == null) {
			return null;
		}
		
		Map<?,?> values = mKeyValue.getValues();
		
		if (values.containsKey(key)) {
			Map<?,?> mValue = (Map<?,?>) values.get(key);
			StorageKeyValueModel keyValue = new StorageKeyValueModel((KeyValueModel) ApiInvoker.deserialize( new JSONObject(mValue).toString(), "", KeyValueModel.class));
			
			String retValue = getValueFromKeyValueModel(keyValue);
			return retValue;
		}
		
		return null;
	}
	
	/**
	 * Reads the stored alias lists of the given nids with one mget per ten nids, returning them
	 * keyed by the original nid. Every non-null nid gets an entry, even when its read fails,
	 * holding whatever DuckTypeConvertor makes of a null string.
	 */
	private Map<String, List<String>> getStoredAliasesMulti(List<String> listNids)  throws ApiException {
		
		Map<String, List<String>> mapStoredAliases = new HashMap<String, List<String>>();
		List<String> nidListCopy = new CopyOnWriteArrayList<String>();
		nidListCopy.addAll(listNids);
		int size = nidListCopy.size();
		// pad with nulls so the list splits into full batches
		if (size % MULTI_GET_KEY_SIZE != 0) {
			int totalBatch = size/MULTI_GET_KEY_SIZE;
			// For 5 nids: totalBatch is 0, so (0 + 1) * 10 - 5 = 5 nulls, giving one full batch.
			int remainingNumber  = ((totalBatch) + 1) * MULTI_GET_KEY_SIZE - size;
			for (int i=0;i<remainingNumber;i++) {
				nidListCopy.add(null);
			}
		
		}
		
		while (!nidListCopy.isEmpty()) {
			
			List<String> subList = nidListCopy.subList(0, MULTI_GET_KEY_SIZE);
			String k1 = subList.get(0);
			k1 = k1 == null ?null:UserKey.getUserDataKeyFromUserNid(k1);
			k1 = k1 == null ?null:k1 + '.' + SocialUserAttribute.USER_ALIASES.getName();
			
			String k2 = subList.get(1);
			k2 = k2 == null ?null:UserKey.getUserDataKeyFromUserNid(k2);
			k2 = k2 == null ?null:k2 + '.' + SocialUserAttribute.USER_ALIASES.getName();
			
			String k3 = subList.get(2);
			k3 = k3 == null ?null:UserKey.getUserDataKeyFromUserNid(k3);
			k3 = k3 == null ?null:k3 + '.' + SocialUserAttribute.USER_ALIASES.getName();
			
			String k4 = subList.get(3);
			k4 = k4 == null ?null:UserKey.getUserDataKeyFromUserNid(k4);
			k4 = k4 == null ?null:k4 + '.' + SocialUserAttribute.USER_ALIASES.getName();
			
			String k5 = subList.get(4);
			k5 = k5 == null ?null:UserKey.getUserDataKeyFromUserNid(k5);
			k5 = k5 == null ?null:k5 + '.' + SocialUserAttribute.USER_ALIASES.getName();
			
			String k6 = subList.get(5);
			k6 = k6 == null ?null:UserKey.getUserDataKeyFromUserNid(k6);
			k6 = k6 == null ?null:k6 + '.' + SocialUserAttribute.USER_ALIASES.getName();
			
			String k7 = subList.get(6);
			k7 = k7 == null ?null:UserKey.getUserDataKeyFromUserNid(k7);
			k7 = k7 == null ?null:k7 + '.' + SocialUserAttribute.USER_ALIASES.getName();
			
			String k8 = subList.get(7);
			k8 = k8 == null ?null:UserKey.getUserDataKeyFromUserNid(k8);
			k8 = k8 == null ?null:k8 + '.' + SocialUserAttribute.USER_ALIASES.getName();
			
			String k9 = subList.get(8);
			k9 = k9 == null ?null:UserKey.getUserDataKeyFromUserNid(k9);
			k9 = k9 == null ?null:k9 + '.' + SocialUserAttribute.USER_ALIASES.getName();
			
			String k10 = subList.get(9);
			k10 = k10 == null ?null:UserKey.getUserDataKeyFromUserNid(k10);
			k10 = k10 == null ?null:k10 + '.' + SocialUserAttribute.USER_ALIASES.getName();
			
			
			// One round trip for up to ten keys; null slots stand for padding and are skipped
			// below.
			MultiKeyValueModel mgetResult = mUserApi.mget(k1, k2, k3, k4, k5, k6, k7, k8, k9, k10);

			if (k1 != null) {
				String value1 = getKeyValueFromMultiKeyValueModel(mgetResult,k1);
				List<String> listValues1 = (List<String>) DuckTypeConvertor.valueOf(value1);

				// The result is stored under the nid read from the batch again, because k1 now
				// holds the storage key.
				mapStoredAliases.put(subList.get(0), listValues1);
			}
			
			if (k2 != null) {
				
				String value2 = getKeyValueFromMultiKeyValueModel(mgetResult,k2);
				List<String> listValues2 = (List<String>) DuckTypeConvertor.valueOf(value2);
				mapStoredAliases.put(subList.get(1), listValues2);
			}

			if (k3 != null) {
				
				String value3 = getKeyValueFromMultiKeyValueModel(mgetResult,k3);
				List<String> listValues3 = (List<String>) DuckTypeConvertor.valueOf(value3);
				mapStoredAliases.put(subList.get(2), listValues3);
			}

			if (k4 != null) {
				
				String value4 = getKeyValueFromMultiKeyValueModel(mgetResult,k4);
				List<String> listValues4 = (List<String>) DuckTypeConvertor.valueOf(value4);
				mapStoredAliases.put(subList.get(3), listValues4);
			}


			if (k5 != null) {
				
				String value5 = getKeyValueFromMultiKeyValueModel(mgetResult,k5);
				List<String> listValues5 = (List<String>) DuckTypeConvertor.valueOf(value5);
				mapStoredAliases.put(subList.get(4), listValues5);
			}


			if (k6 != null) {
				
				String value6 = getKeyValueFromMultiKeyValueModel(mgetResult,k6);
				List<String> listValues6 = (List<String>) DuckTypeConvertor.valueOf(value6);
				mapStoredAliases.put(subList.get(5), listValues6);
			}

			if (k7 != null) {
				
				String value7 = getKeyValueFromMultiKeyValueModel(mgetResult,k7);
				List<String> listValues7 = (List<String>) DuckTypeConvertor.valueOf(value7);
				mapStoredAliases.put(subList.get(6), listValues7);
			}

			if (k8 != null) {
				
				String value8 = getKeyValueFromMultiKeyValueModel(mgetResult,k8);
				List<String> listValues8 = (List<String>) DuckTypeConvertor.valueOf(value8);
				mapStoredAliases.put(subList.get(7), listValues8);
			}

			if (k9 != null) {
				
				String value9 = getKeyValueFromMultiKeyValueModel(mgetResult,k9);
				List<String> listValues9 = (List<String>) DuckTypeConvertor.valueOf(value9);
				mapStoredAliases.put(subList.get(8), listValues9);
			}


			if (k10 != null) {
				
				String value10 = getKeyValueFromMultiKeyValueModel(mgetResult,k10);
				List<String> listValues10 = (List<String>) DuckTypeConvertor.valueOf(value10);
				mapStoredAliases.put(subList.get(9), listValues10);
			}


			// As in setUserAliasesMulti, this removes the whole batch and any trailing padding,
			// shrinking the list by ten.
			nidListCopy.removeAll(subList);
		}
		
		return mapStoredAliases;
	}
	
	/**
	 * Overwrites one user's alias list with a single set, with no merge against what is stored.
	 */
	void setUserAliasesValue(String nid,List<String> listAliases) throws ApiException {
		String userKey = UserKey.getUserDataKeyFromUserNid(nid);
		String userAliasesKey = userKey + '.' + SocialUserAttribute.USER_ALIASES.getName();
		
		String strAliases = DuckTypeConvertor.valueOf(listAliases);
		
		mUserApi.set(userAliasesKey, strAliases);
	}
	
	/**
	 * Builds a copy of user whose aliases are the stored list merged with the user's current list,
	 * with newId moved to the end; nothing is written back. A null user or a blank newId returns
	 * the argument unchanged.
	 */
	SocialUser getUserWithAliases(SocialUser user, String newId) throws ApiException {

		if (user == null || StringUtils.isBlank(newId)) {
			return user;
		}
  	  	
		List<String> listStoredAliases = getStoredAliases(user.getNid());
		
		List<String> listCurrentAliases = user.getAliases();

		if (listStoredAliases != null && listStoredAliases.size() > 0) {
        	
        	// Stored ids come first. Example: stored [a, b], current [b, c], newId a gives [a, b,
        	// c], then [b, c] after the remove, then [b, c, a].
        	List<String> listUpdatedAliases = mergeAliasLists(listStoredAliases, listCurrentAliases);
        	
        	// The merged list has no duplicates, so removing before adding leaves newId exactly
        	// once, as the last entry.
        	listUpdatedAliases.remove(newId);
        	
        	listUpdatedAliases.add(newId);
        	
        	// The user is rebuilt from its attribute map with the alias attribute replaced, rather
        	// than changing the passed user.
        	Map<SocialUserAttribute, Object> attrMap = UserStorageUtil.createMapFromUser(user);
        	attrMap.put(SocialUserAttribute.USER_ALIASES, listUpdatedAliases);
        	SocialUser updatedUser = UserStorageUtil.createUserFromAttributes(attrMap);
        	return updatedUser;
        	
        } else {
        	// With nothing stored, the list returned by user.getAliases() is edited directly;
        	// remove drops only the first occurrence of newId, so a list holding it twice keeps
        	// one earlier copy.
        	listCurrentAliases.remove(newId);
        	
        	listCurrentAliases.add(newId);
            
        	Map<SocialUserAttribute, Object> attrMap = UserStorageUtil.createMapFromUser(user);
        	attrMap.put(SocialUserAttribute.USER_ALIASES, listCurrentAliases);
        	SocialUser updatedUser = UserStorageUtil.createUserFromAttributes(attrMap);
        	return updatedUser;
        }
	}
	
	/**
	 * Merges new aliases into what is stored for each nid and writes the results, using one
	 * batched read followed by one batched write. A null or empty map does nothing.
	 */
	public void storeAliases(Map<String, List<String>> mapNidAliases) throws ApiException {
    	
    	if (mapNidAliases == null || mapNidAliases.size() == 0) {
    		return;
    	}
    	
    	List<String> listNids = new ArrayList<String>();
    	listNids.addAll(mapNidAliases.keySet());
    	Map<String, List<String>> mapNidStoredAliases = getStoredAliasesMulti(listNids);
    	Map<String, List<String>> mapNidUpdatedAliases = new HashMap<String, List<String>>();
    	
    	// Iterates the stored map, which has an entry for every requested nid, so each input nid
    	// is processed.
    	for(String nid:mapNidStoredAliases.keySet()) {
    		List<String> listNewAliases = mapNidAliases.get(nid);

        	List<String> listStoredAliases = mapNidStoredAliases.get(nid);

        	// Example: stored [x], new [y, x] gives [x, y]; with nothing stored, the new list is
        	// written as given, duplicates included.
        	if (listStoredAliases != null && listStoredAliases.size() > 0) {
            	List<String> listUpdatedAliases =  mergeAliasLists(listStoredAliases, listNewAliases);
            	mapNidUpdatedAliases.put(nid, listUpdatedAliases);
            } else {
            	mapNidUpdatedAliases.put(nid, listNewAliases);
            }
    	}
    	
    	setUserAliasesMulti(mapNidUpdatedAliases);
    
    }
}
