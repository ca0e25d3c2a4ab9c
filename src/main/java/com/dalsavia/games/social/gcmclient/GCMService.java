/*
 * Handles the intents GCM delivers, on top of the GCM library's intent service base class.
 * Registration events go to the listener held statically by GCM; messages, deleted-message counts
 * and errors go to GCM.gcmMessageListener, and each call is skipped when its listener is null.
 * Since the sender id and both listeners are static fields of GCM, they must be set in this
 * process before these callbacks can use them.
 */
package com.dalsavia.games.social.gcmclient;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalsavia.games.social.util.ConfigReader;
import com.google.android.gcm.GCMBaseIntentService;

public class GCMService extends GCMBaseIntentService {

    private static final String TAG = "GCMService";

    @Override
    protected String[] getSenderIds(Context context) {
        // GCM.PROJECT_ID is set only by the GCM constructor, so this array holds null until one
        // has been created.
        return new String[] {GCM.PROJECT_ID};
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.i(TAG, "Device registered: regId= " + registrationId);
        // GCMRegistrar.register in GCM.registerGCM only starts registration; the new id arrives
        // here and is passed on.
        if (GCM.getGCMRegistrationListener() != null) {
            GCM.getGCMRegistrationListener().onGCMRegistered(registrationId);
        }
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "Device unregistered");
        if (GCM.getGCMRegistrationListener() != null) {
        	GCM.getGCMRegistrationListener().onGCMUnRegistered();
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.i(TAG, "Message received");
        Bundle extras = intent.getExtras();
        // data is only used for logging; the broadcast and listener below receive the whole extras
        // and intent.
        String data = null;
        if (extras != null) {
            Log.i(TAG, "Mesage bundle is : " + extras.toString());
            // Get our value
            data = extras.getString("message");
            Log.i(TAG, "Mesage is : " + data);

        } else {
            Log.e(TAG, "Received null message bundle");
        }

        // we dont care about listener implementation, because this is internal,
        // broadcast it to the receivers of this application
        if (ConfigReader.getString(context, "BGS_gcm_notification_receiver") != null) {
            // The action comes from the BGS_gcm_notification_receiver setting, and setPackage
            // limits delivery to receivers in this app's own package.
            Intent msgBroadcastReceiver = new Intent();
            msgBroadcastReceiver
                    .setAction(ConfigReader.getString(context, "BGS_gcm_notification_receiver"));
            msgBroadcastReceiver.setPackage(context.getPackageName());
            msgBroadcastReceiver.putExtras(extras);
            sendBroadcast(msgBroadcastReceiver);
        }

        // message received, fire message received to registerd listener
        if (GCM.gcmMessageListener != null) {
            // The listener gets the raw intent rather than the extracted message string.
            GCM.gcmMessageListener.onMessageReceived(context, intent);
        }
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i(TAG, "Received deleted messages notification, count: " + total);

        // delted message received, fire to registerd listener
        if (GCM.gcmMessageListener != null) {
            GCM.gcmMessageListener.onMessageDeleted(context, total);
        }
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);

        // error received, fire the onError to registerd
        // listener
        if (GCM.gcmMessageListener != null) {
            // toGCMError gives null for an id it does not know.
            GCM.gcmMessageListener.onError(context, GCMError.toGCMError(errorId));
        }
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.i(TAG, "Received recoverable error: " + errorId);

        // recoverable error received, fire the onError to registerd
        // listener
        if (GCM.gcmMessageListener != null) {
            GCM.gcmMessageListener.onError(context, GCMError.toGCMError(errorId));
        }

        // The base class's answer is returned unchanged, so the retry decision stays with the
        // library default.
        return super.onRecoverableError(context, errorId);
    }

}
