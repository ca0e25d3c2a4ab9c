/*
 * Connects a session API to a native library through JNI and turns the library's numbered replies
 * into callbacks or blocking results. Each init variant loads the library, gives the application
 * context to helper components, calls nativeInit and registers two broadcast receivers; a full
 * session also creates a main-looper Handler and a delivery thread. Each request method calls a
 * native function that returns a request id. Async variants file the callback and AsyncMode under
 * that id, and sync variants wait in getBlockingResponse. Responses reach postSessionUpdate and
 * land in responseMap, where the delivery thread routes each one to its callback on the main
 * thread or to blockingResponseMap for a waiting caller.
 */
package com.cydefen.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.prisatro.ipc.TaskStateController;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class SessionImpl implements Session, TaskStateController {
	static private final String TAG = "tango.sdk.Session";
	static private final String CONNECTIVITY_CHANGE_ACTION = ConnectivityManager.CONNECTIVITY_ACTION; 
    private static final int DEFAULT_TIMEOUT = 5; //in seconds, used when a request gives no positive timeout
    
    /**
     * Package-private, so instances are made within this package; nothing is set up until one of
     * the init methods runs.
     */
    SessionImpl() {}

	/**
	 * Starts a full session from an Activity with no event handler. The Activity's class is stored
	 * only after initP succeeds, so bringToForeground has a target to relaunch.
	 */
	@Override
	public synchronized boolean init(Activity activity, String appName, String callbackScheme) {
		Log.v(TAG, "init(activity=" + activity + " appName=" + appName + " callbackScheme=" + callbackScheme + ")");
		// context is assigned only at the end of a successful initP, so a non-null value means
		// setup is complete and a repeat call returns true without touching it, while an earlier
		// failed attempt leaves it null and allows a retry.
		if (this.context != null) {
			Log.w(TAG, "init: already initialized, ignoring");
			return true;
		}

		if (!initP(activity, appName, callbackScheme, true, null)) {
			Log.e(TAG, "init: initP(start_session = true) failed");
			return false;
		}
		
		this.lastActivity = activity.getClass();
		return true;
	}
	
	/**
	 * Same as the first variant but keeps handler, whose handleEvent is later run on the main
	 * thread for each event passed to processEventNotification.
	 */
	@Override
	public synchronized boolean init(Activity activity, String appName, String callbackScheme, EventHandler handler) {
		Log.v(TAG, "init(activity=" + activity + " appName=" + appName + " callbackScheme=" + callbackScheme + ")");
		if (this.context != null) {
			Log.w(TAG, "init: already initialized, ignoring");
			return true;
		}

		if (!initP(activity, appName, callbackScheme, true, handler)) {
			Log.e(TAG, "init: initP(start_session = true) failed");
			return false;
		}
		
		this.lastActivity = activity.getClass();
		return true;
	}
	
	/**
	 * Variant for callers that have a Context rather than an Activity: launchActivity is stored
	 * directly as the class bringToForeground relaunches.
	 */
	@Override
	public synchronized boolean init(Context context, Class launchActivity, String appName, String callbackScheme, EventHandler handler) {
		String args = "(context=" + context + " launchActivity=" + launchActivity + " appName=" + appName + " callbackScheme=" + callbackScheme + ")";
		Log.v(TAG, "init" + args);

		if (this.context != null) {
			Log.w(TAG, "init: already initialized, ignoring");
			return true;
		}

		if (!initP(context, appName, callbackScheme, true, handler)) {
			Log.e(TAG, "init: initP(start_session = true) failed");
			return false;
		}
		
		this.lastActivity = launchActivity;
		return true;
	}
	
    /**
     * Sets up with start_session false, so initP creates no main-looper Handler and no delivery
     * thread, and no event handler is kept.
     */
    @Override
    public synchronized boolean initForNative(Activity activity, String appName, String callbackScheme) {
        Log.v(TAG, "initForNative(activity=" + activity + " appName=" + appName + " callbackScheme=" + callbackScheme + ")");
        if (this.context != null) {
            Log.w(TAG, "initForNative: already initialized, ignoring");
            return true;
        }

        if (!initP(activity, appName, callbackScheme, false, null)) {
            Log.e(TAG, "initForNative: initP(start_session = false) failed");
            return false;
        }
        
		this.lastActivity = activity.getClass();
		return true;
	}
	
    /**
     * Context-based form of the variant above; launchActivity becomes the relaunch target.
     */
    @Override
    public synchronized boolean initForNative(Context context, Class launchActivity, String appName, String callbackScheme) {
		String args = "(context=" + context + " launchActivity=" + launchActivity + " appName=" + appName + " callbackScheme=" + callbackScheme + ")";
        Log.v(TAG, "initForNative" + args);

        if (this.context != null) {
            Log.w(TAG, "initForNative: already initialized, ignoring");
            return true;
        }

        if (!initP(context, appName, callbackScheme, false, null)) {
            Log.e(TAG, "initForNative: initP(start_session = false) failed");
            return false;
        }
        
		this.lastActivity = launchActivity;
		return true;
    }
    
	/**
	 * Runs the setup steps in a fixed order and returns false at the first failure, before context
	 * is assigned, so the session stays uninitialized and init can be called again.
	 */
	private boolean initP(Context context, String appName, String callbackScheme, boolean start_session, EventHandler handler) {
        String args = "(context=" + context + " appName=" + appName + " callbackScheme=" + callbackScheme + " start_session=" + start_session + ")";
		Log.v(TAG, "initP" + args);

    	try {
    		Log.i(TAG, "initP: loading tango_sdk");
        	// Every native method declared below binds to this library, so it must load before any
        	// of them is called; a missing library surfaces as UnsatisfiedLinkError and makes init
        	// report false.
        	System.loadLibrary("tango_sdk");
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, "initP: cannot load tango_sdk: " + e);
			return false;
		}
		// The helpers and both receivers get the application context, which lives as long as the
		// process, rather than the context or Activity that was passed in.
		Context app_context = context.getApplicationContext();
    	if (!updateDriversContext(app_context)) {
			Log.e(TAG, "initP: updateDriverContext failed");
    		return false;
    	}
    	
    	// Stored even when null; processEventNotification then drops events instead of dispatching
    	// them.
    	m_eventHandler = handler;
    	
    	String options = "";
    	if (!nativeInit(appName, callbackScheme, options, start_session)) {
			Log.e(TAG, "initP: nativeInit failed");
    		return false;
    	}
    	
        // Both receivers are registered only after nativeInit has succeeded; uninit unregisters
        // them from the same application context.
        registerNetworkReceiver(app_context);
        registerLogCommandReceiver(app_context, callbackScheme);
        
        // Callbacks and events are posted to this Handler so they run on the main thread. The
        // delivery thread reads the handler field when it posts, so the field is assigned before
        // the thread starts.
        if (start_session) {
	        this.handler = new Handler(Looper.getMainLooper());
	        m_thread = new PostSessionUpdateThread(this);
	        m_thread.start();
        }
    	// Assigned last because init and uninit use it as the initialized flag, so it becomes
    	// non-null only after every step above has succeeded.
    	this.context = app_context;
    	
    	return true;
	}
	
	/**
	 * Asks the native side for its state. If the library was never loaded, the native call throws
	 * UnsatisfiedLinkError, which is caught so the answer is simply false.
	 */
	@Override
	public boolean isInitialized() {
	    boolean initialized = false;
	    try {
	        initialized = nativeIsInitialized();
	    } catch (UnsatisfiedLinkError e) {
	        Log.v(TAG, "SDK JNI library is not loaded");
	    }
	    return initialized;
	}
	
	/**
	 * Receives ACTION_VIEW intents whose data URI uses the app's callback scheme.
	 */
	private void registerLogCommandReceiver(Context context, String callbackScheme) {
        Log.v(TAG, "Registering LogCommand receiver for scheme " + callbackScheme);
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_VIEW);
        intentFilter.addDataScheme(callbackScheme);
        m_logCommandReceiver = new LogCommandReceiver();
        context.registerReceiver(m_logCommandReceiver, intentFilter);
	}
	
	/**
	 * The Network object receives connectivity-change broadcasts; its static context was already
	 * set in updateDriversContext.
	 */
	private void registerNetworkReceiver(Context context) {
        Log.v(TAG, "Registering Network receiver for " + CONNECTIVITY_CHANGE_ACTION);
        IntentFilter tango_network = new IntentFilter(CONNECTIVITY_CHANGE_ACTION);
        m_networkReceiver = new com.prisatro.network.Network();
        context.registerReceiver(m_networkReceiver, tango_network);
	}

    /**
     * Stops and joins the delivery thread first, so no callback is posted once the Handler is
     * dropped. It then unregisters the receivers, shuts down the native side and clears context so
     * a later init can run again.
     */
    @Override 
    public synchronized void uninit() {
    	Log.v(TAG, "uninit");
    	
    	if (context == null) {
            Log.v(TAG, "uninit: already uninitialized, ignoring.");
            return;
        }
        // setStopped clears the running flag under the responseMap monitor and notifies, which
        // wakes the thread from its wait so that join returns.
        if (m_thread != null) {
            m_thread.setStopped();
            try {
                m_thread.join();
            } catch (InterruptedException e) {
                // no-op
            }
            m_thread = null;
        }
        
        // Failures while unregistering are logged and teardown goes on, so nativeUninit and the
        // field resets still run.
        try{
        	context.getApplicationContext().unregisterReceiver(m_networkReceiver);
        	m_networkReceiver = null;
        	context.getApplicationContext().unregisterReceiver(m_logCommandReceiver);
        	m_logCommandReceiver = null;
        } catch (Exception e) {
        	Log.e(TAG,"unregisterReceiver: "+e);
        }
    
    	nativeUninit();
        handler = null;
    	context = null;
    }

    @Override 
    public void acceptURI(String uri) {
    	nativeAcceptURI(uri);
    }

    /**
     * Async pattern used by every callback-taking request: the native call returns an id at once,
     * and the callback and AsyncMode are filed under that id for the delivery thread. The id is
     * returned so the caller can cancel.
     */
    @Override 
    public int authenticate(Activity activity, Callback callback) {
		this.lastActivity = activity.getClass();
    	// The map entries are written after the native call returns. A response that arrives
    	// sooner has no mode yet, and the delivery thread leaves it queued until the mode is
    	// present.
    	int rid = nativeAuthenticate();
    	callbackMap.put(rid, callback);
    	requestModeMap.put(rid, SessionMode.AsyncMode);
    	return rid;
    	
    }
    
    /**
     * Sync pattern: the same native call, followed by getBlockingResponse, which marks the id as
     * blocking and waits up to timeout seconds.
     */
    @Override
    public Response authenticateSync(Activity activity,int timeout) {
		this.lastActivity = activity.getClass();
    	int rid = nativeAuthenticate();
    	return getBlockingResponse(rid,timeout);
    }

    @Override 
    public boolean isAuthenticated() {
    	return nativeIsAuthenticated();
    }

    /**
     * Same async pattern as authenticate, keyed by the id from nativeGetMyProfile.
     */
    @Override 
    public int getMyProfile(Activity activity, Callback callback) {
		this.lastActivity = activity.getClass();
    	int rid = nativeGetMyProfile();
    	callbackMap.put(rid, callback);
    	requestModeMap.put(rid, SessionMode.AsyncMode);
    	return rid;
    }
    
    @Override
    public Response getMyProfileSync(Activity activity,int timeout) {
		this.lastActivity = activity.getClass();
    	int rid = nativeGetMyProfile();
    	return getBlockingResponse(rid,timeout);
    }

    /**
     * Same async pattern, keyed by the id from nativeGetFriendsProfiles.
     */
    @Override
    public int getFriendsProfiles(Activity activity, Callback callback) {
		this.lastActivity = activity.getClass();
    	int rid = nativeGetFriendsProfiles();
    	callbackMap.put(rid, callback);
    	requestModeMap.put(rid, SessionMode.AsyncMode);
    	return rid;
    }

    @Override
    public Response getFriendsProfilesSync(Activity activity,int timeout) {
		this.lastActivity = activity.getClass();
    	int rid = nativeGetFriendsProfiles();
    	return getBlockingResponse(rid, timeout);
	}

    /**
     * Same async pattern, keyed by the id from nativeGetCachedFriends.
     */
    @Override
    public int getCachedFriends(Activity activity, Callback callback) {
		this.lastActivity = activity.getClass();
    	int rid = nativeGetCachedFriends();
    	callbackMap.put(rid, callback);
    	requestModeMap.put(rid, SessionMode.AsyncMode);
    	return rid;
    }

    @Override
    public Response getCachedFriendsSync(Activity activity,int timeout) {
        this.lastActivity = activity.getClass();
        int rid = nativeGetCachedFriends();
        return getBlockingResponse(rid,timeout);
    }

	/**
	 * Flattens the platform map into two parallel arrays in which index i pairs a platform's int
	 * value with its action, in the map's iteration order; for example, two entries give
	 * platformIds of length 2 and actions of length 2.
	 */
	@Override
	public int sendMessageToRecipients(
		Activity activity,
		List<String> accountIds, 
		String text, 
		String caption,
		String url, 
		Map<Platform, MessagingAction> platformActions, 
		Callback callback
	) {
		this.lastActivity = activity.getClass();
    	// toArray fills the presized array in list order and returns it.
    	String[] recipients = new String[accountIds.size()];
    	recipients = accountIds.toArray(recipients);
    	
    	// With a null map, platformIds is a zero-length array while actions stays null, and native
    	// receives both as they are.
    	int[] platformIds = new int[platformActions != null ? platformActions.size() : 0];
    	MessagingAction[] actions = null;
    	if (platformActions != null)
    	{
    		actions = new MessagingAction[platformActions.size()];
    		int i = 0;
    		for (Map.Entry<Platform, MessagingAction> pair : platformActions.entrySet()) {
    			platformIds[i] = pair.getKey().getValue();
    			actions[i] = pair.getValue();
    			i++;
      		}
    	}

    	int rid = nativeSendMessages(recipients, text, caption, url, platformIds, actions);
    	callbackMap.put(rid, callback);
    	requestModeMap.put(rid, SessionMode.AsyncMode);

    	return rid;
	}

	/**
	 * Builds the same recipient array and parallel platform arrays as the async version, then
	 * blocks for the result.
	 */
	@Override
	 public Response sendMessageToRecipientsSync(
		Activity activity,
		int timeout, 
		List<String> accountIds, 
		String text, 
		String caption,
		String url, 
		Map<Platform, MessagingAction> platformActions
     ) {
		this.lastActivity = activity.getClass();
		String[] recipients = new String[accountIds.size()];
		recipients = accountIds.toArray(recipients);
		
		int[] platformIds = new int[platformActions != null ? platformActions.size() : 0];
		MessagingAction[] actions = null;
		if(platformActions != null){
			actions = new MessagingAction[platformActions.size()];
			int i = 0;
			for (Map.Entry<Platform,MessagingAction> pair : platformActions.entrySet()) {
				platformIds[i] = pair.getKey().getValue();
				actions[i] = pair.getValue();
				i++;
			}
		}
		int rid = nativeSendMessages(recipients, text, caption, url, platformIds, actions);
		return getBlockingResponse(rid, timeout);
	}

	/**
	 * Delegates to the fuller overload with additional_params set to null.
	 */
	@Override
	public int sendMessageToRecipients(
		Activity activity,
		List<String> accountIds, 
		String text, 
		String caption,
		String url, 
		byte[] thumb_bytes, 
		String thumb_title, 
		byte[] content_bytes, 
		int content_type, 
		String content_name,
		ContentConverter converter, 
		String request, 
		Callback callback
	) {
		return sendMessageToRecipients(activity,accountIds,text,caption,url,thumb_bytes,null,thumb_title,content_bytes,content_type,content_name,converter,request,callback);				
	}
	
	/**
	 * Delegates to the fuller sync overload with additional_params set to null.
	 */
	@Override
	public Response sendMessageToRecipientsSync(
			Activity activity,
			int timeout, 
			List<String> accountIds, 
			String text, 
			String caption,
			String url, 
			byte[] thumb_bytes, 
			String thumb_title, 
			byte[] content_bytes, 
			int content_type, 
			String content_name, 
			ContentConverter converter,
			String request
		) {
		return sendMessageToRecipientsSync(activity, timeout, accountIds,text,caption,url,thumb_bytes,null,thumb_title,content_bytes,content_type,content_name,converter,request);				
	}

	/**
	 * Passes content, thumbnail, converter and request straight to native; unlike the possession
	 * and metric requests, no JSON is built here.
	 */
	@Override
	public int sendMessageToRecipients(
		Activity activity,
		List<String> accountIds, 
		String text, 
		String caption,
		String url, 
		byte[] thumb_bytes, 
		Map<String,String> additional_params, 
		String thumb_title, 
		byte[] content_bytes, 
		int content_type, 
		String content_name,
		ContentConverter converter, 
		String request, 
		Callback callback
	) {
		this.lastActivity = activity.getClass();
		String[] recipients = new String[accountIds.size()];
		recipients = accountIds.toArray(recipients);
		
    	int rid = nativeSendMessagesWithContent(
			recipients,
			text,
			caption,
			url,
			thumb_bytes,
			additional_params, 
			thumb_title,
			content_bytes,
			content_type, 
			content_name,
			converter, 
			request 
		);
    	
    	callbackMap.put(rid, callback);
    	requestModeMap.put(rid, SessionMode.AsyncMode);

    	return rid;
	}

	/**
	 * Sync form of the content message, with the same argument order as the async version.
	 */
	@Override
	public Response sendMessageToRecipientsSync(
		Activity activity,
		int timeout, 
		List<String> accountIds, 
		String text, 
		String caption,
		String url, 
		byte[] thumb_bytes, 
		Map<String,String> additional_params, 
		String thumb_title, 
		byte[] content_bytes, 
		int content_type, 
		String content_name, 
		ContentConverter converter, 
		String request
	) {
		this.lastActivity = activity.getClass();
		String[] recipients = new String[accountIds.size()];
		recipients = accountIds.toArray(recipients);
		int rid = nativeSendMessagesWithContent(
				recipients, 
				text, 
				caption, 
				url, 
				thumb_bytes, 
				additional_params, 
				thumb_title, 
				content_bytes, 
				content_type, 
				content_name, 
				converter, 
				request);
		return getBlockingResponse(rid,timeout);				
	}

    /**
     * Invite request: recipients, text and url go to native and the reply is routed by the
     * returned id.
     */
    @Override
    public int sendInviteMessageToRecipients(
        Activity activity,
        List<String> accountIds, 
        String text,
        String url, 
        Callback callback
    ) {
        this.lastActivity = activity.getClass();
        String[] recipients = new String[accountIds.size()];
        recipients = accountIds.toArray(recipients);
        
        int rid = nativeSendInviteMessage(recipients, text, url);

        callbackMap.put(rid, callback);
        requestModeMap.put(rid, SessionMode.AsyncMode);

        return rid;
    }

    @Override
    public Response sendInviteMessageToRecipientsSync(
        Activity activity, 
        int timeout,
        List<String> accountIds, 
        String text,
        String url
    ) {
        this.lastActivity = activity.getClass();
        String[] recipients = new String[accountIds.size()];
        recipients = accountIds.toArray(recipients);
        
        int rid = nativeSendInviteMessage(recipients, text, url);

        return getBlockingResponse(rid,timeout);
    }

    /**
     * Brag request, with the same shape as the invite request.
     */
    @Override
    public int sendBragMessageToRecipients(
        Activity activity,
        List<String> accountIds, 
        String text,
        String url, 
        Callback callback
    ) {
        this.lastActivity = activity.getClass();
        String[] recipients = new String[accountIds.size()];
        recipients = accountIds.toArray(recipients);
        
        int rid = nativeSendBragMessage(recipients, text, url);
        callbackMap.put(rid, callback);
        requestModeMap.put(rid, SessionMode.AsyncMode);

        return rid;
    }

    @Override
    public Response sendBragMessageToRecipientsSync(
        Activity activity,
        int timeout,
        List<String> accountIds, 
        String text,
        String url
    ) {
        this.lastActivity = activity.getClass();
        String[] recipients = new String[accountIds.size()];
        recipients = accountIds.toArray(recipients);
        
        int rid = nativeSendBragMessage(recipients, text, url);
        return getBlockingResponse(rid,timeout);
    }

    /**
     * Gift request; offerwallItemId is passed through to native unchanged.
     */
    @Override
    public int sendGiftMessageToRecipients(
        Activity activity,
        List<String> accountIds, 
        String text,
        String url,
        String offerwallItemId,
        Callback callback
    ) {
        this.lastActivity = activity.getClass();
        String[] recipients = new String[accountIds.size()];
        recipients = accountIds.toArray(recipients);
        
        int rid = nativeSendGiftMessage(recipients, text, url, offerwallItemId);

        callbackMap.put(rid, callback);
        requestModeMap.put(rid, SessionMode.AsyncMode);

        return rid;
    }

    @Override
    public Response sendGiftMessageToRecipientsSync(
        Activity activity,
        int timeout,
        List<String> accountIds, 
        String text,
        String url,
        String offerwallItemId
    ) {
        this.lastActivity = activity.getClass();
        String[] recipients = new String[accountIds.size()];
        recipients = accountIds.toArray(recipients);
        
        int rid = nativeSendGiftMessage(recipients, text, url, offerwallItemId);

        return getBlockingResponse(rid,timeout);
    }

	/**
	 * Native returns raw bytes, which are decoded as UTF-8 and parsed by HandleUrlResult.
	 */
	@Override
	public HandleUrlResult handleUrl(String url) { 
		byte[] result = nativeHandleUrl(url);
		HandleUrlResult handleUrlResult = null;
        try {
			// Every Java platform supports UTF-8, so the catch below is not expected to run; if it
			// did, the method would return null.
			handleUrlResult = new HandleUrlResult(new String(result, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Log.v(TAG, "Unsupported Encoding");
		}
		return handleUrlResult;
	}
	
	/**
	 * Removing the mode entry stops the delivery thread from routing this id, so its callback no
	 * longer runs and nothing is handed to a blocking waiter.
	 */
	@Override
	public synchronized void cancelRequest(int requestId) {
		callbackMap.remove(requestId);
		requestModeMap.remove(requestId);
	}

    /**
     * This method and the four below pass straight through to native, holding no Java-side state.
     */
    @Override
    public boolean installTango() {
        Log.v(TAG, "installTango");
        return nativeInstallTango();
    }

    @Override
    public boolean tangoIsInstalled() {
        Log.v(TAG, "tangoIsInstalled");
        return nativeTangoIsInstalled();
    }

    @Override
    public boolean tangoHasSdkSupport() {
        Log.v(TAG, "tangoHasSdkSupport");
        return nativeTangoHasSdkSupport();
    }

    @Override
    public String getVersion() {
        return nativeGetVersion();
    }

    @Override
    public String getEnvironmentName() {
        return nativeGetEnvironmentName();
    }
    
	/**
	 * Same async pattern, keyed by the id from nativeGetAllPossessions.
	 */
	@Override
	public int getAllPossessions(Activity activity, Callback callback) {
		this.lastActivity = activity.getClass();
    	int rid = nativeGetAllPossessions();
    	callbackMap.put(rid, callback);
    	requestModeMap.put(rid, SessionMode.AsyncMode);
    	return rid;
	}
		
	@Override
	public Response getAllPossessionsSync(Activity activity, int timeout) {
		this.lastActivity = activity.getClass();
		int rid = nativeGetAllPossessions();
		return getBlockingResponse(rid,timeout);
	}

	/**
	 * When the list cannot be converted, no native call is made, nothing is registered and 0 is
	 * returned.
	 */
	@Override
	public int setPossessions(Activity activity, List<Possession> possessions, Callback callback) {
		this.lastActivity = activity.getClass();
		String json = convertPossessionsToJSONArray(possessions);
		int rid = 0;
		if (json != null)
		{
			rid = nativeSetPossessions(json);
	    	callbackMap.put(rid, callback);
	    	requestModeMap.put(rid, SessionMode.AsyncMode);
		}
    	return rid;
	}
	
	/**
	 * A conversion failure returns at once with request id 0 and the invalid-JSON error code,
	 * without waiting.
	 */
	@Override
	public Response setPossessionsSync(Activity activity, int timeout, List<Possession> possessions) {
		this.lastActivity = activity.getClass();
		int rid = 0;

		String json = convertPossessionsToJSONArray(possessions);
		if (json == null) {
			return new Response(0, ErrorCode.TANGO_SDK_WRAPPER_INVALID_JSON.getValue(), "List of possessions cannot be represented as JSON object", null);
		}
		rid = nativeSetPossessions(json);
		return getBlockingResponse(rid, timeout);
	}	
	
	/**
	 * Builds {"Possessions":[...]} from each item's getJSONObject, in list order; two possessions
	 * give an array of two objects. Any exception, including one from a null list, yields null,
	 * which callers treat as invalid input.
	 */
	private String convertPossessionsToJSONArray(List<Possession> possessions) {
		try {
			JSONArray jsonArray = new JSONArray();
			Iterator<Possession> iter = possessions.iterator();
			while (iter.hasNext()) {
				Possession item = iter.next();
				JSONObject jsonItem = item.getJSONObject();
				jsonArray.put(jsonItem);
			}
			
			JSONObject jsonComputedSet = new JSONObject();
			jsonComputedSet.put("Possessions", jsonArray);
			
			return jsonComputedSet.toString();
		} catch (Exception e) {
			Log.e(TAG, "convertPossessionsToJSONArray failed: " + e);
			return null;
		}
	}
	
	/**
	 * Returns 0 with nothing registered when the ids and metrics cannot be converted; otherwise
	 * follows the async pattern.
	 */
	@Override
	public int getComputedMetrics(Activity activity, List<String> accountIds, List<Metrics> metrics, Callback callback) {
		this.lastActivity = activity.getClass();
		String json = convertMetricsToComputedJSONArray(accountIds, metrics);
		int rid = 0;
		if (json != null) {
			rid = nativeGetComputedMetrics(json);
	    	callbackMap.put(rid, callback);
	    	requestModeMap.put(rid, SessionMode.AsyncMode);
		}
    	return rid;
	}
	
	/**
	 * The converter returns its initial value rather than null on failure, so the native call is
	 * made in every case.
	 */
	@Override
	public int getLeaderboard(Activity activity, List<LeaderboardMetric> metrics, Callback callback) {
	    int rid = nativeGetLeaderboard(convertLeaderboardMetricsToJSONArray(metrics));
	    callbackMap.put(rid, callback);
	    requestModeMap.put(rid, SessionMode.AsyncMode);
	    return rid;
	}
        
    @Override
    public Response getLeaderboardSync(Activity activity,
            int timeout, List<LeaderboardMetric> metrics) {
        this.lastActivity = activity.getClass();
        int rid = nativeGetLeaderboard(convertLeaderboardMetricsToJSONArray(metrics));
        return getBlockingResponse(rid,timeout);

    }
	
	/**
	 * Builds {"ComputedMetrics":[...]} from each metric's toJSON, in list order. On any exception
	 * it logs and returns the value it started with.
	 */
	private String convertLeaderboardMetricsToJSONArray(List<LeaderboardMetric> metrics) {
	    String jsonRequest = "";
        try {
            JSONArray jsonArray = new JSONArray();
            Iterator<LeaderboardMetric> iter = metrics.iterator();
            while (iter.hasNext()) {
                LeaderboardMetric item = iter.next();
                JSONObject jsonItem = item.toJSON();
                jsonArray.put(jsonItem);
            }
            
            JSONObject jsonComputedSet = new JSONObject();
            jsonComputedSet.put("ComputedMetrics", jsonArray);
            
            jsonRequest = jsonComputedSet.toString();
        } catch (Exception e) {
            Log.e(TAG, "convertMetricsToComputedJSONArray failed: " + e);
        }
        return jsonRequest;
	}
	
	/**
	 * Same null check as setPossessionsSync: invalid input returns an immediate error Response
	 * with id 0.
	 */
	@Override
	public Response getComputedMetricsSync(Activity activity, int timeout,
			List<String> accountIds, List<Metrics> metrics) {
		this.lastActivity = activity.getClass();
		int rid = 0;
		String json = convertMetricsToComputedJSONArray(accountIds, metrics);
		if (json == null) {
			return new Response(0, ErrorCode.TANGO_SDK_WRAPPER_INVALID_JSON.getValue(), "List of metrics cannot be represented as JSON object", null);
		}
		rid = nativeGetComputedMetrics(json);
		return getBlockingResponse(rid, timeout);
	}
	
	/**
	 * Produces one object with two keys, for example ids [a, b] and one metric giving
	 * {"EncodedAccountIds":["a","b"],"ComputedMetrics":[{...}]}. Account ids are copied as plain
	 * strings and metrics come from getComputedJSONObject; any exception leaves json null.
	 */
	private String convertMetricsToComputedJSONArray(List<String> accountIds, List<Metrics> metrics) {
		String json = null;
		try {
			JSONArray jsonArrayAccountIds = new JSONArray();
			Iterator<String> iterStr = accountIds.iterator();
			while (iterStr.hasNext()) {
				String item = iterStr.next();
				jsonArrayAccountIds.put(item);
			}
			
			JSONArray jsonArrayMetrics = new JSONArray();
			Iterator<Metrics> iterMetrics = metrics.iterator();
			while (iterMetrics.hasNext()) {
				Metrics item = iterMetrics.next();
				JSONObject jsonItem = item.getComputedJSONObject();
				jsonArrayMetrics.put(jsonItem);
			}
			
			JSONObject jsonComputedSet = new JSONObject();
			jsonComputedSet.put("EncodedAccountIds", jsonArrayAccountIds);
			jsonComputedSet.put("ComputedMetrics", jsonArrayMetrics);
			
			json = jsonComputedSet.toString();
		} catch (Exception e) {
			Log.e(TAG, "convertMetricsToComputedJSONArray failed: " + e);
		}
		
		return json;
	}
 
	/**
	 * Returns 0 with nothing registered when conversion fails; otherwise follows the async
	 * pattern.
	 */
	@Override
	public int setRawMetrics(Activity activity, List<Metrics> metrics, Callback callback) {
		this.lastActivity = activity.getClass();
		int rid = 0;
		String json = convertMetricsToRawJSONArray(metrics);
		if (json != null) {
			rid = nativeSetRawMetrics(json);
	    	callbackMap.put(rid, callback);
	    	requestModeMap.put(rid, SessionMode.AsyncMode);
		}
		
		return rid;
	}
	
	@Override
	public Response setRawMetricsSync(Activity activity, int timeout, List<Metrics> metrics) {
		this.lastActivity = activity.getClass();
		String json = convertMetricsToRawJSONArray(metrics);
		if (json == null) {
			return new Response(0, ErrorCode.TANGO_SDK_WRAPPER_INVALID_JSON.getValue(), "List of metrics cannot be represented as JSON object", null);
		}
		int rid = nativeSetRawMetrics(json);
		return getBlockingResponse(rid, timeout);
	}
	
	/**
	 * Builds {"RawMetrics":[...]} from each metric's getRawJSONObject; returns null on any
	 * exception.
	 */
	private String convertMetricsToRawJSONArray(List<Metrics> metrics) {
		String json = null;
		try {
			JSONArray jsonArray = new JSONArray();
			Iterator<Metrics> iter = metrics.iterator();
			while (iter.hasNext()) {
				Metrics item = iter.next();
				JSONObject jsonItem = item.getRawJSONObject();
				jsonArray.put(jsonItem);
			}
			
			JSONObject jsonComputedSet = new JSONObject();
			jsonComputedSet.put("RawMetrics", jsonArray);
			json = jsonComputedSet.toString();
		} catch (Exception e) {
			Log.e(TAG, "convertMetricsToRawJSONArray failed: " + e);
		}
		
		return json;
	}

	/**
	 * Passes the item's id, receipt and signature to native and routes the reply by the returned
	 * id.
	 */
	@Override
	public int validatePurchase(Activity activity, PurchasedItem item, Callback callback){
		this.lastActivity = activity.getClass();
        int rid = nativeValidatePurchase(item.getItemId(), item.getReceipt(), item.getSignature());
	    callbackMap.put(rid, callback);
	    requestModeMap.put(rid, SessionMode.AsyncMode);
	    return rid;
	}
	
	@Override
	public Response validatePurchaseSync(Activity activity, int timeout, PurchasedItem item){
		this.lastActivity = activity.getClass();
		int rid = nativeValidatePurchase(item.getItemId(), item.getReceipt(), item.getSignature());
		return getBlockingResponse(rid, timeout);
	}

	/**
	 * Same async pattern, keyed by the id from nativeGetAccessToken.
	 */
	@Override
	public int getAccessToken(Activity activity, Callback callback) {
		this.lastActivity = activity.getClass();
		int rid = nativeGetAccessToken();
		callbackMap.put(rid, callback);
		requestModeMap.put(rid, SessionMode.AsyncMode);
		return rid;
	}

	@Override
	public Response getAccessTokenSync(Activity activity, int timeout) {
		this.lastActivity = activity.getClass();
		int rid = nativeGetAccessToken();
		return getBlockingResponse(rid,timeout);
	}
	
	//Private members
	
    private boolean updateDriversContext(Context context) {
    	// Gives the application context to each helper component and registers this object as the
    	// communicator's task-state controller. Any exception from them makes initP fail.
    	Log.v(TAG, "updateDriversContext(" + context + ")");
    	
    	if (context == null) {
        	Log.e(TAG, "updateDriversContext: invalid parameter, no context");
    		return false;
    	}
    	
    	try {
    		com.prisatro.localstorage.LocalStorage.updateContext(context);
    		com.prisatro.iphelper.IpHelper.updateContext(context);
            com.prisatro.ipc.CommunicatorToService.getInstance().init(context);
            com.prisatro.ipc.CommunicatorToService.getInstance().setTaskStateController(this);
    		com.prisatro.mail.MailSender.getInstance().init(context);
    		com.prisatro.network.Network.updateContext(context);
    	} catch (Exception e) {
        	Log.e(TAG, "updateDriverContext failed: " + e);
    		return false;
    	}
    	
    	return true;
    }

    /**
     * Marks the id as blocking, so the delivery thread puts its response into blockingResponseMap,
     * then waits on notEmpty under lock. For example, timeout 0 becomes 5 seconds, which is
     * 5,000,000,000 ns of total waiting.
     */
    private Response getBlockingResponse(int requestId,int timeout) {
    	requestModeMap.put(requestId, SessionMode.BlockingMode);
    	// A zero or negative timeout is replaced by DEFAULT_TIMEOUT seconds.
    	if(timeout<=0)
    		timeout = DEFAULT_TIMEOUT;
        try{ 
        	lock.lock();
        	// The loop re-checks after every wake-up and gives up once timeout seconds in all have
        	// passed without a response for this id; wake-ups for other ids do not restart the wait.
        	long nanos = TimeUnit.SECONDS.toNanos(timeout);
        	while(!blockingResponseMap.containsKey(requestId)){
        		// awaitNanos returns the time still left, so when it reaches zero or less the
        		// budget is spent. The TimeoutException, like an InterruptedException from the
        		// wait, falls into the catch below.
        		if(nanos<=0)
        			throw new java.util.concurrent.TimeoutException();
        		nanos = notEmpty.awaitNanos(nanos);
        	}
        	// Read and removed while still holding the lock, so each response is returned to
        	// exactly one caller and the map keeps only undelivered entries.
        	Response response = blockingResponseMap.get(requestId);
        	blockingResponseMap.remove(requestId);
        	return response;
        }
        catch (Exception e) {
    		// Every exception becomes a sync-timeout Response that carries the request id.
    		return new Response(requestId, ErrorCode.TANGO_SDK_SYNC_TIMEOUT.getValue(), "operation timeout", null);
        }
        finally{
        	lock.unlock();
        }
    }
    
    /**
     * Queues the response under its id and wakes the delivery thread waiting on the same monitor.
     * A second response for an id that has not yet been delivered replaces the first.
     */
    @Override
	public void postSessionUpdate(Response response) {
    	Log.v(TAG, "postSessionUpdate: rid=" + response.getRequestId());
    	synchronized (responseMap) {
    		responseMap.put(response.requestId, response);
    		responseMap.notifyAll();
    	}
	}

	/**
	 * Posts the event to the main-looper Handler, so handleEvent runs on the main thread. Events
	 * are dropped when no event handler was given at init.
	 */
	@Override
	public void processEventNotification(final Event event) {
    	Log.v(TAG, "processEventNotification: eid=" + event.eventCode);

    	if (m_eventHandler == null) {
    		Log.v(TAG, "processEventNotification: eid=" + event.eventCode + ": no event handler, skipping");
    		return;
    	}
    	
		Runnable runnable = new Runnable() { @Override public void run() { m_eventHandler.handleEvent(event); } };
		handler.post(runnable);
	}

	/**
	 * Relaunches the class stored in lastActivity. Both context and lastActivity must be set, or
	 * the method logs and returns.
	 */
	@Override
    public void bringToForeground() {
    	Log.v(TAG, "bringToForeground()");

    	if (context == null) {
        	Log.e(TAG, "bringToForeground: no context");
            return;
    	}
        if (lastActivity == null) {
        	Log.e(TAG, "bringToForeground: last activity is not set");
                return;
        }
        Intent intent = new Intent(context, lastActivity);
        // NEW_TASK is needed when starting an activity from the application context. SINGLE_TOP
        // reuses the existing instance if it is already at the top of the stack instead of
        // creating another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
        	Log.v(TAG, "bringAppToForeground: " + intent);
        	context.getApplicationContext().startActivity(intent);
        } catch (Exception e) {
        	Log.e(TAG, "bringAppToForeground failed: " + e);
        }
    }
    
	/**
	 * The int-returning request methods give the id used as the key in callbackMap, requestModeMap
	 * and both response maps.
	 */
	private native boolean nativeInit(String appName, String callbackScheme, String options, boolean startSession);
	private native void nativeUninit();
	private native void nativeAcceptURI(String uri);
	private native int nativeAuthenticate();
	private native boolean nativeIsAuthenticated();
	private native boolean nativeIsInitialized();
    private native int nativeGetMyProfile();
    private native int nativeGetFriendsProfiles();
    private native int nativeGetCachedFriends();
    private native int nativeSendMessages(String[] recipients, String text, String caption, String url, int[] platformIds, MessagingAction[] platformActions); 
    private native int nativeSendMessagesWithContent(String[] recipients, String text, String caption, String url, byte[] thumb_bytes, Map<String,String> additional_params, String thumb_title, byte[] content, int content_type, String content_name, ContentConverter converter, String request);
    private native int nativeSendInviteMessage(String[] recipients, String text, String url);
    private native int nativeSendBragMessage(String[] recipients, String text, String url);
    private native int nativeSendGiftMessage(String[] recipients, String text, String url, String offerwallItemId);
	private native byte[] nativeHandleUrl(String url);
    private native boolean nativeInstallTango();
    private native boolean nativeTangoIsInstalled();
    private native boolean nativeTangoHasSdkSupport();
    private native String nativeGetVersion();
    private native String nativeGetEnvironmentName();
	private native int nativeGetAllPossessions();
	private native int nativeSetPossessions(String possessions_json);
	private native int nativeGetComputedMetrics(String metrics_json);
    private native int nativeGetLeaderboard(String metrics_json);
	private native int nativeSetRawMetrics(String metrics_json);
	private native int nativeValidatePurchase(String itemId, String receipt, String signature);
	private native int nativeGetAccessToken();

	//Private data
    private Context context;
    /**
     * May be null; processEventNotification checks it before each dispatch.
     */
    private EventHandler m_eventHandler;
    /**
     * Class of the Activity most recently passed to init or a request, or the launch class given
     * to init; used as bringToForeground's target.
     */
    private Class lastActivity;
    /**
     * Exists only for a full session; uninit stops it, joins it and clears the field.
     */
    private PostSessionUpdateThread m_thread;
    private com.prisatro.network.Network m_networkReceiver;
    private LogCommandReceiver m_logCommandReceiver;
    /**
     * Inbox for responses from postSessionUpdate. Its monitor also guards the delivery thread's
     * wait/notify and the thread's running flag.
     */
    private final ConcurrentMap<Integer, Response> responseMap = new ConcurrentHashMap<Integer, Response>();
    /**
     * Responses routed to sync callers and read by getBlockingResponse; writers hold lock and
     * signal notEmpty.
     */
    private final ConcurrentMap<Integer, Response> blockingResponseMap = new ConcurrentHashMap<Integer, Response>();
    /**
     * Callbacks for async requests, removed once their response is posted.
     */
    private final ConcurrentMap<Integer, Callback> callbackMap = new ConcurrentHashMap<Integer, Callback>();
    /**
     * The delivery thread routes an id only once its mode appears here, and removes the entry
     * after routing.
     */
    private final ConcurrentMap<Integer, SessionMode> requestModeMap = new ConcurrentHashMap<Integer, SessionMode>();
    private final Lock lock = new ReentrantLock();
    /**
     * Signalled with signalAll on every hand-off, so all sync waiters wake and each re-checks
     * whether its own id has arrived.
     */
    private final Condition notEmpty = lock.newCondition();
    /**
     * Main-looper Handler; set only for a full session and cleared in uninit.
     */
    private Handler handler;
    
    /**
     * Single consumer of responseMap: it waits for responses, routes each one by its recorded mode
     * and removes the entries it has handled.
     */
    private class PostSessionUpdateThread extends Thread {
    	private SessionImpl m_instance;
    	/**
    	 * Read and written only while holding the responseMap monitor, so the run loop sees the
    	 * change made by setStopped.
    	 */
    	private boolean m_running;
        public PostSessionUpdateThread(SessionImpl instance) {
            super("PostSessionUpdateThread");
            m_instance = instance;
            m_running = true;
        }

        public void setStopped() {
            synchronized(m_instance.responseMap) { 
                m_running = false;
                m_instance.responseMap.notifyAll();
            }
        }

        private boolean isRunning() {
            synchronized(m_instance.responseMap) { 
                return m_running; 
            }
        }

        @Override
        public void run() {
            while (isRunning()) {
                // waiting for notify, inside loop to handle spurious wake ups
                synchronized(m_instance.responseMap) {
                    // Waits while there is nothing to route and no stop has been requested; the
                    // loop re-checks after every wake-up.
                    while (m_instance.responseMap.isEmpty() && m_running) {
                        try {
                            m_instance.responseMap.wait();                      
                        } 
                        catch (Exception e) {
                            // no-op
                        }
                    }

                    // check if we want to stop
                    if (!m_running) {
                    	Log.v(TAG, "detected stop request, stopping thread");
                        break;
                    }

                    // Iterates while holding the monitor, so postSessionUpdate cannot add entries
                    // mid-pass; the ConcurrentHashMap iterator supports it.remove.
                    for (Iterator<Map.Entry<Integer, Response>> it = m_instance.responseMap.entrySet().iterator(); it.hasNext();) {
                        Map.Entry<Integer, Response> entry = it.next();
                        final Integer currentRid = entry.getKey();
                        final Response response = entry.getValue();
                        
                        // Entries whose id has no mode yet are skipped and stay queued for a later
                        // pass.
                        if(m_instance.requestModeMap.containsKey(currentRid)){
                        	// A response with error code 1 is skipped and kept in both maps, so it
                        	// is looked at again on the next pass.
                        	if(response.getErrorCode().intValue()==1)
                        		continue;
                        
	                        if(m_instance.requestModeMap.get(currentRid) == SessionMode.AsyncMode){
		                        final Callback callback = m_instance.callbackMap.get(response.requestId);
		                        if (callback != null) {
		                            // Posted to the main-looper Handler, so the callback runs on
		                            // the main thread and not on this one.
		                            Runnable runnable = new Runnable() { @Override public void run() { callback.process(response); } };
		                            handler.post(runnable);
		                            m_instance.callbackMap.remove(response.requestId);
		                        } else {
		                        	// An async id with no callback is left queued, since continue
		                        	// skips the removals below.
		                        	continue;
		                        }
	                        }
	                        else {
	                        	// The put and signalAll happen under the same lock
	                        	// getBlockingResponse waits on, so a waiter cannot miss the signal
	                        	// between its check and its wait.
	                        	m_instance.lock.lock();
	                        	m_instance.blockingResponseMap.put(currentRid, response);
	                        	m_instance.notEmpty.signalAll();
	                        	m_instance.lock.unlock();
	                        }
	                        // After routing, both the mode entry and the queued response are
	                        // removed, so each id is delivered once.
	                        m_instance.requestModeMap.remove(currentRid);
	                        it.remove();
                        }
                    }
                }
            }
        }
    }
}
