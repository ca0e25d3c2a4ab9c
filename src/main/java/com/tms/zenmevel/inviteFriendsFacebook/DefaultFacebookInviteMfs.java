/*
 * Sends a Facebook invite request to friends who do not yet use the app, with frictionless sending
 * on and a fixed message. The result is only logged through DebugLogger, so nothing shows unless
 * debug logging is enabled.
 */
package com.tms.zenmevel.inviteFriendsFacebook;

import android.os.Bundle;

import com.dalsavia.games.social.SocialNetwork;
import com.dalsavia.games.social.impl.facebook.FBError;
import com.dalsavia.games.social.impl.facebook.FBListener;
import com.dalsavia.games.social.impl.facebook.Facebook;
import com.tms.zenmevel.logger.DebugLogger;

public class DefaultFacebookInviteMfs {

	private static final String TAG = "DefaultFacebookInviteMfs";


	public static void onGetDefaultMFS(SocialNetwork sNetwork) {

		final Bundle params = new Bundle();
		params.putString("frictionless", "1");
		params.putString("filters", "app_non_users");
		params.putString("message", "Play this epic new side-scrolling game!");
		((Facebook)sNetwork).challenge(params,new FBListener(){
			@Override
			public void onSuccess(String bundle) {
				DebugLogger.LogEvents(TAG, "Successfully loaded mfs :"+ bundle);
			}

			@Override
			public void onError(FBError error, String message) {
				DebugLogger.LogEvents(TAG, "Error while creating the mfs : "+ message);
			}});
	}

}
