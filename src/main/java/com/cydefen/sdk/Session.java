package com.cydefen.sdk;

import android.app.Activity;
import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * Session interface is functionality of Tango SDK.
 */
public interface Session {
	String CONTENT_ROTATION = "me.tango.sdk.content.rotation";

	/**
	 * Current SDK version
	 * 
	 * @return version number
	 */
	String getVersion();
	/**
	 * Returns name of the environment of the back-end that this SDK is pointed
	 * at.
	 * 
	 * @return environment name
	 */
	String getEnvironmentName();
	/**
	 * Initialize SDK. Does the following things: - assigns application ID and
	 * secret - registers actions to main Tango application this SDK is supposed
	 * to work with
	 * 
	 * @param context
	 *            application context
	 * @param ActivityClass
	 *            Activity class to use for initialization
	 * @param appId
	 *            application ID - application is identified by ID
	 * @param appSecret
	 *            application secret
	 * @param eventHandler
	 *            event handler that will be notified of various asynchronous
	 *            events (nullable)
	 * @return true if initialized successful
	 */
	boolean init(Context context, Class ActivityClass, String appId,
			String appSecret, EventHandler eventHandler);
	/**
	 * Initialize SDK. Does the following things: - assigns application ID and
	 * secret - registers actions to main Tango application this SDK is supposed
	 * to work with
	 * 
	 * @param activity
	 *            application activity
	 * @param appId
	 *            application ID - application is identified by ID
	 * @param appSecret
	 *            application secret
	 * @param eventHandler
	 *            event handler that will be notified of various asynchronous
	 *            events (nullable)
	 * @return true if initialized successful
	 */
	boolean init(Activity activity, String appId, String appSecret,
			EventHandler eventHandler);
	/**
	 * Initialize SDK without an event handler.
	 * 
	 * @param activity
	 *            application activity
	 * @param appId
	 *            application ID - application is identified by ID
	 * @param appSecret
	 *            application secret
	 * @return true if initialized successful
	 */
	boolean init(Activity activity, String appId, String appSecret);
	/**
	 * Initialize SDK with no application token set. May be used by client
	 * application to setup UI or check if its version is compatible with main
	 * Tango application version. The order of calls is intended to be this:
	 * tango.init(...); tango.authenticate(); tango.getLeaderboard(...); and so
	 * on.
	 * 
	 * @param context
	 *            context
	 * @param ActivityClass
	 *            Activity class to use for initialization
	 * @param appId
	 *            application ID - application is identified by ID
	 * @param appSecret
	 *            application secret
	 * @return true if initialized successful
	 */
	boolean initForNative(Context context, Class ActivityClass, String appId,
			String appSecret);
	/**
	 * Initialize SDK with no application token set. May be used by client
	 * application to setup UI or check if its version is compatible with main
	 * Tango application version. The order of calls is intended to be this:
	 * tango.init(...); tango.authenticate(); tango.getLeaderboard(...); and so
	 * on.
	 * 
	 * @param activity
	 *            activity
	 * @param appId
	 *            application ID - application is identified by ID
	 * @param appSecret
	 *            application secret
	 * @return true if initialized successful
	 */
	boolean initForNative(Activity activity, String appId, String appSecret);
	/**
	 * Checks if initialization was successful.
	 * 
	 * @return true if Session internal state is fully ok.
	 */
	boolean isInitialized();
	/**
	 * Tear down/deinitialization routine. After the call to this method the
	 * Session MUST be uninitialized (subsequent call to {@link #isInitialized()}
	 * must return false)
	 */
	void uninit();
	/**
	 * Authenticate by the auth token given by Tango app.
	 * 
	 * @param act
	 *            activity that is providing the call
	 * @param cb
	 *            callback for the operation
	 * @return future call ID
	 */
	int authenticate(Activity act, Callback cb);
	/**
	 * Synchronous version of {@link #authenticate(Activity, Callback)}.
	 * 
	 * @param act
	 *            activity that is providing the call
	 * @param timeout
	 *            seconds to wait for the response (5 when not positive)
	 * @return response
	 */
	Response authenticateSync(Activity act, int timeout);
	/**
	 * Get access token using the auth token given by Tango app
	 * 
	 * @param act
	 *            activity that is providing the call
	 * @param cb
	 *            callback for the operation
	 * @return future call ID
	 */
	int getAccessToken(Activity act, Callback cb);
	/**
	 * Synchronous version of {@link #getAccessToken(Activity, Callback)}.
	 * 
	 * @param act
	 *            activity that is providing the call
	 * @param timeout
	 *            seconds to wait for the response (5 when not positive)
	 * @return response
	 */
	Response getAccessTokenSync(Activity act, int timeout);
	/**
	 * Checks whether an auth token is present. If so, the Session is said to
	 * have been authenticated. Note if {@link #initForNative(Context, Class, String, String)
	 * initForNative} was used last time, there is no authentication token, but
	 * there is session id token, which later on may be used in short term auth
	 * token request.
	 * 
	 * @return true if the Session is authenticated, false otherwise
	 */
	boolean isAuthenticated();
	/**
	 * Get all possessions of the user.
	 * 
	 * @param activity
	 *            - you activity that is providing the call
	 * @param reporter
	 *            - call reporter to send results of the asynchronous call to
	 *            user.
	 * @return int - request id
	 */
	int getAllPossessions(final Activity activity, final Callback reporter);
	/**
	 * Synchronous version of {@link #getAllPossessions(Activity, Callback)}.
	 * 
	 * @param activity
	 *            app activity
	 * @param timeout
	 *            seconds to wait for the response (5 when not positive)
	 * @return response
	 */
	Response getAllPossessionsSync(final Activity activity, final int timeout);
	/**
	 * Returns profile of the current user.
	 * 
	 * @param activity
	 *            calling activity
	 * @param handler
	 *            callback
	 * @return request id
	 */
	int getMyProfile(final Activity activity, final Callback handler);
	/**
	 * @param activity
	 *            calling activity
	 * @param timeout
	 *            seconds to wait for the response (5 when not positive)
	 * @return response
	 */
	Response getMyProfileSync(final Activity activity, final int timeout);
	/**
	 * Required implementation of {@link Session#getCachedFriends(Activity, Callback)}
	 * method
	 * 
	 * @param activity
	 *            activity
	 * @param callback
	 *            callback
	 * @return return
	 */
	int getCachedFriends(Activity activity, Callback callback);
	/**
	 * Required implementation of {@link Session#getCachedFriends(Activity, Callback)}
	 * method
	 * 
	 * @param activity
	 *            activity
	 * @param timeout
	 *            seconds to wait for the response (5 when not positive)
	 * @return return
	 */
	Response getCachedFriendsSync(final Activity activity, final int timeout);
	/**
	 * Required implementation of {@link Session#getFriendsProfiles(Activity, Callback)}
	 * method
	 * 
	 * @param activity
	 *            activity
	 * @param handler
	 *            callback
	 * @return request id
	 */
	int getFriendsProfiles(Activity activity, Callback handler);
	/**
	 * Required implementation of {@link Session#getFriendsProfiles(Activity, Callback)}
	 * method
	 * 
	 * @param activity
	 *            activity
	 * @param timeout
	 *            seconds to wait for the response (5 when not positive)
	 * @return response
	 */
	Response getFriendsProfilesSync(final Activity activity, final int timeout);
	/**
	 * Get activity leaderboard.
	 * 
	 * @param activity
	 *            calling activity
	 * @param leaderboardMetricsList
	 *            list of leaderboard metrics
	 * @param reporter
	 *            callback reporter
	 * @return request id
	 */
	int getLeaderboard(final Activity activity, final List<LeaderboardMetric> leaderboardMetricsList,
	                                final Callback reporter);
	/**
	 * Get activity leaderboard.
	 * 
	 * @param activity
	 *            calling activity
	 * @param timeout
	 *            seconds to wait for the response (5 when not positive)
	 * @param leaderboardMetricsList
	 *            list of leaderboard metrics
	 * @return response
	 */
	Response getLeaderboardSync(final Activity activity, final int timeout, final List<LeaderboardMetric> leaderboardMetricsList);
	/**
	 * Share any media between Tango friends
	 * 
	 * @param recipientsList
	 *            list of recipient ids
	 * @param title
	 *            media file title
	 * @param description
	 *            message of the media file
	 * @param link
	 *            to application
	 * @param actions
	 *            actions of an attached object
	 * @param reporter
	 *            callback reporter
	 * @return request id
	 */
	int sendMessageToRecipients(Activity activity,
			List<String> recipientsList, String title, String description,
			String link, Map<Platform, MessagingAction> actions,
			Callback reporter);
	/**
	 * Share any media between Tango friends
	 * 
	 * @param activity
	 *            application activity
	 * @param recipientsList
	 *            list of recipient ids
	 * @param title
	 *            media file title
	 * @param description
	 *            message of the media file
	 * @param link
	 *            to application
	 * @param reporter
	 *            callback reporter
	 * @return request id
	 */
	int sendMessageToRecipients(Activity activity,
			List<String> recipientsList, String title, String description,
			String link, byte[] hqImageBlob, Map<String, String> messagingData,
			String hqImageCID, byte[] previewImageBlob,
			int previewImageResourceID, String previewMessage,
			ContentConverter converter, String updateStatusMessage,
			Callback reporter);
	/**
	 * Share any media between Tango friends
	 * 
	 * @param recipientsList
	 *            list of recipient ids
	 * @param title
	 *            media file title
	 * @param description
	 *            message of the media file
	 * @param link
	 *            to application
	 * @param reporter
	 *            callback reporter
	 * @return request id
	 */
	int sendMessageToRecipients(Activity activity,
			List<String> recipientsList, String title, String description,
			String link, byte[] hqImageBlob, String hqImageCID,
			byte[] previewImageBlob, int previewImageResourceID,
			String previewMessage, ContentConverter converter,
			String updateStatusMessage, Callback reporter);
	/**
	 * Synchronous version of
	 * {@link #sendMessageToRecipients(Activity, List, String, String, String, Map, Callback)}.
	 * 
	 * @return response object
	 */
	Response sendMessageToRecipientsSync(Activity activity, int timeout,
			List<String> recipientsList, String title, String description,
			String link, Map<Platform, MessagingAction> actions);
	/**
	 * Synchronous version of
	 * {@link #sendMessageToRecipients(Activity, List, String, String, String, byte[], String, byte[], int, String, ContentConverter, String, Callback)}.
	 * 
	 * @return response object
	 */
	Response sendMessageToRecipientsSync(Activity activity, int timeout,
			List<String> recipientsList, String title, String description,
			String link, byte[] hqImageBlob, String hqImageCID,
			byte[] previewImageBlob, int previewImageResourceID,
			String previewMessage, ContentConverter converter,
			String updateStatusMessage);
	/**
	 * Synchronous version of
	 * {@link #sendMessageToRecipients(Activity, List, String, String, String, byte[], Map, String, byte[], int, String, ContentConverter, String, Callback)}.
	 * 
	 * @return response object
	 */
	Response sendMessageToRecipientsSync(Activity activity, int timeout,
			List<String> recipientsList, String title, String description,
			String link, byte[] hqImageBlob, Map<String, String> messagingData,
			String hqImageCID, byte[] previewImageBlob,
			int previewImageResourceID, String previewMessage,
			ContentConverter converter, String updateStatusMessage);
	/**
	 * Send raw metrics to the server
	 * 
	 * @param activity
	 *            calling activity
	 * @param metricsList
	 *            metrics to send
	 * @param reporter
	 *            callback reporter
	 * @return request id
	 */
	int setRawMetrics(Activity activity, List<Metrics> metricsList, Callback reporter);
	/**
	 * Send raw metrics to the server
	 * 
	 * @param activity
	 *            calling activity
	 * @param timeout
	 *            seconds to wait for the response (5 when not positive)
	 * @param metricsList
	 *            metrics to send
	 * @return response object
	 */
	Response setRawMetricsSync(Activity activity, int timeout,
			List<Metrics> metricsList);
	/**
	 * Checks whether Tango is present on this device.
	 * 
	 * @return true if Tango is present and it is SDK-ready, false otherwise
	 */
	boolean tangoIsInstalled();
	/**
	 * Checks if an old Tango version is present which does not support global
	 * identifier scheme
	 * 
	 * @return true if Tango is present and it is SDK-ready, false otherwise
	 */
	boolean tangoHasSdkSupport();
	/**
	 * Brings up Tango installation VIEW.
	 * 
	 * @return true if Tango installation activity was showed up successfully
	 */
	boolean installTango();
	/**
	 * Trigger the server computed metrics.
	 * 
	 * @param activity
	 *            calling activity
	 * @param metricsNames
	 *            Server computed metrics names
	 * @param metricsList
	 *            Which metrics to retrieve.
	 * @param reporter
	 *            callback reporter
	 * @return request id
	 */
	int getComputedMetrics(Activity activity, List<String> metricsNames,
			List<Metrics> metricsList, Callback reporter);
	/**
	 * Trigger the server computed metrics. For asynchronous method see {@link #getComputedMetrics(Activity, List, List, Callback)}.
	 * 
	 * @param activity
	 *            calling activity
	 * @param timeout
	 *            seconds to wait for the response (5 when not positive)
	 * @param metricsNames
	 *            Server computed metrics names
	 * @param metricsList
	 *            Which metrics to retrieve.
	 * @return response object
	 */
	Response getComputedMetricsSync(Activity activity, int timeout,
			List<String> metricsNames, List<Metrics> metricsList);
	/**
	 * Sends a gift message to recipients. Asynchronous call.
	 * Notification on the call completion arrives to the Callback.
	 * 
	 * @param activity
	 *            calling activity
	 * @param friendsList
	 *            list of recipients
	 * @param giftCaption
	 *            gift user friendly name
	 * @param giftType
	 *            gift type
	 * @param message
	 *            message text
	 * @param reporter
	 *            callback reporter
	 * @return request id
	 */
	int sendGiftMessageToRecipients(Activity activity,
			List<String> friendsList, String giftCaption, String giftType,
			String message, Callback reporter);
	/**
	 * Sends a gift message to recipients. Synchronous call.
	 * 
	 * @param activity
	 *            calling activity
	 * @param timeout
	 *            seconds to wait for the response (5 when not positive)
	 * @param friendsList
	 *            list of recipients
	 * @param giftCaption
	 *            gift user friendly name
	 * @param giftType
	 *            gift type
	 * @param message
	 *            message text
	 * @return response object
	 */
	Response sendGiftMessageToRecipientsSync(Activity activity,
			int timeout, List<String> friendsList, String giftCaption,
			String giftType, String message);
	/**
	 * Sends an invite message to recipients.
	 * Asynchronous call. Notification on the call completion arrives to the
	 * Callback.
	 * 
	 * @param activity
	 *            calling activity
	 * @param friendsList
	 *            list of recipients
	 * @param reporter
	 *            callback reporter
	 * @return request id
	 */
	int sendInviteMessageToRecipients(Activity activity,
			List<String> friendsList, String giftCaption, String giftType,
			Callback reporter);
	/**
	 * Sends an invite message to recipients. Synchronous call.
	 * 
	 * @param activity
	 *            calling activity
	 * @param timeout
	 *            seconds to wait for the response (5 when not positive)
	 * @param friendsList
	 *            list of recipients
	 * @return response object
	 */
	Response sendInviteMessageToRecipientsSync(Activity activity,
			int timeout, List<String> friendsList, String giftCaption,
			String giftType);
	/**
	 * Sends a brag message to recipients. Asynchronous call.
	 */
	int sendBragMessageToRecipients(Activity activity,
			List<String> friendsList, String text, String url,
			Callback reporter);
	/**
	 * Sends a brag message to recipients. Synchronous call.
	 */
	Response sendBragMessageToRecipientsSync(Activity activity,
			int timeout, List<String> friendsList, String text, String url);
	/**
	 * Forgets the callback of a request; its answer is not delivered.
	 * 
	 * @param requestId
	 *            request id
	 */
	void cancelRequest(int requestId);
	/**
	 * Accepts a URI passed from the Tango application.
	 * 
	 * @param uri
	 *            source Tango uri
	 */
	void acceptURI(String uri);
	/**
	 * Post Session update to send update info to used event handler
	 * 
	 * @param update
	 *            session update data
	 */
	void postSessionUpdate(Response update);
	/**
	 * Post event notification to dispatch by the event handler
	 * 
	 * @param data
	 *            event notification data
	 */
	void processEventNotification(Event data);
	/**
	 * Validate the purchase item.
	 * 
	 * @param activity
	 *            app activity
	 * @param purchasedItem
	 *            purchase item
	 * @param callback
	 *            callback
	 * @return responseId
	 */
	int validatePurchase(final Activity activity, final PurchasedItem purchasedItem, Callback callback);
	/**
	 * Validate the purchase item.
	 * 
	 * @param activity
	 *            app activity
	 * @param reqId
	 * 			  request id
	 * @param purchasedItem
	 *            purchase item
	 * @return response
	 */
	Response validatePurchaseSync(final Activity activity, final int reqId, final PurchasedItem purchasedItem);
	/**
	 * Distribute possessions to multiple developers/friends.
	 * 
	 * @param activity
	 *            app activity
	 * @param possessions
	 *            possessions to distribute
	 * @return response object
	 */
	int setPossessions(Activity activity, List<Possession> possessions, Callback callback);
	/**
	 * Distribute possessions to multiple developers/friends.
	 * 
	 * @param activity
	 *            app activity
	 * @param possessions
	 *            possessions to distribute
	 * @return response object
	 */
	Response setPossessionsSync(Activity activity, int timeout,
			List<Possession> possessions);
	/**
	 * Parses the url that was handled and returns the result of the
	 * processing.
	 * 
	 * @param uri
	 *            source Tango uri
	 * @return result of handling the url
	 */
	HandleUrlResult handleUrl(String uri);
}
