/*
 * Publishes Open Graph actions for the current user as a Graph POST to "me/<namespace>:<action>"
 * and reports the outcome to the FBListener. postOG first checks that the stored session holds
 * every publish permission the config lists and that the namespace and action are not blank, then
 * runs the request synchronously. A second path works on the active session instead. handleOGPost
 * sets pendingAnnounce, registers PublishSessionState and asks for publish_actions. When the
 * session reports OPENED_TOKEN_UPDATED, tokenUpdated runs handleOGPost again through the shared
 * flag.
 */
package com.dalsavia.games.social.impl.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Sends Open Graph actions to Facebook.
 */
public class OpenGraphPost {
    private static final String TAG = "OPENGRAPHPOST";
    /**
     * Request code attached to the publish permission request; the activity result for that
     * request comes back with this code.
     */
    private static final int REAUTH_ACTIVITY_CODE = 100;
    private static final List<String> PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");

    /**
     * Shared between handleOGPost and tokenUpdated: true only while a post waits for a publish
     * permission grant.
     */
    private boolean pendingAnnounce = false;
    private Context context = null;
    private FBListener listener = null;
    /**
     * Used by postOG and hasPublishPermissions; handleOGPost reads Session.getActiveSession() into
     * a local of the same name instead.
     */
    private Session session = null;
    private FBConfig fbConfig = null;

    public OpenGraphPost(Context context, FBListener listener, Session session, FBConfig fbConfig) {
        this.context = context;
        this.listener = listener;
        this.session = session;
        this.fbConfig = fbConfig;
    }

    private void handleOGPost() {
        // Cleared first, so a run that finds the permission already granted leaves no pending
        // retry behind.
        pendingAnnounce = false;
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            // Check for publish permissions
            List <String> permissions = session.getPermissions();
            if (!permissions.containsAll(PUBLISH_PERMISSIONS)) {
                // The flag must be set before the callback is registered, because tokenUpdated
                // acts only when it is true.
                pendingAnnounce = true;
                session.addCallback(new PublishSessionState());
                // The context is cast to Activity here, so a non-Activity context throws
                // ClassCastException.
                requestPublishPermissions((Activity) context, session,
                        PUBLISH_PERMISSIONS, REAUTH_ACTIVITY_CODE);
                // Returns without publishing; the retry comes from PublishSessionState once the
                // token changes.
                return;
            }
            publishMessage();
        }
    }

    /**
     * Called by PublishSessionState once the token is updated;
     * retries handleOGPost() if a post is pending.
     */
    private void tokenUpdated() {
        // Runs only while a post is pending; handleOGPost clears the flag again before it checks
        // permissions.
        if (pendingAnnounce == true) {
            handleOGPost();
        }
    }

    private void publishMessage() {
    }

    private void requestPublishPermissions(Activity activity, Session session, List<String> permission,
            int reauthActivityCode) {
        if (session != null) {
            Session.NewPermissionsRequest publishPermissionRequest =
                    new Session.NewPermissionsRequest(activity, permission)
                            .setRequestCode(REAUTH_ACTIVITY_CODE);
            session.requestNewPublishPermissions(publishPermissionRequest);
            List <String> list = session.getPermissions();
            Log.i(TAG, "Publish permissions :" + list.toString());
        }
    }

    /**
     * Compares permission strings: a config list of [FB_PUBLISH_ACTIONS] passes when the session's
     * permissions include "publish_actions"; an empty config list always passes.
     */
    private boolean hasPublishPermissions() {
        return session.getPermissions()
                .containsAll(FacebookScope.toListOfString(fbConfig.getPublishPermissions()));
    }

    /**
     * Posts Open Graph action on Facebook with bundle parameters.
     * Fails through the listener if publish permission is missing.
     * @param params Bundle  params for Graph Object
     * @param action Action for Graph Object
     */
    public void postOG(final Bundle params, String action) {
        // The permission check runs before the blank check, so a call that lacks both reports only
        // PERMISSION.
        if (!hasPublishPermissions()) {
            Log.i(TAG, "Could not fetch publish permission");
            if (listener != null) {
                listener.onError(FBError.PERMISSION, "Does not have publish permission");
            }
            return;
        }
        // isBlank treats null, empty and whitespace-only strings alike.
        if (StringUtils.isBlank(action) || StringUtils.isBlank(fbConfig.getNamespace())) {
            Log.i(TAG, "namespace or action is blank");
            if (listener != null) {
                listener.onError(FBError.BAD_REQUEST,
                        "Either namespace or action name is invalid");
            }
            return;
        }
        // Example: namespace "mygame" and action "win" give "me/mygame:win".
        String ogReqUri = "me/" + fbConfig.getNamespace() + ":" + action;
        // executeAndWait blocks the calling thread until the response arrives and the callback
        // below has run.
        Request.executeAndWait(
                new Request(session, ogReqUri, params, HttpMethod.POST, new Request.Callback() {
                    @Override
                    public void onCompleted(Response response) {
                        FacebookRequestError error = response.getError();
                        if (error != null) {
                            Log.e(TAG, "Sending OG Story Failed: " + error.getErrorMessage());
                            if (listener != null) {
                                // The SDK error category is converted by FBError.toFBError, and
                                // the SDK's message goes with it to the listener.
                                listener.onError(FBError.toFBError(error.getCategory()),
                                        error.getErrorMessage());
                            }
                        } else {
                            // On success the response's "id" property holds the new action's id,
                            // which goes to onSuccess.
                            final String ogActionID =
                                    (String) response.getGraphObject().getProperty("id");
                            Log.i(TAG, "OG Action ID: " + ogActionID);
                            if (listener != null) {
                                listener.onSuccess(ogActionID);
                            }
                        }
                    }
                }));
    }

    /**
     * Waits for the session state to change.
     * When the session is opened with state OPENED_TOKEN_UPDATED it calls tokenUpdated().
     */
    private class PublishSessionState implements Session.StatusCallback {

        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // States other than an opened session with OPENED_TOKEN_UPDATED are ignored, so the
            // pending post waits for that state.
            if (session != null && session.isOpened()) {
                if (state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
                    // Session has had it's token updated so make a post
                    tokenUpdated();
                }
            }
        }
    }

}
