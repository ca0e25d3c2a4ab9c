/*
 * Reads and writes per-user data on a remote key-value service, with keys formed as the user data
 * key plus "." plus an attribute name. The constructor points the UserApi client and the alias
 * helper at one configured base path and opens a local UserStorage, so it must finish before any
 * other call. associate merges a new NID into a user's alias list, writes it locally and then
 * hands it to the alias helper. getCanonicalIds reads alias lists in batches of ten through one
 * multi-get per batch and turns each list into canonical ids. Reads accept a value only when the
 * result is "STORE_READ_OK", and writes check for "STORE_WRITE_OK".
 */
package com.dalsavia.games.social.userstorage;

import android.content.Context;
import android.util.Log;

import com.dalsavia.games.client.UserApi;
import com.dalsavia.games.client.model.KeyValueModel;
import com.dalsavia.games.client.model.MultiKeyValueModel;
import com.dalsavia.games.client.model.StoreResultModel;
import com.dalsavia.games.social.MutableSocialUser;
import com.dalsavia.games.social.SocialUser;
import com.dalsavia.games.social.SocialUserAttribute;
import com.dalsavia.games.social.exceptions.IncompleteConfigException;
import com.dalsavia.games.social.util.ConfigReader;
import com.dalsavia.games.social.util.UserKey;
import com.dalsavia.games.storage.StorageException;
import com.dalsavia.games.storage.StorageSpaceException;
import com.dalsavia.games.storage.UserStorage;
import com.dalsavia.games.util.ducktype.DuckTypeConvertor;
import com.wordnik.swagger.ApiException;
import com.wordnik.swagger.ApiInvoker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class UserStorageClient {
	public static final String TAG = "USERSTORECLIENT";
	
	private UserApi userApi = null;
	/**
	 * Must equal the ten parameters of getCanonicalIdsMulti and the subList indices 0 to 9 used in
	 * getCanonicalIds; changing only this value breaks batching.
	 */
	private final int MULTI_GET_KEY_SIZE = 10;
	private Context mContext=null;
	
	/**
	 * Holds the alias list written by associate and is read first by the single-NID
	 * getCanonicalIds.
	 */
	private UserStorage mLocalUserStore = null;
	private String mBasePath=null;
	
	private UserStorageAliases mUserStorageAliases = null;
	
	
	/**
	 * Sets every field once; later methods assume userApi, the local store and the alias helper
	 * are all present.
	 */
	public UserStorageClient(Context ctx) throws IncompleteConfigException
	{
		mContext = ctx;
		
		// First lets look for base path
		mBasePath = ConfigReader.getString(mContext, "BGS_storage_base_path");
		
		userApi = new UserApi();
		// The alias helper gets the same base path below, so both use the same storage root.
		userApi.setBasePath(mBasePath);
		
		this.mLocalUserStore = new UserStorage(ctx);
		this.mUserStorageAliases= new UserStorageAliases(mBasePath);
	}
	

	/**
	 * Returns the stored string only for a successful read with a non-null value; a null model,
	 * any other result code or a missing value all give null, which callers pass on to
	 * DuckTypeConvertor.
	 */
	private String getValueFromKeyValueModel(StorageKeyValueModel keyValue)
	{
		// The constant is on the left, so a null result code just fails the check.
		if ((keyValue!=null)&&("STORE_READ_OK".equals(keyValue.getResult())))
		{
			if (keyValue.getBytevalue()!=null)
			{
				return keyValue.getBytevalue();
			}
		}
		
		return null;
	}
	
	//associate an already existing user with a new NID
	public SocialUser associate(SocialUser user, String newNid) throws ApiException
	{
		// The returned user carries the merged aliases and the NID used as the primary key below.
		SocialUser userWithAliases = mUserStorageAliases.getUserWithAliases(user, newNid);
		String primaryDataKey = UserKey.getUserDataKeyFromUserNid(userWithAliases.getNid());

		// Stored as one serialized string under the user's aliases key, the same key
		// getCanonicalIdsMulti later reads.
		String strFinalAliasedKeys = DuckTypeConvertor.valueOf(userWithAliases.getAliases());

		String userAliasesKey = primaryDataKey + "." + SocialUserAttribute.USER_ALIASES.getName();
		//pass as String
		try {
			// The local write comes first; if it throws, the alias helper is not updated and the
			// caller gets an ApiException instead.
			mLocalUserStore.set(userAliasesKey, strFinalAliasedKeys);
		} catch (StorageException e) {
			e.printStackTrace();
			// Codes 750 and 751 tell a general local storage failure from a storage space failure.
			throw new ApiException(750, e.getMessage());
		} catch (StorageSpaceException e) {
			e.printStackTrace();
			throw new ApiException(751, e.getMessage());
		}

		mUserStorageAliases.setUserAliasesValue(userWithAliases.getNid(), userWithAliases.getAliases());

		return userWithAliases;
	}
	
	// stores a single attribute of the user on the backend
	@Deprecated
	public boolean storeUserAttribute(MutableSocialUser user, SocialUserAttribute attribute) throws ApiException
	{
		// Only the eight attributes listed below are written; any other attribute returns false
		// with no network call.
		Object objectToStore;
		
		String userNid = user.getNid();
		String userDataKey = UserKey.getUserDataKeyFromUserNid(userNid);
		try
		{
			if (attribute.equals(SocialUserAttribute.USER_FNAME))
				objectToStore = user.getFirstName();
			else if (attribute.equals(SocialUserAttribute.USER_MNAME))
				objectToStore = user.getMiddleName();
			else if (attribute.equals(SocialUserAttribute.USER_LNAME))
				objectToStore = user.getLastName();
			else if (attribute.equals(SocialUserAttribute.USER_NICK))
				objectToStore = user.getNickName();
			else if (attribute.equals(SocialUserAttribute.USER_EMAIL))
				objectToStore = user.getEmail();
			else if (attribute.equals(SocialUserAttribute.USER_BIRTHDATE))
				objectToStore = user.getBirthdate();
			else if (attribute.equals(SocialUserAttribute.USER_GENDER))
				objectToStore = user.getGender();
			else if (attribute.equals(SocialUserAttribute.USER_IMAGE_URL))
				objectToStore = user.getImageUrl();
			else
				return false;
			
			String keySuffix = attribute.getName();
			// The value is cast to String before sending.
			StoreResultModel storeResult = userApi.set(userDataKey+"."+keySuffix, (String)objectToStore);
			// A null result or any result other than "STORE_WRITE_OK" is a failure.
			if (storeResult != null && "STORE_WRITE_OK".equals(storeResult.getResult()))
				return true;
			else
				throw new ApiException(500, "Problem in storing users scope : " + storeResult);
		}
		catch (Exception e)
		{
			// Every exception in the try block, including the one thrown just above, comes out as
			// code 500 with the exception's message.
			throw new ApiException(500, e.getMessage());
		}
	}
	
	
	//Get canonical ids for multiple users, fetched in batches of MULTI_GET_KEY_SIZE keys
	public Map<String, List<String>> getCanonicalIds(List<String> nids) throws ApiException
	{
		Map<String, List<String>> userCanonicalIds = new HashMap<String, List<String>>();
		
		// Works on a copy so the caller's list is never shrunk by the removals below.
		List<String> nidListCopy = new CopyOnWriteArrayList<String>();
		
		nidListCopy.addAll(nids);
		
		// Each pass handles one batch of ten. Example with 23 NIDs: passes take 10, then 10, then
		// the last 3 padded with 7 nulls, so three multi-gets are made.
		while (!nidListCopy.isEmpty())
		{
			//Loop the list
			int size = nidListCopy.size();
			if (size>=MULTI_GET_KEY_SIZE)
			{
				// The first ten entries form the next batch.
				List<String> subList = nidListCopy.subList(0, MULTI_GET_KEY_SIZE);
				userCanonicalIds.putAll(getCanonicalIdsMulti(subList.get(0), subList.get(1), subList.get(2), subList.get(3)
						, subList.get(4),subList.get(5), subList.get(6), subList.get(7), subList.get(8), subList.get(9)));
				
				// removeAll drops every occurrence of the batch's NIDs, so a NID repeated later in
				// the list is not looked up again.
				nidListCopy.removeAll(subList);
			}
			else
			{
				// pad the remaining batch with nulls up to the batch size
				for (int i=0;i<MULTI_GET_KEY_SIZE-size;i++)
					nidListCopy.add(null);
				
				// Logs the padded final batch.
				Log.d(TAG, nidListCopy.toString());		
				// After padding the list has exactly ten entries, so indices 0 to 9 are valid.
				userCanonicalIds.putAll(getCanonicalIdsMulti(nidListCopy.get(0), nidListCopy.get(1), nidListCopy.get(2), nidListCopy.get(3)
						, nidListCopy.get(4),nidListCopy.get(5), nidListCopy.get(6), nidListCopy.get(7), nidListCopy.get(8), nidListCopy.get(9)));
				// Clearing ends the loop because a padded batch is always the last one.
				nidListCopy.clear();

			}
		}
		
		return userCanonicalIds;
	}
	
	/**
	 * Returns null when the model is null or has no entry for the key; otherwise decodes that
	 * entry and applies the same read-OK check as single reads.
	 */
	private String getKeyValueFromMultiKeyValueModel(MultiKeyValueModel mKeyValue, String key) throws ApiException
	{
		if (mKeyValue==null)
			return null;
		
		Map<?,?> values = mKeyValue.getValues();
		if (values.containsKey(key))
		{
			// Each value in the multi-get response is a nested map; it is turned into JSON text
			// and deserialized as a KeyValueModel so getValueFromKeyValueModel can handle it.
			Map<?,?> mValue = (Map<?, ?>) values.get(key);
			//composite type values
			//derializes Map<Object, Object> into KeyValueModel
			StorageKeyValueModel keyValue =new StorageKeyValueModel((KeyValueModel)ApiInvoker.deserialize(new JSONObject(mValue).toString(), "", KeyValueModel.class));
			String retValue = getValueFromKeyValueModel(keyValue);
			Log.d(TAG, "Multi get Result : "+retValue);
			return retValue;
		}
		
		return null;
	}
	/**
	 * Looks up the alias key of up to ten NIDs in one request and maps each non-null NID to the
	 * canonical ids derived from its alias list.
	 */
	private Map<String, List<String>> getCanonicalIdsMulti(String nid1, String nid2, String nid3, String nid4, String nid5, String nid6, String nid7, String nid8, String nid9, String nid10) throws ApiException
	{
		Map<String, List<String>> userCanonicalIds = new HashMap<String, List<String>>();
		
		// A null NID, as in a padded slot, gets an empty key; the checks from nid1 onward keep
		// such slots out of the result map.
		String userDataAliasKey1 = nid1==null?"":UserKey.getUserDataKeyFromUserNid(nid1)+ "."+SocialUserAttribute.USER_ALIASES.getName();
		String userDataAliasKey2 = nid2==null?"":UserKey.getUserDataKeyFromUserNid(nid2)+ "."+SocialUserAttribute.USER_ALIASES.getName();
		String userDataAliasKey3 = nid3==null?"":UserKey.getUserDataKeyFromUserNid(nid3)+ "."+SocialUserAttribute.USER_ALIASES.getName();
		String userDataAliasKey4 = nid4==null?"":UserKey.getUserDataKeyFromUserNid(nid4)+ "."+SocialUserAttribute.USER_ALIASES.getName();
		String userDataAliasKey5 = nid5==null?"":UserKey.getUserDataKeyFromUserNid(nid5)+ "."+SocialUserAttribute.USER_ALIASES.getName();
		String userDataAliasKey6 = nid6==null?"":UserKey.getUserDataKeyFromUserNid(nid6)+ "."+SocialUserAttribute.USER_ALIASES.getName();
		String userDataAliasKey7 = nid7==null?"":UserKey.getUserDataKeyFromUserNid(nid7)+ "."+SocialUserAttribute.USER_ALIASES.getName();
		String userDataAliasKey8 = nid8==null?"":UserKey.getUserDataKeyFromUserNid(nid8)+ "."+SocialUserAttribute.USER_ALIASES.getName();
		String userDataAliasKey9 = nid9==null?"":UserKey.getUserDataKeyFromUserNid(nid9)+ "."+SocialUserAttribute.USER_ALIASES.getName();
		String userDataAliasKey10 = nid10==null?"":UserKey.getUserDataKeyFromUserNid(nid10)+ "."+SocialUserAttribute.USER_ALIASES.getName();
		 
		// One round trip for all ten keys, padded slots included.
		MultiKeyValueModel mgetResult = userApi.mget(userDataAliasKey1, userDataAliasKey2, userDataAliasKey3, userDataAliasKey4, userDataAliasKey5,
				userDataAliasKey6, userDataAliasKey7, userDataAliasKey8, userDataAliasKey9, userDataAliasKey10);
		if (nid1!=null)
		{
			String value1 = getKeyValueFromMultiKeyValueModel(mgetResult, userDataAliasKey1);
			// The value may be null when the key is absent or the read was not OK, and it is still
			// passed to the conversion and to getCanonicalIdsFromAliases.
			List<String> listValues1 = (List<String>) DuckTypeConvertor.valueOf(value1);
			userCanonicalIds.put(nid1, UserKey.getCanonicalIdsFromAliases(listValues1));
		}
				
		if (nid2!=null)
		{
			String value2 = getKeyValueFromMultiKeyValueModel(mgetResult, userDataAliasKey2);
			List<String> listValues2 = (List<String>) DuckTypeConvertor.valueOf(value2);
			userCanonicalIds.put(nid2, UserKey.getCanonicalIdsFromAliases(listValues2));
		}
		
		if (nid3!=null)
		{
			String value3 = getKeyValueFromMultiKeyValueModel(mgetResult, userDataAliasKey3);
			List<String> listValues3= (List<String>) DuckTypeConvertor.valueOf(value3);
			userCanonicalIds.put(nid3, UserKey.getCanonicalIdsFromAliases(listValues3));
		}
		
		if (nid4!=null)
		{
			String value4 = getKeyValueFromMultiKeyValueModel(mgetResult, userDataAliasKey4);
			List<String> listValues4 = (List<String>) DuckTypeConvertor.valueOf(value4);
			userCanonicalIds.put(nid4, UserKey.getCanonicalIdsFromAliases(listValues4));
		}
		
		if (nid5!=null)
		{
			String value5 = getKeyValueFromMultiKeyValueModel(mgetResult, userDataAliasKey5);
			List<String> listValues5 = (List<String>) DuckTypeConvertor.valueOf(value5);
			userCanonicalIds.put(nid5, UserKey.getCanonicalIdsFromAliases(listValues5));
		}
		
		if (nid6!=null)
		{
			String value6 = getKeyValueFromMultiKeyValueModel(mgetResult, userDataAliasKey6);
			List<String> listValues6 = (List<String>) DuckTypeConvertor.valueOf(value6);
			userCanonicalIds.put(nid6, UserKey.getCanonicalIdsFromAliases(listValues6));
		}
		
		if (nid7!=null)
		{
			String value7 = getKeyValueFromMultiKeyValueModel(mgetResult, userDataAliasKey7);
			List<String> listValues7 = (List<String>) DuckTypeConvertor.valueOf(value7);
			userCanonicalIds.put(nid7, UserKey.getCanonicalIdsFromAliases(listValues7));
		}
		
		if (nid8!=null)
		{
			String value8 = getKeyValueFromMultiKeyValueModel(mgetResult, userDataAliasKey8);
			List<String> listValues8 = (List<String>) DuckTypeConvertor.valueOf(value8);
			userCanonicalIds.put(nid8, UserKey.getCanonicalIdsFromAliases(listValues8));
		}
		
		if (nid9!=null)
		{
			String value9 = getKeyValueFromMultiKeyValueModel(mgetResult, userDataAliasKey9);
			List<String> listValues9 = (List<String>) DuckTypeConvertor.valueOf(value9);
			userCanonicalIds.put(nid9, UserKey.getCanonicalIdsFromAliases(listValues9));
		}
		
		if (nid10!=null)
		{
			String value10 = getKeyValueFromMultiKeyValueModel(mgetResult, userDataAliasKey10);
			List<String> listValues10 = (List<String>) DuckTypeConvertor.valueOf(value10);
			userCanonicalIds.put(nid10, UserKey.getCanonicalIdsFromAliases(listValues10));
		}
		
		Log.d(TAG, userCanonicalIds.toString());
		return userCanonicalIds;

	}
	
	//Get canonical ids for user, from the local store first and the backend otherwise
	@Deprecated
	public List<String> getCanonicalIds(String nid) throws ApiException
	{
		// The local store is tried first; only a null or empty list leads to a backend lookup.
		List<String> canonicalIds = mLocalUserStore.getCanonicalIds(nid);
		if ((canonicalIds==null)||(canonicalIds.isEmpty()))
		{
			List<String> nidAsList = new ArrayList<String>();
			nidAsList.add(nid);
			// Reuses the batch path with a single NID, which pads the request with nine nulls.
			Map<String, List<String>> mappedCanonicalIds = getCanonicalIds(nidAsList);
			canonicalIds = mappedCanonicalIds.get(nid);		
		}
		
		return canonicalIds;
	}
	
	// Saves only friend ids
	@Deprecated
	public void storeFriendIds(String nid, List<String> friendIds) throws ApiException
	{
		String userDatakey = UserKey.getUserDataKeyFromUserNid(nid);
		
		// The friend list is stored as one serialized string.
		String strFriendList = DuckTypeConvertor.valueOf(friendIds);
		
		StoreResultModel storeResult = userApi.set(userDatakey+"."+SocialUserAttribute.USER_FRIENDS.toString(), strFriendList);
		// Any result other than "STORE_WRITE_OK" throws with code 700.
		if (!storeResult.getResult().equals("STORE_WRITE_OK"))
		{
			throw new ApiException(UserStorageClient.STORE_WRITE_FAILED, "Store Write failed");
		}
		
	}
	
	// Returns only friend ids
	@Deprecated
	public List<String> getFriendIds(String nid) throws ApiException
	{
		String userDatakey = UserKey.getUserDataKeyFromUserNid(nid);
		// One get per call; the stored string is converted back into a list below.
		StorageKeyValueModel keyValue =new StorageKeyValueModel(userApi.get(userDatakey+"."+SocialUserAttribute.USER_FRIENDS.getName()));

		String strFriends = getValueFromKeyValueModel(keyValue);
		List<String> listFriends = (List<String>) DuckTypeConvertor.valueOf(strFriends);
		
		return listFriends;
	}
	
	/**
	 * Fetches one attribute with its own get call, but only when the caller asked for it;
	 * attributes not in the list give null without a network call.
	 */
	private String getAttributeValueFromUserStore(String nid, SocialUserAttribute attribute, List<SocialUserAttribute> listAttribute) throws ApiException
	{
		if (listAttribute.contains(attribute))
		{
			String userDatakey = UserKey.getUserDataKeyFromUserNid(nid);
			StorageKeyValueModel keyValue =new StorageKeyValueModel(userApi.get(userDatakey+"."+attribute.getName()));
			String value =  getValueFromKeyValueModel(keyValue);
			return value;
		}
		return null;
	}

	// Builds a user from the requested attributes stored on the backend
	@Deprecated
	public SocialUser getUserWithAttributes(String nid, List<SocialUserAttribute> attributes) throws ApiException
	{
		// Up to ten separate backend reads, one per requested attribute.
		String fname = getAttributeValueFromUserStore(nid, SocialUserAttribute.USER_FNAME, attributes);
		String lname = getAttributeValueFromUserStore(nid, SocialUserAttribute.USER_LNAME, attributes);
		String mname = getAttributeValueFromUserStore(nid, SocialUserAttribute.USER_MNAME, attributes);
		String nickName = getAttributeValueFromUserStore(nid, SocialUserAttribute.USER_NICK, attributes);
		String email = getAttributeValueFromUserStore(nid, SocialUserAttribute.USER_EMAIL, attributes);
		String gender = getAttributeValueFromUserStore(nid, SocialUserAttribute.USER_GENDER, attributes);
		String strFriends = getAttributeValueFromUserStore(nid, SocialUserAttribute.USER_FRIENDS, attributes);
		String strToken = getAttributeValueFromUserStore(nid, SocialUserAttribute.USER_TOKEN, attributes);
		String birthdate = getAttributeValueFromUserStore(nid, SocialUserAttribute.USER_BIRTHDATE, attributes);
		String imageUrl = getAttributeValueFromUserStore(nid, SocialUserAttribute.USER_IMAGE_URL, attributes);
		
		// Friends and tokens are stored as serialized lists, so their strings are converted back;
		// the other values stay strings.
		List<String> listFriends = (List<String> )DuckTypeConvertor.valueOf(strFriends);
		List<String> listTokens = (List<String> )DuckTypeConvertor.valueOf(strToken);
		
		// The final argument is passed as null.
		Map<SocialUserAttribute, Object> userAttributes = UserStorageUtil.createMapFromValues(nid, fname, mname, lname, nickName, email,
				listFriends, birthdate, gender, listTokens, imageUrl, null);
		SocialUser user = UserStorageUtil.createUserFromAttributes(userAttributes);
		
		return user;
	}
	
	/**
	 * Error code for a rejected friend-list write, separate from 500 and from the local storage
	 * codes 750 and 751.
	 */
	static final int STORE_WRITE_FAILED = 700;

}
