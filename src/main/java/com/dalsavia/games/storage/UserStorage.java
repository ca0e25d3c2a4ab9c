/*
 * Persists a user's profile, friend ids and friend details through the database controller
 * inherited from BaseStorage, with KEY_PREFIX passed to the base class. A profile is spread over
 * one USER row per attribute, each keyed as the user data key derived from the NID plus a dot and
 * the attribute name. set(Object, boolean) writes these rows in one bulk insert, and get(String
 * nid) reads them back and rebuilds a SocialUser through UserStorageUtil. Friends live in the
 * FRIENDS table keyed by NID: storeFriendIds writes bare ids, storeFriends writes one JSON object
 * per friend, and getFriends parses those JSON values back. Plain key/value pairs go to USER_GAME,
 * and getCanonicalIds reads aliases from USER_GAME first and then from USER.
 */
package com.dalsavia.games.storage;

import android.content.Context;

import com.dalsavia.games.social.SocialUser;
import com.dalsavia.games.social.SocialUserAttribute;
import com.dalsavia.games.social.exceptions.IncompleteConfigException;
import com.dalsavia.games.social.userstorage.UserStorageUtil;
import com.dalsavia.games.social.util.Logger;
import com.dalsavia.games.social.util.UserKey;
import com.dalsavia.games.util.ducktype.DuckTypeConvertor;
import com.wordnik.swagger.ApiException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UserStorage class provides APIs for storing and retrieving all user & friend related information 
 * in the local storage. It uses the USER, USER_GAME and FRIENDS tables in the database.
 */
public class UserStorage extends BaseStorage {

    /** Prefix to be used for the keys. */
    private static final String KEY_PREFIX = "U_";
    
    /** Logging tag for display. */
    private static final String TAG = "USERSTORAGE";
    
    /**
     * Constructor for UserStorage. Passes the context and the key prefix
     * to the Base class (BaseStorage).
     * 
     * @param ctx
     *            Application context.
     */
    public UserStorage(Context ctx) throws IncompleteConfigException {

        // The prefix is handed to BaseStorage, and construction can fail with
        // IncompleteConfigException, so callers must handle that before they use any method.
        super(ctx, KEY_PREFIX);
    }
    
    /**
     * Asks the database controller for the stored NID of a network type. getFriendIds treats a
     * null result here as meaning no user is stored for that network.
     */
    public String getNid(String networkType) {
        return getDBController().getNid(networkType);
    }
    
