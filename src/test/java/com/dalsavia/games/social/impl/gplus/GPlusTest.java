/*
 * Drives the GPlus network against PlusAccount, a registry where tests add accounts with their
 * people and choose which one signs in. setUp builds a fresh registry holding Ann's account and a
 * GPlus with the plus.login scope, whose listener records events as strings. Login shows a
 * progress dialog, and the connection and people loading finish on the main looper, so tests run
 * ShadowLooper.idleMainLooper before checking the outcome. Tests cover connection failures with
 * and without a resolution, user fields and friends, logout clearing the chosen account, moment
 * posting with its argument checks, and gender mapping.
 */
package com.dalsavia.games.social.impl.gplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import com.dalsavia.games.social.SocialNetwork;
import com.dalsavia.games.social.SocialNetworkListener;
import com.dalsavia.games.social.SocialUser;
import com.dalsavia.games.social.exceptions.IllegalLoginStateException;
import com.dalsavia.games.social.exceptions.MethodNotSupportedException;
import com.dalsavia.games.social.exceptions.StoryArgumentMissingException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.plus.PlusAccount;
import com.google.android.gms.plus.model.moments.Moment;
import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GPlusTest {

	private final List<String> events = new ArrayList<String>();
	/**
	 * JUnit creates a new instance for each test, so each test gets its own activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private PlusAccount account;
	private GPlus plus;

	@Before
	public void setUp() {
		PlusAccount.reset();
		// The first person is the account's own user and the others are friends; person 103 has
		// only an id and still counts as a friend.
		account = PlusAccount.add("ann@example.com", person("101", Person.Gender.FEMALE),
				person("102", Person.Gender.MALE), new Person("103", null, null, null, null, null, null, null));
		GPlusConfig config = new GPlusConfig("client", "key", "project");
		// getScopes returns the config's own list, so adding to it sets the scope the login asks
		// for.
		config.getScopes().add("https://www.googleapis.com/auth/plus.login");
		plus = new GPlus(activity, new SocialNetworkListener() {
			// Events carry the network id, "G+", so expected lists read "login G+".
			public void onLogin(SocialNetwork network) { events.add("login " + network.getNetworkId()); }
			public void onLogout(SocialNetwork network) { events.add("logout"); }
			public void onError(SocialNetwork network, Exception e) { events.add("error " + e); }
			public void onNewPermission(SocialNetwork network) { }
			public void onUpdateUser(SocialNetwork network) { }
		}, config);
	}

	private static Person person(String id, Integer gender) {
		return new Person(id, "Ann" + id, "B", "Cole", "nick" + id, gender, "http://img.example/" + id, "1990-02-03");
	}

	/**
	 * Clears events after logging in, so a test sees only the events that follow.
	 */
	private void login() {
		PlusAccount.choose("ann@example.com");
		plus.login();
		ShadowLooper.idleMainLooper();
		events.clear();
	}

	@Test
	public void loginShowsProgressConnectsLoadsPeopleThenLogsIn() {
		PlusAccount.choose("ann@example.com");
		assertTrue(plus.login());
		// The dialog is up and no event has fired until the main looper runs the queued connection
		// work.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(events.isEmpty());
		ShadowLooper.idleMainLooper();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(Arrays.asList("login G+"), events);
		assertTrue(plus.isLoggedin());
		// A login while already logged in reports success again at once, without idling the
		// looper.
		plus.login();
		assertEquals(Arrays.asList("login G+", "login G+"), events);

		// connecting again once the friends are loaded tells the caller too
		plus.onDestroy();
		// After onDestroy, logging in goes through the connection again and adds a third login
		// event once the looper idles.
		plus.login();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("login G+", "login G+", "login G+"), events);
	}

	@Test
	public void failureThatNothingResolvesEndsTheLoginWithAnError() {
		plus.login();
		// NETWORK_ERROR with a null resolution leaves nothing to start, so the dialog closes and a
		// single error event is recorded; the expected text comes from the toString of a fresh
		// exception with the same message.
		plus.onConnectionFailed(new ConnectionResult(ConnectionResult.NETWORK_ERROR, null)); // no screen to resolve it
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(Arrays.asList("error " + new IllegalLoginStateException("GooglePlus connection failed.")), events);
	}

	@Test
	public void failedConnectionStartsItsResolutionAndASuccessfulResultReconnects() {
		// No account is chosen, so the connection needs a resolution and GPlus starts the sign-in
		// screen for a result with request code 9000.
		plus.login();
		ShadowLooper.idleMainLooper();
		ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PlusAccount.ACTION_SIGN_IN, signIn.intent.getAction());
		assertEquals(9000, signIn.requestCode);
		// A cancelled sign-in reports nothing and leaves the user logged out.
		plus.onActivityResult(9000, Activity.RESULT_CANCELED, null);
		ShadowLooper.idleMainLooper();
		assertTrue(events.isEmpty());
		assertFalse(plus.isLoggedin());

		PlusAccount.choose("ann@example.com");
		// Once an account is chosen, RESULT_OK under code 9000 reconnects, logs in once and closes
		// the dialog.
		plus.onActivityResult(9000, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("login G+"), events);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void usersComeFromTheAccountsPeopleAndLogoutClearsTheAccountForTheNextLogin() throws Exception {
		// Before any login, getCurrentUser returns null; once logged in, a missing account person
		// makes it throw instead.
		assertNull(plus.getCurrentUser());
		login();
		SocialUser me = plus.getCurrentUser();
		assertEquals("G+|101", me.getNid());
		// The email comes from the account name and FEMALE maps to "female"; the other fields are
		// copied from the person.
		assertEquals(Arrays.asList("Ann101", "B", "Cole", "nick101", "female", "ann@example.com", "http://img.example/101", "1990-02-03"),
				Arrays.asList(me.getFirstName(), me.getMiddleName(), me.getLastName(), me.getNickName(), me.getGender(),
						me.getEmail(), me.getImageUrl(), me.getBirthdate()));
		// a person with no name or image is still a friend
		assertEquals(Arrays.asList("G+|102", "G+|103"), sorted(plus.getFriends()));

		// Clearing the account's own person while logged in makes getCurrentUser throw.
		account.me = null;
		try {
			plus.getCurrentUser();
			fail();
		} catch (IllegalLoginStateException e) {
		}

		// Logout returns true, fires one event, clears the chosen account and brings
		// getCurrentUser back to null.
		assertTrue(plus.logout());
		assertEquals(Arrays.asList("logout"), events);
		assertNull(PlusAccount.chosen());
		assertNull(plus.getCurrentUser());

		// another account logs in after the logout, with its own friends
		PlusAccount.add("bo@example.com", person("201", Person.Gender.MALE), person("202", Person.Gender.FEMALE));
		PlusAccount.choose("bo@example.com");
		plus.login();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("logout", "login G+"), events);
		// Only Bo's second person is a friend, because the first is Bo himself, and none of Ann's
		// people carry over after logout.
		assertEquals(Arrays.asList("G+|202"), plus.getFriends());
	}

	private static List<String> sorted(List<String> list) {
		// Sorts in place and returns the same list, so the friend order GPlus returns does not
		// matter.
		java.util.Collections.sort(list);
		return list;
	}

	private static Bundle story(String... keys) {
		Bundle bundle = new Bundle();
		for (String key : keys) {
			// Each key maps to its name plus "-value", for example "storyType" to
			// "storyType-value".
			bundle.putString(key, key + "-value");
		}
		return bundle;
	}

	@Test
	public void postStoryWritesAMomentOnlyWhenConnectedAndChallengesAreRefused() throws Exception {
		Bundle full = story("id", "name", "description", "imageUrl", "targetType", "storyType");
		// Before login, postStory neither throws nor writes a moment.
		plus.postStory(full);
		assertTrue(account.moments.isEmpty());
		login();
		plus.postStory(full);
		Moment moment = account.moments.get(0);
		// storyType becomes the moment type, and the other five keys fill the target in the order
		// asserted.
		assertEquals("storyType-value", moment.getType());
		assertEquals(Arrays.asList("id-value", "name-value", "description-value", "imageUrl-value", "targetType-value"),
				Arrays.asList(moment.getTarget().getId(), moment.getTarget().getName(), moment.getTarget().getDescription(),
						moment.getTarget().getImage(), moment.getTarget().getType()));
		try {
			// Challenges are not supported by this network and always throw.
			plus.sendChallenge(full);
			fail();
		} catch (MethodNotSupportedException e) {
		}
	}

	@Test
	public void storyBundleIsRefusedNamingTheFirstMissingKey() throws Exception {
		String[] keys = { "id", "name", "description", "imageUrl", "targetType", "storyType" };
		login();
		for (int missing = 0; missing < keys.length; missing++) {
			List<String> present = new ArrayList<String>(Arrays.asList(keys));
			// Removing twice at the same index drops keys[missing] and the key after it; for
			// missing 0, "id" and "name" are both absent and the message must name "id", while the
			// last round drops only "storyType".
			present.remove(missing);
			if (missing + 1 < keys.length) {
				present.remove(missing);
			}
			assertRefused(story(present.toArray(new String[0])), "Missing Argument '" + keys[missing] + "'");
		}
		// A null bundle gets its own message rather than a missing-key one.
		assertRefused(null, "Bundle cannot be null");
		// None of the refused calls wrote a moment.
		assertTrue(account.moments.isEmpty());
	}

	private void assertRefused(Bundle bundle, String message) throws Exception {
		try {
			plus.postStory(bundle);
			// If nothing is thrown, the failure shows which message was expected.
			fail(message);
		} catch (StoryArgumentMissingException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void genderMapsMaleFemaleOtherAndNothingElse() throws Exception {
		login();
		// 7 matches no gender constant and, like null, maps to null.
		Integer[] genders = { Person.Gender.MALE, Person.Gender.FEMALE, Person.Gender.OTHER, null, 7 };
		String[] expected = { "male", "female", "other", null, null };
		for (int i = 0; i < genders.length; i++) {
			// Swapping account.me changes the gender getCurrentUser reports without a new login,
			// so the user is read from the account on each call.
			account.me = person("101", genders[i]);
			assertEquals(expected[i], plus.getCurrentUser().getGender());
		}
	}
}
