package com.dalsavia.games.social.gcmclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalsavia.games.social.util.ConfigReader;
import com.google.android.gcm.GCMRegistrar;

public class GCM {

    private static final String TAG = "MY--GCM";

    private Context context = null;

    /**
     * Static, so the newest GCM instance's listener and project id are the ones GCMService sees.
     */
    private static GCMRegistrationListener gcmRegistrationListener = null;
    public static GCMMessageListener gcmMessageListener = null;
    /**
     * Read by GCMService.getSenderIds; must be set by constructing GCM before registration runs.
     */
    public static String PROJECT_ID = null;

    /**
     * 
     * Constructor
     * 
     * @param ctx
     * @param projectId
     *            : the GCM project (sender) id used for registration
     */
    public GCM(Context ctx, GCMRegistrationListener gcmRegListener, String projectId) {
        // The context is kept for the object's life; the static fields outlive it.
        context = ctx;
        gcmRegistrationListener = gcmRegListener;
        PROJECT_ID = projectId;
    }

    /**
     * Get the GCM token for registration. Fails if the device or the
     * manifest is not set up for GCM.
     * 
     * @return regId
     */
    public String getGCMRegistrationId() {
        try {
            GCMRegistrar.checkDevice(context);

            GCMRegistrar.checkManifest(context);

            String regId = GCMRegistrar.getRegistrationId(context);

            return regId;
        } catch (Exception e) {
            // Rethrows unchanged; check failures reach the caller directly.
            throw e;
        }
    }

    /**
     * Register GCM , this is an async call, callback will be given to Caller.
     * 
     */
    public void GCMRegister() {
        // Registration runs off the calling thread; callbacks arrive on this worker thread.
        new Thread() {
            @Override
            public void run() {
                registerGCM();
            }
        }.start();
    }

    /**
     * call backs to caller, onGCMRegister if success, onGCMRegistrationError if
     * error occured.
     */
    private void registerGCM() {
        try {
            GCMRegistrar.checkDevice(context);

            GCMRegistrar.checkManifest(context);

            String regId = GCMRegistrar.getRegistrationId(context);

            // An empty id means not yet registered; then the id comes later through
            // GCMService.onRegistered.
            if (regId.equals("")) {
                Log.i(TAG, "registering device with Project id " + PROJECT_ID);
                GCMRegistrar.register(context, PROJECT_ID);
                GCMRegistrar.setRegisterOnServerLifespan(context,
                        GCMRegistrar.DEFAULT_ON_SERVER_LIFESPAN_MS);
                // Marked as registered on the server right away, before any id comes back.
                GCMRegistrar.setRegisteredOnServer(context, true);

                // set registered timestamp
                SharedPreferences sharedPreference = PreferenceManager
                        .getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sharedPreference.edit();
                // The preference key is itself read from config, so a missing entry changes the
                // stored key.
                editor.putLong(ConfigReader.getString(context, "BGS_gcm_token_registered_timestamp"),
                        System.currentTimeMillis());
                // commit writes synchronously, which is fine here since this runs off the main
                // thread.
                editor.commit();
            } else {
                Log.v(TAG, "GCM already registered id : " + regId);
                // Already registered: the stored id is reported at once with no new request.
                gcmRegistrationListener.onGCMRegistered(regId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including device or manifest checks, goes to the listener, which must
            // be set.
            gcmRegistrationListener.onGCMRegistrationError(e);
        }
    }

    /**
     * Releases the GCM registrar resources.
     * 
     */
    public void onDestroy() {
        try {
            GCMRegistrar.onDestroy(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * unregister from GCM server.
     */
    public void unRegister() {
        GCMRegistrar.unregister(context);
    }

    public static GCMRegistrationListener getGCMRegistrationListener() {
        return gcmRegistrationListener;
    }
}
