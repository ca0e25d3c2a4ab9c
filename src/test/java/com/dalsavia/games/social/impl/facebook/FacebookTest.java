/*
 * Exercises the Facebook network class against FacebookGraph, which graph() seeds with the
 * signed-in user Ann and two friends, of whom only Bob plays the game. The first test logs in,
 * then reads the current user, friends, app friends and users. It then empties the graph and
 * checks that a new Facebook object answers from what the first one stored. The listener writes
 * each callback as a string into told, and tests compare the whole list, so both the order and the
 * number of login, permission and logout events matter. Other tests cover logout without a
 * session, that fetches leave no extra "pool-" threads behind, and the argument and permission
 * checks in postStory and sendChallenge.
 */
package com.dalsavia.games.social.impl.facebook;

import static com.dalsavia.games.social.impl.facebook.FacebookScope.FB_EMAIL;
import static com.dalsavia.games.social.impl.facebook.FacebookScope.FB_PUBLISH_ACTIONS;
import static com.dalsavia.games.social.impl.facebook.FacebookScope.FB_USER_BIRTHDAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.Bundle;

import com.dalsavia.games.social.SocialNetwork;
import com.dalsavia.games.social.SocialNetworkListener;
import com.dalsavia.games.social.SocialUser;
import com.dalsavia.games.social.exceptions.ChallengeArgumentMissingException;
import com.dalsavia.games.social.exceptions.IllegalLoginStateException;
import com.dalsavia.games.social.exceptions.StoryArgumentMissingException;
import com.facebook.FacebookGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

	/**
	 * Two read scopes and one publish scope; login grants only the read ones, since
	 * hasPublishPermission is still false after login in the story test.
	 */
	public static final List<FacebookScope> SCOPES = Arrays.asList(FB_EMAIL, FB_USER_BIRTHDAY, FB_PUBLISH_ACTIONS);
	private final List<String> told = new ArrayList<String>();
	private final SocialNetworkListener listener = new SocialNetworkListener() {
		public void onLogin(SocialNetwork network) { told.add("login"); }
		public void onLogout(SocialNetwork network) { told.add("logout"); }
		public void onError(SocialNetwork network, Exception e) { told.add("error " + e.getMessage()); }
		public void onNewPermission(SocialNetwork network) { told.add("permission"); }
		public void onUpdateUser(SocialNetwork network) { }
	};
	private Activity activity;

	/** Ann (1001) signed in to Facebook; friends Bob (1002, plays the game) and Cy (1003). */
	public static void graph() {
		// Reset comes first so that users, friendships and posted actions from an earlier test do
		// not remain.
		FacebookGraph.reset();
		FacebookGraph.addUser("1001", false, "first_name", "Ann", "last_name", "Lee", "birthday", "12/31/1990",
				"email", "ann@example.com", "gender", "female");
		// The second argument marks the user as playing the game, which is why only Bob appears in
		// getAppFriends; his gender is given as "Male", and the test expects "male" back.
		FacebookGraph.addUser("1002", true, "first_name", "Bob", "gender", "Male");
		FacebookGraph.addUser("1003", false, "first_name", "Cy");
		FacebookGraph.befriend("1001", "1002", "1003");
		FacebookGraph.signInAs("1001");
	}

	@Before
	public void setUp() throws Exception {
		Device.reset();
		graph();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void usersAndFriendsComeFromTheGraphThenFromLocalStorage() throws Exception {
		Facebook facebook = new Facebook(activity, listener, SCOPES);
		facebook.login();
		assertEquals(Arrays.asList("login"), told);

		SocialUser me = facebook.getCurrentUser();
		// The nid joins the network prefix "FB|" with the Graph id.
		assertEquals("FB|1001", me.getNid());
		assertEquals("Ann", me.getFirstName());
		// The Graph birthday "12/31/1990" comes back as "1990/12/31".
		assertEquals("1990/12/31", me.getBirthdate());
		assertEquals("ann@example.com", me.getEmail());
		// Friends come back in the order they were befriended, and app friends are only those
		// marked as players.
		assertEquals(Arrays.asList("FB|1002", "FB|1003"), facebook.getFriends());
		assertEquals(Arrays.asList("FB|1002"), facebook.getAppFriends());
		List<SocialUser> users = facebook.getUsers(Arrays.asList("FB|1002"));
		assertEquals("Bob", users.get(0).getFirstName());
		assertEquals("male", users.get(0).getGender());

		// Facebook gone: a new network answers from what the first one stored
		FacebookGraph.reset();
		// This instance never logs in and the graph is empty, so every value below must come from
		// what the first instance stored locally.
		Facebook offline = new Facebook(activity, listener, SCOPES);
		assertEquals("Ann", offline.getCurrentUser().getFirstName());
		assertEquals("1990/12/31", offline.getCurrentUser().getBirthdate());
		assertEquals(Arrays.asList("FB|1002", "FB|1003"), offline.getFriends());
		assertEquals("Bob", offline.getUsers(Arrays.asList("FB|1002")).get(0).getFirstName());
	}

	@Test
	public void withNoSessionLogoutAndCurrentUserAnswerWithoutCrashing() throws Exception {
		Facebook facebook = new Facebook(activity, listener, SCOPES);
		// Logout with no session still returns true and notifies the listener, but the current
		// user is then unavailable and getCurrentUser throws.
		assertTrue(facebook.logout());
		assertEquals(Arrays.asList("logout"), told);
		try {
			facebook.getCurrentUser();
			fail();
		} catch (IllegalLoginStateException e) {
		}
	}

	@Test
	public void networkFetchesLeaveNoWorkerThreadBehind() throws Exception {
		Facebook facebook = new Facebook(activity, listener, SCOPES);
		facebook.login();
		// The count is taken after login, so only threads started by the two fetches below are
		// measured.
		long before = poolThreads();
		assertEquals(Arrays.asList("FB|1002"), facebook.getAppFriends());
		assertEquals("Bob", facebook.getUsers(Arrays.asList("FB|1002")).get(0).getFirstName());
		// Polling gives the worker threads time to finish after the calls have returned.
		assertTrue(Device.await(() -> poolThreads() <= before));
	}

	private static long poolThreads() {
		// Executors' default thread factory names its threads "pool-N-thread-M", so this counts
		// threads from such pools.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).count();
	}

	@Test
	public void postStoryAndSendChallengeCheckTheirArguments() throws Exception {
		Facebook facebook = new Facebook(activity, listener, SCOPES);
		facebook.login();
		try {
			// Without an FBListener, both calls fail with the same message, even for a story
			// bundle that has all its arguments.
			facebook.postStory(story("unlock"));
			fail();
		} catch (StoryArgumentMissingException e) {
			assertEquals("FBListener is not set", e.getMessage());
		}
		try {
			facebook.sendChallenge(new Bundle());
			fail();
		} catch (ChallengeArgumentMissingException e) {
			assertEquals("FBListener is not set", e.getMessage());
		}
		final List<String> posted = new ArrayList<String>();
		facebook.setFBListener(new FBListener() {
			public void onSuccess(String id) { posted.add("ok " + id); }
			public void onError(FBError error, String message) { posted.add(error.name()); }
		});
		// Once the listener is set, a null bundle and a bundle without "action" are still refused
		// by exception.
		for (Bundle bad : new Bundle[] {null, story(null)}) {
			try {
				facebook.postStory(bad);
				fail();
			} catch (StoryArgumentMissingException e) {
			}
		}

		// read permissions only: Facebook refuses the story
		facebook.postStory(story("unlock"));
		// A refused post is reported through the listener as PERMISSION rather than thrown.
		assertEquals(Arrays.asList("PERMISSION"), posted);

		assertFalse(facebook.hasPublishPermission());
		// Granting publish permission fires onNewPermission, which is appended after the earlier
		// login event.
		facebook.requestPublishPermissions();
		assertEquals(Arrays.asList("login", "permission"), told);
		Bundle story = story("unlock");
		facebook.postStory(story);
		// postStory removes "action" from the caller's bundle, so reusing a bundle for a second
		// post would fail the missing-action check.
		assertFalse(story.containsKey("action"));
		JSONObject action = FacebookGraph.actions.get(0);
		assertEquals("ok " + action.getString("id"), posted.get(1));
		// The action type is the fixed prefix plus the bundle's action, here "unlock".
		assertEquals("shivatimebender:unlock", action.getString("type"));
		// The remaining bundle entries become properties of the posted action.
		assertEquals("https://example.com/a1", action.getString("achievement"));
	}

	private static Bundle story(String action) {
		Bundle params = new Bundle();
		params.putString("achievement", "https://example.com/a1");
		// Passing null leaves "action" out, which is how the tests build a bundle missing its
		// action.
		if (action != null) {
			params.putString("action", action);
		}
		return params;
	}
}