    /**
     * The value argument is ignored, and the key is read from USER_GAME only. Any database
     * exception is printed and turned into a null result, so null means either a missing key or a
     * failed read.
     */
    @Override
    public String get(String key, String value) throws StorageException {
        // Key validity is checked before the database is touched, so a bad key surfaces as a
        // StorageException rather than as a null.
        if (!isValidKey(key)) {
            throw new StorageException("Invalid Key");
        }
        
        String result = null;
        try {
            result = getDBController().getKey(key, DataTable.USER_GAME);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return result;
    }

	/**
	 * Returns null when no NID row exists for this user, or when any step throws, including an
	 * ApiException from building the user. The NID row is checked first, so the ten other lookups
	 * are skipped for unknown users.
	 */
	public SocialUser get(String nid) {
    	SocialUser user = null;
    	try 
    	{
	    	String userDatakey = UserKey.getUserDataKeyFromUserNid(nid);
	    	String storedNid = getDBController().getKey(userDatakey + "." + SocialUserAttribute.USER_NID, DataTable.USER);
	    	if(storedNid != null)
	    	{
	    		// Each key has the shape "<user data key>.<attribute name>", the same shape
	    		// set(Object, boolean) writes, so both methods must be changed together whenever
	    		// an attribute is added.
	    		String fnameKey = userDatakey + "." + SocialUserAttribute.USER_FNAME.getName();
	    		String mnameKey = userDatakey + "." + SocialUserAttribute.USER_MNAME.getName();
	    		String lnameKey = userDatakey + "." + SocialUserAttribute.USER_LNAME.getName();
	    		String nicknameKey = userDatakey + "." + SocialUserAttribute.USER_NICK.getName();
	    		String emailKey = userDatakey + "." + SocialUserAttribute.USER_EMAIL.getName();
	    		String birthdateKey = userDatakey + "." + SocialUserAttribute.USER_BIRTHDATE.getName();
	    		String genderKey = userDatakey + "." + SocialUserAttribute.USER_GENDER.getName();
	    		String tokenKey = userDatakey + "." + SocialUserAttribute.USER_TOKEN.getName();
	    		String imageUrlKey = userDatakey + "." + SocialUserAttribute.USER_IMAGE_URL.getName();
	    		String aliasesKey = userDatakey + "." + SocialUserAttribute.USER_ALIASES.getName();
	    		
	    		String fname = getDBController().getKey(fnameKey, DataTable.USER);
	    		String mname = getDBController().getKey(mnameKey, DataTable.USER);
	    		String lname = getDBController().getKey(lnameKey, DataTable.USER);
	    		String nickString = getDBController().getKey(nicknameKey, DataTable.USER);
	    		String emailString = getDBController().getKey(emailKey, DataTable.USER);
	    		String birthdateString = getDBController().getKey(birthdateKey, DataTable.USER);
	    		String genderString = getDBController().getKey(genderKey, DataTable.USER);
	    		String tokenString = getDBController().getKey(tokenKey, DataTable.USER);
	    		String imageUrlString = getDBController().getKey(imageUrlKey, DataTable.USER);
	    		String aliasesString = getDBController().getKey(aliasesKey, DataTable.USER);
	    		
	    		// Tokens and aliases were stored as strings by DuckTypeConvertor, so the same
	    		// convertor turns them back into lists. The unchecked cast assumes the stored text
	    		// decodes to a list.
	    		List<String> listTokens = (List<String>) DuckTypeConvertor.valueOf(tokenString);
	    		List<String> listAliases = (List<String>) DuckTypeConvertor.valueOf(aliasesString);
				// The seventh argument is null here and in getFriends, so that attribute is never
				// restored from storage.
				Map<SocialUserAttribute, Object> userAttributes = UserStorageUtil
						.createMapFromValues(nid, fname, mname, lname, nickString,
						emailString, null, birthdateString, genderString,
						listTokens, imageUrlString, listAliases);
				user = UserStorageUtil.createUserFromAttributes(userAttributes);
	    		return user;
	    	}
    	}
    	catch (Exception e) 
    	{
    		e.printStackTrace();
    	}
        
		return user;
	}
    
    /**
     * Writes a single raw key/value pair to USER_GAME, with encryption chosen by the caller, and
     * returns the controller's success flag.
     */
    @Override
    public boolean set(String key, String value, boolean is_encrypted) throws StorageException {
        
        if (!isValidKey(key)) {
            throw new StorageException("Invalid Key");
        }
        
        return getDBController().insertKey(key, value, DataTable.USER_GAME, is_encrypted);
    }

    @Override
    public boolean set(Object userObj, boolean is_encrypted) throws StorageException {
        Logger.logi(TAG,"Storing user object");
        // Null and non-SocialUser objects are rejected before any key is built.
        if(userObj == null || !(userObj instanceof SocialUser))
        {
            throw new StorageException("Illegal Object. Object is not an instance of SocialUser");
        }
        
        SocialUser user = (SocialUser) userObj;
        // All attributes are collected first and written with one insertBulk call, so a user is
        // stored as one batch rather than eleven separate inserts.
        Map<String, String> queryValues = new HashMap<String, String>();
        
        // The key is derived only from the NID, so a second call for the same NID produces exactly
        // the same row keys.
        String userDataKey = UserKey.getUserDataKeyFromUserNid(user.getNid());
        
        
        String nidKey = userDataKey + "." + SocialUserAttribute.USER_NID.getName();
        String nidValue = user.getNid();
        queryValues.put(nidKey, nidValue);
        
        String fnameKey = userDataKey + "." + SocialUserAttribute.USER_FNAME.getName();
        String fnameValue = user.getFirstName();
        queryValues.put(fnameKey, fnameValue);
        
        String mnameKey = userDataKey + "." + SocialUserAttribute.USER_MNAME.getName();
        String mnameValue = user.getMiddleName();
        queryValues.put(mnameKey, mnameValue);
        
        String lnameKey = userDataKey + "." + SocialUserAttribute.USER_LNAME.getName();
        String lnameValue = user.getLastName();
        queryValues.put(lnameKey, lnameValue);
        
        String nicknameKey = userDataKey + "." + SocialUserAttribute.USER_NICK.getName();
        String nicknameValue = user.getNickName();
        queryValues.put(nicknameKey, nicknameValue);
        
        String emailKey = userDataKey + "." + SocialUserAttribute.USER_EMAIL.getName();
        String emailValue = user.getEmail();
        queryValues.put(emailKey, emailValue);
        
        String birthdateKey = userDataKey + "." + SocialUserAttribute.USER_BIRTHDATE.getName();
        String birthdateValue = user.getBirthdate();
        queryValues.put(birthdateKey, birthdateValue);
        
        String genderKey = userDataKey + "." + SocialUserAttribute.USER_GENDER.getName();
        String genderValue = user.getGender();
        queryValues.put(genderKey, genderValue);

        String imageUrlKey = userDataKey + "." + SocialUserAttribute.USER_IMAGE_URL.getName();
        String imageUrlValue = user.getImageUrl();
        queryValues.put(imageUrlKey, imageUrlValue);

        // Lists are not stored directly: tokens and aliases are flattened to strings with
        // DuckTypeConvertor, and get(String) reverses this.
        String tokenKey = userDataKey + "." + SocialUserAttribute.USER_TOKEN.getName();
        List<String> tokenList = user.getTokens();
        String tokenStringValue = DuckTypeConvertor.valueOf(tokenList);
        queryValues.put(tokenKey, tokenStringValue); 
        
        String aliasKey = userDataKey + "." + SocialUserAttribute.USER_ALIASES.getName();
        List<String> aliasesList = user.getAliases();
        String aliasesStringValue = DuckTypeConvertor.valueOf(aliasesList);
        queryValues.put(aliasKey, aliasesStringValue); 
        
        // The one is_encrypted flag applies to every attribute row of this user.
        return getDBController().insertBulk(queryValues, DataTable.USER, is_encrypted);        
   }    
    
    /**
     * @param friendsList :-  the NIDs of friends which has to be stored in table
     */
    public void storeFriendIds(List<String> friendsList)
    {
        // An empty list returns without touching the database. The list itself must not be null,
        // since isEmpty is called on it.
        if(friendsList.isEmpty())
            return;
        
        Map<String, String> friendsKeyValue = new HashMap<String, String>();
        
        // Each friend id becomes a key with a null value, so these rows carry no details until
        // storeFriends writes JSON for the same id. Duplicate ids collapse into one map entry.
        for(String friendId : friendsList)
            friendsKeyValue.put(friendId, null);
        // Friend ids are always written unencrypted.
        getDBController().insertBulk(friendsKeyValue, DataTable.FRIENDS, false); 
    }
    
    /**
     * @param networkId  :- user's network id
     * @return  --list of friends NIDS
     * 
     */
    public List<String> getFriendIds(String networkId) {
        
        // The stored NID serves only as a guard: with no stored user for this network, the method
        // returns an empty list instead of querying FRIENDS.
        List<String> friendIds = new ArrayList<String>();
        String  nid = getNid(networkId);
        if(nid == null)
            return friendIds;
        
        // The network id, not the resolved NID, is what gets passed to the friends lookup.
        friendIds = getDBController().getFriendsKeys(networkId);
        Logger.logi(TAG, "Returning friends from local storage : " + friendIds.toString());
        return friendIds;
    }
    
    /**
     * Wraps JSONObject.getString so that a missing key yields null instead of an exception.
     * storeFriends leaves a key out whenever its value is null, because org.json's put removes the
     * key on a null value, so this null path is the normal case for absent fields.
     */
    private String getStringFromJson(JSONObject json,String key)
    {
    	String  value = null;
    	try
    	{
    		value = json.getString(key);
    	}
    	catch(Exception e)
    	{
    		// missing keys are returned as null
    	}
    	return value;
    }
    
    /**
     * @param friendsNIDList  :- the nids for which details are needed
     * @return :-  the details of friends
     */
    public List<SocialUser> getFriends(List<String> friendsNIDList) {
        List<SocialUser> userList = new ArrayList<SocialUser>();
        // The values are the JSON strings written by storeFriends. The result keeps the order of
        // this list, minus any entry that fails.
        List<String> friendsDetails = getDBController().getFriendsValues(friendsNIDList);
        for(String jsonStr : friendsDetails)
        {
            try {
                // A value that is not valid JSON throws JSONException, and that friend is logged
                // and skipped.
                JSONObject jsonObject = new JSONObject(jsonStr);
                Logger.logi(TAG, "user : "+jsonObject.toString());
                String nidString = getStringFromJson(jsonObject, SocialUserAttribute.USER_NID.getName());
                String fname = getStringFromJson(jsonObject, SocialUserAttribute.USER_FNAME.getName());
                String mname = getStringFromJson(jsonObject, SocialUserAttribute.USER_MNAME.getName());
                String lname = getStringFromJson(jsonObject, SocialUserAttribute.USER_LNAME.getName());
                String nickString = getStringFromJson(jsonObject, SocialUserAttribute.USER_NICK.getName());
                String emailString = getStringFromJson(jsonObject, SocialUserAttribute.USER_EMAIL.getName());
                
                String birthdateString = getStringFromJson(jsonObject, SocialUserAttribute.USER_BIRTHDATE.getName());
                String genderString = getStringFromJson(jsonObject, SocialUserAttribute.USER_GENDER.getName());
        		String imageUrlString = getStringFromJson(jsonObject, SocialUserAttribute.USER_IMAGE_URL.getName());

				// Tokens and aliases are not part of the friend JSON, so they are passed as null.
				Map<SocialUserAttribute, Object> userAttributes = UserStorageUtil
						.createMapFromValues(nidString, fname, mname, lname, nickString,
						emailString, null, birthdateString, genderString,
						null, imageUrlString, null);

                // This inner catch keeps one friend that fails to build from dropping the rest of
                // the list.
                try {
	                SocialUser user = UserStorageUtil.createUserFromAttributes(userAttributes);
	                userList.add(user);
                } catch (ApiException e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return userList;
    }

    /**Store this list of user objects into local storage
     * @param userList :- list of friends to be stored
     * 
     */
    public void storeFriends(List<SocialUser> userList) {
        // Empty input returns early, and a null list would throw a NullPointerException here.
        if(userList.isEmpty())
            return;
        Map<String, String> friendsDetails = new HashMap<String, String>();
        for(SocialUser user : userList)
        {
            // Each friend gets a fresh JSONObject holding nine attributes under their attribute
            // names, with tokens and aliases left out.
            JSONObject jsonObject = new JSONObject();
            
            try {
                jsonObject.put(SocialUserAttribute.USER_NID.getName(),user.getNid());
                jsonObject.put(SocialUserAttribute.USER_FNAME.getName(),user.getFirstName());
                jsonObject.put(SocialUserAttribute.USER_MNAME.getName(),user.getMiddleName());
                jsonObject.put(SocialUserAttribute.USER_LNAME.getName(),user.getLastName());
                jsonObject.put(SocialUserAttribute.USER_EMAIL.getName(),user.getEmail());
                jsonObject.put(SocialUserAttribute.USER_BIRTHDATE.getName(),user.getBirthdate());
                jsonObject.put(SocialUserAttribute.USER_GENDER.getName(),user.getGender());
                jsonObject.put(SocialUserAttribute.USER_IMAGE_URL.getName(),user.getImageUrl());
                jsonObject.put(SocialUserAttribute.USER_NICK.getName(),user.getNickName());
                // The JSON text is keyed by NID, so two users with the same NID leave only the
                // later one in the map.
                friendsDetails.put(user.getNid(), jsonObject.toString());
            } catch (JSONException e) {
                // A user whose JSON cannot be built is skipped, and the others are still stored.
                e.printStackTrace();
            }
        }
        // All friends go into FRIENDS in one unencrypted bulk insert.
        getDBController().insertBulk(friendsDetails, DataTable.FRIENDS, false);
    }	
    
    /**Get canonical ids (aliases) corresponding to the nid
     * @param nid :- Network id of which Canonical ids are required
     * 
     */
    public List<String> getCanonicalIds(String nid)
    {
        // A null NID yields an empty list without any database access.
        List<String> canonicalIds = new ArrayList<String>();
        if(nid == null)
            return canonicalIds;
        
        String userDataAliasKey = UserKey.getUserDataKeyFromUserNid(nid) + "." + SocialUserAttribute.USER_ALIASES.getName();
        String strCanonicalIds = null;
        try {
            // get(String, String) reads USER_GAME and returns null on a database error. An invalid
            // key throws StorageException instead, which ends the method with an empty list.
            strCanonicalIds = get(userDataAliasKey, null);
            // set(Object, boolean) keeps a user's aliases in the USER table
            if (strCanonicalIds == null)
                strCanonicalIds = getDBController().getKey(userDataAliasKey, DataTable.USER);
        } catch (StorageException e) {
            e.printStackTrace();
            return canonicalIds;
        }
        // The alias string is decoded back into a list with the same convertor that set(Object,
        // boolean) used to encode it.
        canonicalIds = (List<String>) DuckTypeConvertor.valueOf(strCanonicalIds);
        
        return canonicalIds;
    }
}
