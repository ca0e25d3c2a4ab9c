/*
 * Wraps the Facebook Android SDK session behind the SocialNetwork interface: it opens sessions for
 * read, requests publish permissions and closes sessions on logout, reporting outcomes through a
 * SocialNetworkListener. FBStatusCallback turns SDK session state changes into onLogin,
 * onNewPermission or onError. Lookups of the current user, friends and app friends check an
 * in-memory field and then UserStorage before running a blocking Graph or FQL request on a
 * one-thread executor and waiting for its result. The session and config are static, so all
 * instances share them. Story and challenge posting delegate to OpenGraphPost and FBRequest, and
 * postStory and sendChallenge need setFBListener to be called first.
 */
package com.dalsavia.games.social.impl.facebook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalsavia.games.social.SocialNetwork;
import com.dalsavia.games.social.SocialNetworkID;
import com.dalsavia.games.social.SocialNetworkListener;
import com.dalsavia.games.social.SocialUser;
import com.dalsavia.games.social.SocialUserAttribute;
import com.dalsavia.games.social.exceptions.ChallengeArgumentMissingException;
import com.dalsavia.games.social.exceptions.IllegalLoginStateException;
import com.dalsavia.games.social.exceptions.IncompleteConfigException;
import com.dalsavia.games.social.exceptions.StoryArgumentMissingException;
import com.dalsavia.games.social.util.ConfigReader;
import com.dalsavia.games.social.util.Logger;
import com.dalsavia.games.social.util.UserKey;
import com.dalsavia.games.social.util.UserTokens;
import com.dalsavia.games.storage.StorageException;
import com.dalsavia.games.storage.StorageSpaceException;
import com.dalsavia.games.storage.UserStorage;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Facebook implements SocialNetwork {
	
	public static final String TAG = SocialNetworkID.SNID_FACEBOOK.getName();
	/**
	 * Static and shared by every instance; it is reassigned by both constructors, isLoggedIn and
	 * login, so whichever of these ran last decides which session all instances use.
	 */
	private static Session mSession;
	/**
	 * Replaced by each constructor, so creating a second instance changes the config seen by every
	 * existing instance.
	 */
	private static FBConfig mFBConfig = null;
	/**
	 * Request code for the publish-permission activity; its result comes back through
	 * onActivityResult, which hands every result to the session.
	 */
	private static final int REAUTH_ACTIVITY_CODE = 100;
	private static final String NETWORK_ID = SocialNetworkID.SNID_FACEBOOK.getName();

	private SocialNetworkListener mSNListener;
	private Context mContext;
	
	/**
	 * Caches the fetched current user for the life of this instance; it stays null until
	 * getCurrentUser fetches one from the network.
	 */
	private SocialUser me = null;
	/**
	 * Caches friend NIDs fetched from the network; ids returned from storage are not written here.
	 */
	private List<String> friends = null;
	private Session.OpenRequest mOpenRequest;
	private FBListener mFBListener = null;
	
	private UserStorage mUserStorage = null;

	/**
	 * Constructor with FB, required context and social network listener and permissions
	 * Throws exception if Facebook app id or fb app secret or app namespace is missing
	 */
	public Facebook(Context context, SocialNetworkListener l, List<FacebookScope> permissions) throws IncompleteConfigException {
		// All three keys must be non-blank (StringUtils.isBlank treats null, empty and
		// whitespace-only as blank); otherwise the exception is thrown before any field is set,
		// and the static config keeps its earlier value.
		String fbAppId = ConfigReader.getString(context, "BGS_facebook_app_id");
		String fbAppSecrete = ConfigReader.getString(context, "BGS_facebook_app_secret");
		String fbAppNamespace = ConfigReader.getString(context, "BGS_facebook_app_namespace");
		
		if (StringUtils.isBlank(fbAppId) || StringUtils.isBlank(fbAppSecrete) || StringUtils.isBlank(fbAppNamespace)) {
			throw new IncompleteConfigException("Facebook App Id or App Secrete or App Namespace is Missing");
		}
		
		mFBConfig = new FBConfig(fbAppId, fbAppSecrete, permissions);
		mFBConfig.setNamespace(fbAppNamespace);
		// Picks up any session the SDK already holds as active, so isLoggedIn and the lookups can
		// work without calling login again.
		mSession = Session.getActiveSession();
		
		if (mSession!=null)
			Log.d(TAG, "Constructor : "+mSession.getState().toString());
		mContext = context;
		mSNListener = l;
		mUserStorage = new UserStorage(context);
	}
	
	/**
	 * Constructor with FB, required context and social network listener and FB config
	 */
	public Facebook(Context context, SocialNetworkListener l, FBConfig config) throws IncompleteConfigException {
		// Unlike the other constructor, the config is taken without validation; login later reads
		// its app id and permission lists.
		mSession = Session.getActiveSession();
		if (mSession!=null)
			Log.d(TAG, "Constructor : "+mSession.getState().toString());
		mContext = context;
		mSNListener = l;
		mFBConfig = config;
		mUserStorage = new UserStorage(context);
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent data) {
		// Expects mSession to be set, either by login or by an active session found at
		// construction, and mContext to be an Activity.
		mSession.onActivityResult((Activity) mContext, requestCode, responseCode, data);
	}

	public boolean isLoggedIn() {
		// Re-reads the SDK's active session on every call, so a session opened or closed elsewhere
		// is seen here, and the shared field is overwritten as a side effect.
		mSession = Session.getActiveSession();
		if (mSession!=null) 
			Log.d(TAG, "Login session state : "+mSession.getState().toString());
		return (mSession!=null && mSession.isOpened());
	}

	@Override
	public boolean login() {
		// An already open session fires onLogin synchronously and returns without building a new
		// session.
		if (isLoggedIn()){
			mSNListener.onLogin(Facebook.this);
			return true;
		}
		else {
			// Closes a leftover session that is not closed yet before it is replaced.
			if (mSession!=null && !mSession.isClosed()) {
				mSession.close();
			}
			
			mSession = new Session.Builder(mContext)
			.setApplicationId(mFBConfig.getAPP_ID())
			.build();

			// The open request needs mContext to be an Activity because the SDK launches its login
			// UI from it.
			mOpenRequest = new Session.OpenRequest((Activity) mContext);
			// Only read permissions are requested here; publish permissions go through
			// requestPublishPermissions once the session is open.
			mOpenRequest = mOpenRequest.setPermissions(FacebookScope.toListOfString(mFBConfig.getReadPermissions()));
			mOpenRequest = mOpenRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
			Session.StatusCallback fbStatusCallback = new FBStatusCallback(this, mSNListener);
			mOpenRequest = mOpenRequest.setCallback(fbStatusCallback);

			// Set as active before opening so that isLoggedIn, which reads
			// Session.getActiveSession, sees this session once it opens.
			Session.setActiveSession(mSession);
			
			try {
				Log.v(TAG, "Opening Session");
				// openForRead returns before login completes; the result arrives later through
				// FBStatusCallback, so true here means only that the request was started.
				mSession.openForRead(mOpenRequest);
			}
			catch (Exception e) {
				Log.v(TAG, "Excepotion in logging in : "+e.getMessage());
				mSNListener.onError(Facebook.this, e);
				return false;
			}
			
			return true;
		}

	}
	
	public boolean hasPublishPermission() {

		if ( isLoggedIn() ) {
			List<String> permissions = mSession.getPermissions();
			Log.i(TAG, "requestPublishPermissions permissions :"+permissions.toString());
			List<String> publishPermissionList = FacebookScope.toListOfString(mFBConfig.getPublishPermissions());
			
			// True only when the configured publish list is non-empty and every entry was granted.
			// For example, granted [publish_actions, email] with configured [publish_actions]
			// gives true; an empty configured list always gives false.
			if ( publishPermissionList != null && !publishPermissionList.isEmpty() && permissions.containsAll(publishPermissionList) ) {
				return true;
			}
		}
		
		return false;
	}
	
	public boolean requestPublishPermissions() {

		// Not being logged in is reported through onError as well as through the false return.
		if ( !isLoggedIn() ) {
			mSNListener.onError(this, new Exception("User Not Logged in"));
			return false;
		}

		// Permissions that are already granted skip the request and fire onNewPermission right
		// away.
		if ( hasPublishPermission() ) {
			mSNListener.onNewPermission(this);
			return true;
		}
		
		List<String> publishPermissionList = FacebookScope.toListOfString(mFBConfig.getPublishPermissions());

		// The grant dialog result comes back with code 100 through onActivityResult, and then
		// through FBStatusCallback as a session state change.
		Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest((Activity) mContext, publishPermissionList)
				.setRequestCode(REAUTH_ACTIVITY_CODE)
				.setCallback(new FBStatusCallback(this, mSNListener));
		
		try {
			mSession.requestNewPublishPermissions(newPermissionsRequest);
		} catch (UnsupportedOperationException e) {
			e.printStackTrace();
			mSNListener.onError(this, e);
			return false;
		}
		catch (Exception e) {
			e.printStackTrace();
			mSNListener.onError(this, e);
			return false;
		}
		
		return true;
		
	}
	
	@Override
	public boolean logout() {
		// Token information is only cleared when the session is open, but onLogout is fired in
		// every case, also when there was never a session.
		if (mSession != null && mSession.isOpened())
			mSession.closeAndClearTokenInformation();
		
		mSNListener.onLogout(Facebook.this);
		return true;
	}

	/**
	 * Returns null when the key is absent or the lookup throws, so optional profile fields become
	 * null attributes instead of errors.
	 */
	private String getStringFromJson(JSONObject json, String key) {
		String str = null;
		try {
			str = json.getString(key);
		} catch (Exception e) {
		}
		return str;
	}
	private String getStringFromJson(JSONObject json, String key, boolean isLowerCase) {
		String str = null;
		try {
			str = json.getString(key);
			if (isLowerCase) {
				// Lowercases with a fixed locale so the result does not depend on the device
				// locale; for example "Male" becomes "male".
				str = str.toLowerCase(Locale.ENGLISH);
			}
		} catch (Exception e) {
			str = null;
		}
		return str;
	}
	
	@Override
	public SocialUser getCurrentUser() throws IllegalLoginStateException {
		// Lookup order is the cached field, then the stored user for this network's NID, then a
		// network fetch.
		if (me != null)
			return me;
		
		if (mUserStorage != null) {
			String currentUserId = mUserStorage.getNid(NETWORK_ID);
			if (currentUserId != null) {
				Logger.logi(TAG, "Returning Current User from local storage");
				// A user from storage is not copied into me, so each later call reads storage
				// again.
				return mUserStorage.get(currentUserId);
			}
		}
		
		// Only the network fetch needs an open session; the cached and stored paths return even
		// when logged out.
		if (mSession == null || !mSession.isOpened())
			throw new IllegalLoginStateException("Facebook Session is not open.");
		
		// The request runs on a separate thread, but the caller blocks in future.get until it
		// finishes, so this method is synchronous for its caller.
		ExecutorService pool = Executors.newFixedThreadPool(1);
		Callable<SocialUser> myMe = new Callable<SocialUser>() {

			@Override
			public SocialUser call() {
				SocialUser currentUser = null;
				Request request = new Request(mSession, "me");
				Response response = Request.executeAndWait(request);
				GraphUser user = response.getGraphObjectAs(GraphUser.class);

				if (user != null) {
					Log.v(TAG, "Fetched current user is not null");
					
					JSONObject curUserJson = user.getInnerJSONObject();
					Log.i(TAG, curUserJson.toString());

					String uid = getStringFromJson(curUserJson, "id");
					// Converts the raw Graph id into the network-scoped NID used as the key in
					// storage and in SocialUser.
					String nid = UserKey.getUserNidFromUserId(uid, NETWORK_ID);
					String fname = user.getFirstName();
					String mname = user.getMiddleName();
					String lname = user.getLastName();
					String birthDate = getStringFromJson(curUserJson, "birthday");
					String nick = user.getUsername();
					String email = getStringFromJson(curUserJson, "email");
					String gender = getStringFromJson(curUserJson,"gender");
					String imageurl = getImageUrl(uid);
					List<String> tokenList = new ArrayList<String>();
					// No need of multiple token
					tokenList.add(getToken());

					Map<SocialUserAttribute, Object> attributes = new HashMap<SocialUserAttribute, Object>();
					attributes.put(SocialUserAttribute.USER_FNAME, fname);
					attributes.put(SocialUserAttribute.USER_MNAME, mname);
					attributes.put(SocialUserAttribute.USER_LNAME, lname);
					attributes.put(SocialUserAttribute.USER_GENDER, gender);
					attributes.put(SocialUserAttribute.USER_EMAIL, email);
					attributes.put(SocialUserAttribute.USER_BIRTHDATE, birthDate);
					attributes.put(SocialUserAttribute.USER_NICK, nick);
					attributes.put(SocialUserAttribute.USER_NID, nid);
					// Ignoring Friends, so passing empty array list
					attributes.put(SocialUserAttribute.USER_FRIENDS, new ArrayList<String>());
					attributes.put(SocialUserAttribute.USER_TOKEN, tokenList);
					attributes.put(SocialUserAttribute.USER_IMAGE_URL, imageurl);

					// getUser builds the user from the USER_NID entry in the map, not from its nid
					// argument.
					currentUser = getUser(nid, attributes);
				}
				else {
					Log.v(TAG, "Response was: "+response.toString());
					Log.v(TAG, "Fetched current user is null");
				}

				return currentUser;
			}
		};

		Future<SocialUser> future = pool.submit(myMe);
		// shutdown lets the submitted task run to completion and then lets the pool thread exit;
		// the pool is not reused.
		pool.shutdown();

		SocialUser currentUser;
		try {
			// An interrupt or a failure inside the task leaves currentUser null.
			currentUser = future.get();
			if (currentUser == null) {
				Log.v(TAG, "Current User is null");
			}
		} catch (InterruptedException e) {
			currentUser = null;
			e.printStackTrace();
		} catch (ExecutionException e) {
			currentUser = null;
			e.printStackTrace();
		}
		
		// A null result is cached too, which leaves me null, so the next call tries storage and
		// the network again.
		me = currentUser;
		
		if (mUserStorage != null) {
			try {
				mUserStorage.set(currentUser);
			} catch (StorageException e) {
				e.printStackTrace();
			} catch (StorageSpaceException e) {
				e.printStackTrace();
			}
		}
		
		return currentUser;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public List<SocialUser> getUsers(final List<String> ids) {
		
		List<SocialUser> affectedUsers = null;
		if (mUserStorage != null) {
			// A stored result is used only when it is non-empty; an empty or null result falls
			// through to the network.
			affectedUsers = mUserStorage.getFriends(ids);
			if (affectedUsers != null && !affectedUsers.isEmpty()) {
				Logger.logi(TAG, "Returning Users from local storage");
				return affectedUsers;
			}
		}
		
		// Only a null session is checked here, unlike getCurrentUser and getFriends, which also
		// require it to be open.
		if (mSession == null)
			return null;
		
		ExecutorService pool = Executors.newFixedThreadPool(1);
		Callable<List<SocialUser>> fbAffectedUsers = new Callable<List<SocialUser>>() {

			@Override
			public List<SocialUser> call() throws JSONException {
				String commaSeparatedIds;
				StringBuilder sb = new StringBuilder();
				for (String id : ids) {
					// Each NID is turned back into a raw Graph id for the FQL uid list.
					String fbId = UserKey.getUserIdFromUserNid(id);
					sb.append(fbId);
					sb.append(",");
				}
				
				if (sb.length() > 0){
					// Drops the trailing comma; for example NIDs for ids 1 and 2 build "1,2," and
					// become "1,2". An empty ids list gives an empty IN clause.
					commaSeparatedIds = sb.substring(0, sb.length()-1);
				}
				else {
					commaSeparatedIds = "";
				}
				String fqlQuery = "select uid, first_name, last_name, middle_name,username,sex,email from user where uid in ( " + commaSeparatedIds + " )";
				Bundle params = new Bundle();
				params.putString("q", fqlQuery);
				// FQL runs as a GET on /fql with the query in the q parameter; the rows come back
				// under "data".
				Request fqlRequest = new Request(mSession, "/fql", params, HttpMethod.GET);
				Response response = Request.executeAndWait(fqlRequest);
				List<SocialUser> users = new ArrayList<SocialUser>();
				SocialUser user = null;
				if (response != null) {
					GraphObject gobj = response.getGraphObjectAs(GraphObject.class);
					JSONArray jArray = gobj.getInnerJSONObject().getJSONArray("data");

					for(int u=0; u<jArray.length(); u++){
						JSONObject n = jArray.getJSONObject(u);
						String uid = getStringFromJson(n, "uid");
						String nid = UserKey.getUserNidFromUserId(uid, NETWORK_ID);
						String fname = getStringFromJson(n, "first_name");
						String mname = getStringFromJson(n, "middle_name");
						String lname = getStringFromJson(n, "last_name");
						// Sex is lowercased so it matches the gender format the other lookups
						// store.
						String gender = getStringFromJson(n, "sex", true);
						String nick = getStringFromJson(n, "username");
						String email = getStringFromJson(n, "email");
						String imageUrl = getImageUrl(uid);
						// Birthdate, friends, token and aliases are not put in this map, so
						// getUser passes null for them.
						Map<SocialUserAttribute, Object> attributes = new HashMap<SocialUserAttribute, Object>();
						attributes.put(SocialUserAttribute.USER_FNAME, fname);
						attributes.put(SocialUserAttribute.USER_MNAME, mname);
						attributes.put(SocialUserAttribute.USER_LNAME, lname);
						attributes.put(SocialUserAttribute.USER_GENDER, gender);
						attributes.put(SocialUserAttribute.USER_EMAIL, email);
						attributes.put(SocialUserAttribute.USER_NICK, nick);
						attributes.put(SocialUserAttribute.USER_NID, nid);
						attributes.put(SocialUserAttribute.USER_IMAGE_URL, imageUrl);

						user = getUser(nid, attributes);

						users.add(user);
					}
				}
				return users;
			}
		};

		Future<List<SocialUser>> affectedUsersFuture = pool.submit(fbAffectedUsers);
		pool.shutdown();
		try {
			affectedUsers = affectedUsersFuture.get();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure gives an empty list, not null, and that empty list is still passed to
			// storeFriends below.
			affectedUsers = new ArrayList<>();
		}
		
		if (mUserStorage != null) {
			mUserStorage.storeFriends(affectedUsers);
		}
		
		return affectedUsers;
	}

	/**
	 * Get all list of friends
	 */
	public List<String> getFriends() {

		// Only a list fetched from the network is cached in friends; a stored list is returned
		// without caching.
		if (friends!= null) {
			return friends;
		}
		
		if (mUserStorage != null) {
			List<String> friendsStored = mUserStorage.getFriendIds(NETWORK_ID);
			if (friendsStored != null && !friendsStored.isEmpty()) {
				Logger.logi(TAG, "Returning Friends from local storage");
				return friendsStored;
			}
		}
		
		if (mSession == null || !mSession.isOpened())
			return null;

		ExecutorService pool = Executors.newFixedThreadPool(1);
		Callable<List<String>> allFriends = new Callable<List<String>>() {

			@Override
			public List<String> call() throws JSONException {
				List<String> allFriends = new ArrayList<String>();

				// Requests only the id field with limit=500 and reads just the first page, so at
				// most 500 friends are returned.
				Request request = new Request(mSession, "me/friends/?access_token="+mSession.getAccessToken()+"&fields=id&limit=500");
				Response response = Request.executeAndWait(request);
				if (response != null) {
					GraphObject gobj = response.getGraphObjectAs(GraphObject.class);
					JSONArray jArray = gobj.getInnerJSONObject().getJSONArray("data");

					for(int u=0; u<jArray.length(); u++){
						JSONObject n = jArray.getJSONObject(u);
						// getString throws when a row has no id; the task then fails and friends
						// ends up null.
						String uid = n.getString("id");
						allFriends.add(UserKey.getUserNidFromUserId(uid, NETWORK_ID));
					}

					return allFriends;
				}
				else {
					return null;
				}
			}
		};

		Future<List<String>> friendListFuture = pool.submit(allFriends);
		pool.shutdown();
		try {
			friends = friendListFuture.get();
		} catch (InterruptedException e) {
			friends = null;
			e.printStackTrace();
		} catch (ExecutionException e) {
			friends = null;
			e.printStackTrace();
		}

		if (mUserStorage != null) {
			// Called with whatever the fetch produced, including null after a failure.
			mUserStorage.storeFriendIds(friends);
		}
		
		return friends;
	}
	
	/**
	 * Get only those friends who have your app installed 
	 */
	public List<String> getAppFriends() {

		// No cache or storage is used here, so each call makes a network request.
		if (mSession == null || !mSession.isOpened())
			return null;

		List<String> friendList = new ArrayList<String>();

		ExecutorService pool = Executors.newFixedThreadPool(1);
		Callable<List<String>> getAppVelderUsers = new Callable<List<String>>() {

			@Override
			public List<String> call() throws JSONException {
				List<String> allAppFriends = new ArrayList<String>();

				// FQL selects the friends of the current user who also use this app.
				final String fqlQuery = "SELECT uid FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1 = me()) AND is_app_user";
				final Bundle params = new Bundle();
				params.putString("q", fqlQuery);

				Request request = new Request(mSession, "/fql", params, HttpMethod.GET);
				Response response = Request.executeAndWait(request);

				if (response != null) {
					Log.d(TAG,"Response : "+  response.toString());
					GraphObject gobj = response.getGraphObjectAs(GraphObject.class);

					JSONArray jArray = gobj.getInnerJSONObject().getJSONArray("data");

					for(int u=0; u<jArray.length(); u++){
						JSONObject n = jArray.getJSONObject(u);
						String uid = n.getString("uid");
						allAppFriends.add(UserKey.getUserNidFromUserId(uid, NETWORK_ID));
					}

					return allAppFriends;
				}
				else {
					// A null response gives an empty list, not null, unlike getFriends.
					return allAppFriends;
				}
			}
		};

		Future<List<String>> allAppVelderUsers = pool.submit(getAppVelderUsers);
		pool.shutdown();
		try {
			// On an exception friendList keeps its initial empty list, so callers with an open
			// session never get null.
			friendList = allAppVelderUsers.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		return friendList;
	}
	
	@Override
	public void onDestroy() {
	}
	
	private String getToken() {
		String token = null ;
		// Expects mSession to be non-null; a session that is not open gives a null token.
		if (mSession.isOpened()) {
			token = mSession.getAccessToken();
			token = UserTokens.getFormattedToken(token, NETWORK_ID, mFBConfig.getAPP_ID());
		}
		return token;
	}
	
	private String getImageUrl(String uid){
		String imageurl = null;
		// Builds the public picture URL from the raw Graph id; a null id gives a null URL.
		if (uid != null){
			imageurl = "https://graph.facebook.com/"+uid+"/picture";
		}
		return imageurl;
	}
	
	public String getConfig() {
		Gson gson = new Gson();
		// Serializes the fields of the shared static config with Gson.
		String json = gson.toJson(mFBConfig);
		return json;
	}

	/**
	 * Holds an explicit Facebook reference so listener callbacks can name the network instance
	 * they came from.
	 */
	class FBStatusCallback implements Session.StatusCallback {
		private final Facebook fb;
		private SocialNetworkListener mSListener;

		public FBStatusCallback(Facebook fb, SocialNetworkListener slistener) {
			this.fb = fb;
			this.mSListener = slistener;
		}

		@Override
		public void call(Session s, SessionState sState, Exception exception) {
			Log.i(TAG, "Session callback session state : "+sState.toString());

			if (exception != null) {
				exception.printStackTrace();
			}

			// Sessions that are null are ignored, after the state and any exception have been
			// logged.
			if (s == null)
				return;

			switch (sState) {

			case OPENED:
			// A token update, such as the one after publish permissions are granted, is handled
			// like a fresh open, so permission grants also end in sessionOpened.
			case OPENED_TOKEN_UPDATED:
				sessionOpened();
				break;
				
			case CLOSED_LOGIN_FAILED:
				// A login failure is reported only when an exception came with it; a failure
				// without one fires no listener call.
				if (exception != null) {
					Log.d(TAG, "Error CLOSE_LOGIN_FAILED");
					mSListener.onError(fb, exception);
					return;
				}
				break;

			default:
				break;
			}
		}

		private void sessionOpened() {
			// Reads the shared static session rather than the session passed to call.
			List<String> permissions = mSession.getPermissions();
			Log.i(TAG, "sessionOpened permissions :"+permissions.toString());
			List<String> mandatoryPermissionList = FacebookScope.toListOfString(mFBConfig.getPublishPermissions());
			
			// Fires onNewPermission when all configured publish permissions are granted, and
			// onLogin otherwise. For example, with [publish_actions] configured, a read-only login
			// fires onLogin and the grant afterwards fires onNewPermission. An empty list always
			// fires onLogin.
			if ( !mandatoryPermissionList.isEmpty() ) {	
				if ( permissions.containsAll(mandatoryPermissionList) ) {
					Log.v(TAG, "onNewPermissiosn");
					mSListener.onNewPermission(fb);
				} else {
					Log.v(TAG, "onLogin");
					mSListener.onLogin(fb);
				}
			} else {
				Log.v(TAG, "onLogin");
				mSListener.onLogin(fb);
			}
		}

	}

	@Override
	public String getNetworkId() {
		return NETWORK_ID;
	}

	/**
	 * The nid argument is not used; every field comes from the map through unchecked casts, and
	 * missing keys give null.
	 */
	public static SocialUser getUser(String nid,
			Map<SocialUserAttribute, Object> attributes) {
		SocialUser user;
		user = new FBUser((String) attributes.get(SocialUserAttribute.USER_NID),
				(String) attributes.get(SocialUserAttribute.USER_FNAME),
				(String) attributes.get(SocialUserAttribute.USER_MNAME),
				(String) attributes.get(SocialUserAttribute.USER_LNAME),
				(String) attributes.get(SocialUserAttribute.USER_NICK),
				(String) attributes.get(SocialUserAttribute.USER_BIRTHDATE),
				(String) attributes.get(SocialUserAttribute.USER_GENDER),
				(String) attributes.get(SocialUserAttribute.USER_EMAIL),
				(List<String>) attributes.get(SocialUserAttribute.USER_FRIENDS),
				(List<String>) attributes.get(SocialUserAttribute.USER_TOKEN),
				(String) attributes.get(SocialUserAttribute.USER_IMAGE_URL),
				(List<String>) attributes.get(SocialUserAttribute.USER_ALIASES));
		return user;
	}
	
	/**
	 * The listener stored here is the one that postStory and sendChallenge require.
	 */
	public FBListener getFBListener() {
		return mFBListener;
	}

	public void setFBListener(FBListener fBListener) {
		this.mFBListener = fBListener;
	}

	/**
	 * Post to OG
	 */
	public void postOG(Bundle params, String action, FBListener fBListener) {
		// Uses the listener passed in rather than the stored one, so it works without
		// setFBListener.
		OpenGraphPost ogPost = new OpenGraphPost(mContext, fBListener, mSession, mFBConfig);
		ogPost.postOG(params, action);
	}

	/**
	 * Send challenges
	 */
	public void challenge(Bundle params, FBListener fBListener) {
		FBRequest fbRequest = new FBRequest(mContext, fBListener, mSession);
		fbRequest.sendRequestDialog(params);
	}

	@Override
	public void postStory(Bundle params) throws StoryArgumentMissingException {
		// Checks run in order: listener, bundle, then the action key; the first one missing
		// throws.
		if (mFBListener==null) {
			throw new StoryArgumentMissingException("FBListener is not set");
		}

		if (params==null) {
			throw new StoryArgumentMissingException("Bundle cannot be null");
		}

		String action = params.getString("action");
		if (action == null) {
			throw new StoryArgumentMissingException("Missing argument 'action'");
		}
		// Removes action from the caller's bundle so it is not sent as a story parameter; the
		// caller sees the bundle changed.
		params.remove("action");
		
		OpenGraphPost ogPost = new OpenGraphPost(mContext, mFBListener, mSession, mFBConfig);
		ogPost.postOG(params, action);
	}

	@Override
	public void sendChallenge(Bundle params) throws ChallengeArgumentMissingException {
		// Only the listener is checked here; unlike postStory, params is passed on without a null
		// check.
		if (mFBListener==null) {
			throw new ChallengeArgumentMissingException("FBListener is not set");
		}

		FBRequest fbRequest = new FBRequest(mContext, mFBListener, mSession);
		fbRequest.sendRequestDialog(params);
	}
}
