package com.tms.zenmevel.inviteFriendsFacebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import com.dalsavia.games.social.SocialNetwork;
import com.dalsavia.games.social.SocialNetworkListener;
import com.dalsavia.games.social.impl.facebook.Facebook;
import com.dalsavia.games.social.impl.facebook.FacebookTest;
import com.facebook.FacebookGraph;
import com.facebook.widget.WebDialog;
import com.tms.zenmevel.logger.DebugLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class DefaultFacebookInviteMfsTest {

	@Test
	public void requestDialogSendsToNonPlayingFriendsAndTellsEachOutcome() throws Exception {
		// Drops the singletons and waits out work left by earlier tests, so this test starts on a
		// fresh device.
		Device.reset();
		FacebookTest.graph();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Facebook facebook = new Facebook(activity, new SocialNetworkListener() {
			public void onLogin(SocialNetwork network) { }
			public void onLogout(SocialNetwork network) { }
			public void onError(SocialNetwork network, Exception e) { }
			public void onNewPermission(SocialNetwork network) { }
			public void onUpdateUser(SocialNetwork network) { }
		}, FacebookTest.SCOPES);
		facebook.login();
		DebugLogger.LogEvents("test", "logging on", true);

		// sent: to the friend who does not play yet
		invite(facebook).send();
		assertEquals("Request sent", ShadowToast.getTextOfLatestToast());
		String id = FacebookGraph.requests.get(0).getString("id");
		assertEquals("[\"1003\"]", FacebookGraph.requests.get(0).getJSONArray("to").toString());

		invite(facebook).cancel();
		// The cancel toast only appears after the main looper runs its queued work.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Request cancelled", ShadowToast.getTextOfLatestToast());

		facebook.logout();
		// The dialog from the cancel is kept, so the next check shows that no new dialog opened
		// after logout.
		WebDialog before = (WebDialog) ShadowDialog.getLatestDialog();
		DefaultFacebookInviteMfs.onGetDefaultMFS(facebook);
		assertSame(before, ShadowDialog.getLatestDialog());

		// The first line carries the request id that the graph assigned to the send.
		assertEquals(Arrays.asList("Successfully loaded mfs :" + id, "Error while creating the mfs : Request Cancelled",
				"Error while creating the mfs : Session is not opened"), logged());
		// Only the send reached the graph; neither the cancel nor the logged-out call posted
		// anything.
		assertEquals(1, FacebookGraph.requests.size());
		DebugLogger.LogEvents("test", "logging off", false);
	}

	private static WebDialog invite(Facebook facebook) {
		DefaultFacebookInviteMfs.onGetDefaultMFS(facebook);
		WebDialog dialog = (WebDialog) ShadowDialog.getLatestDialog();
		// Each invite must show its dialog at once, before anything is sent or cancelled.
		assertEquals(true, dialog.isShowing());
		return dialog;
	}

	private static List<String> logged() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DebugLogger")) {
			// Keeps only verbose lines with the class prefix and strips it, so
			// "DefaultFacebookInviteMfs:Request Cancelled" becomes "Request Cancelled".
			if (item.type == Log.VERBOSE && item.msg.startsWith("DefaultFacebookInviteMfs:")) {
				messages.add(item.msg.substring("DefaultFacebookInviteMfs:".length()));
			}
		}
		return messages;
	}
}
