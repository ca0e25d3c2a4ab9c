/*
 * Checks the Facebook helpers with literal inputs and no session or network. The helpers are: the
 * split of FacebookScope lists into read and publish scopes, which keeps input order; the same
 * split done by FBConfig; birthdate reformatting in FBUser; and the mapping from
 * FacebookRequestError categories to FBError.
 */
package com.dalsavia.games.social.impl.facebook;

import static com.dalsavia.games.social.impl.facebook.FacebookScope.FB_EMAIL;
import static com.dalsavia.games.social.impl.facebook.FacebookScope.FB_MANAGE_PAGES;
import static com.dalsavia.games.social.impl.facebook.FacebookScope.FB_PUBLISH_ACTIONS;
import static com.dalsavia.games.social.impl.facebook.FacebookScope.FB_RSVP_EVENT;
import static com.dalsavia.games.social.impl.facebook.FacebookScope.FB_USER_BIRTHDAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.facebook.FacebookRequestError;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookRulesTest {

	@Test
	public void filterSplitsReadFromPublishScopesInOrder() {
		List<FacebookScope> scopes = Arrays.asList(FB_PUBLISH_ACTIONS, FB_EMAIL, FB_MANAGE_PAGES, FB_USER_BIRTHDAY, FB_RSVP_EVENT);

		// With true, filter keeps only the read scopes; of the five given, only email and birthday
		// pass, and they stay in input order.
		assertEquals(Arrays.asList(FB_EMAIL, FB_USER_BIRTHDAY), FacebookScope.filter(scopes, true));
		assertEquals(Arrays.asList(FB_PUBLISH_ACTIONS, FB_MANAGE_PAGES, FB_RSVP_EVENT), FacebookScope.filter(scopes, false));
		// toListOfString yields the permission strings Facebook expects, here for the first two
		// scopes only.
		assertEquals(Arrays.asList("publish_actions", "email"), FacebookScope.toListOfString(scopes.subList(0, 2)));
	}

	@Test
	public void configGivesReadAndPublishPermissionsOfItsOneList() {
		// One mixed list goes in, and the two getters split it into read and publish permissions.
		FBConfig config = new FBConfig("id", "secret", Arrays.asList(FB_EMAIL, FB_PUBLISH_ACTIONS));

		assertEquals(Arrays.asList(FB_EMAIL), config.getReadPermissions());
		assertEquals(Arrays.asList(FB_PUBLISH_ACTIONS), config.getPublishPermissions());
	}

	@Test
	public void birthDateTurnsFromMonthDayYearToYearMonthDay() {
		// "12/31/1990" is reordered from month/day/year to "1990/12/31", and a null birthdate
		// stays null instead of failing.
		assertEquals("1990/12/31", user("12/31/1990").getBirthdate());
		assertNull(user(null).getBirthdate());
	}

	private static FBUser user(String birthdate) {
		// Only the id, first name, last name and birthdate are set; every other field is null.
		return new FBUser("FB_1", "Ann", null, "Lee", null, birthdate, null, null, null, null, null, null);
	}

	@Test
	public void everyRequestErrorCategoryMapsToTheFBErrorOfItsName() {
		// Every category the SDK defines must have an FBError of the same name, so a category with
		// no counterpart makes this test fail.
		for (FacebookRequestError.Category category : FacebookRequestError.Category.values()) {
			assertEquals(category.name(), FBError.toFBError(category).name());
		}
		assertEquals(FBError.PERMISSION, FBError.toFBError(FacebookRequestError.Category.PERMISSION));
	}
}
