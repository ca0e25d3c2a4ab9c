package com.dalsavia.games.social.userstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalsavia.games.social.MutableSocialUser;
import com.dalsavia.games.social.SocialUser;
import com.dalsavia.games.social.SocialUserAttribute;
import com.dalsavia.games.social.impl.bsbprofile.BSBProfileUser;
import com.dalsavia.games.social.impl.facebook.FBUser;
import com.dalsavia.games.social.util.StringUtil;
import com.dalsavia.games.social.util.UserKey;
import com.dalsavia.games.social.util.UserTokens;
import com.dalsavia.games.storage.UserStorage;
import com.wordnik.swagger.ApiException;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Backend;
import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class UserStorageClientTest {

	@Test
	public void clientLinksUsersAndKeepsTheirAttributes() throws Exception {
		Device.reset();
		Backend.register();
		UserStorageClient client = new UserStorageClient(RuntimeEnvironment.getApplication());
		SocialUser bsb = new BSBProfileUser("BSB|b1", "Ann", null, null, null, null, null, null, null,
				Arrays.asList("BSB|p|t"), null, Arrays.asList("ANDROID|a1"));
		SocialUser fb = new FBUser("FB|f1", null, null, null, null, null, null, null, null, null, null, null);
		SocialUser linked = client.associate(bsb, "FB|f1");
		assertTrue(linked instanceof BSBProfileUser);
		assertEquals(Arrays.asList("ANDROID|a1", "FB|f1"), linked.getAliases());
		assertEquals("[ANDROID|a1, FB|f1]", Backend.values.get("U_BSB|b1.aliases"));
		assertEquals("[ANDROID|a1, FB|f1]", new UserStorage(RuntimeEnvironment.getApplication()).get("U_BSB|b1.aliases", null));
		assertEquals(Arrays.asList("BSB|b1"), client.associate(fb, "BSB|b1").getAliases());

		Map<String, List<String>> canonical = client.getCanonicalIds(Arrays.asList("FB|f1", "FB|none"));
		assertEquals(Arrays.asList("BSB|b1"), canonical.get("FB|f1"));
		assertEquals(Collections.emptyList(), canonical.get("FB|none"));
		assertEquals(Arrays.asList("BSB|b1"), client.getCanonicalIds("FB|f1"));

		client.storeFriendIds("FB|f1", Arrays.asList("FB|f2", "FB|f3"));
		assertEquals(Arrays.asList("FB|f2", "FB|f3"), client.getFriendIds("FB|f1"));
		MutableSocialUser named = (MutableSocialUser) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { MutableSocialUser.class }, (proxy, method, args) -> method.getName().equals("getNid") ? "FB|f1" : "Bo");
		assertTrue(client.storeUserAttribute(named, SocialUserAttribute.USER_FNAME));
		SocialUser read = client.getUserWithAttributes("FB|f1", Arrays.asList(SocialUserAttribute.USER_FNAME, SocialUserAttribute.USER_FRIENDS));
		assertTrue(read instanceof FBUser);
		assertEquals("Bo", read.getFirstName());
		assertNull(read.getEmail());
		assertEquals(Arrays.asList("FB|f2", "FB|f3"), read.getFriendIds());
		try {
			UserStorageUtil.createUserFromAttributes(UserStorageUtil.createMapFromUser(
					new FBUser("XX|1", null, null, null, null, null, null, null, null, null, null, null)));
			assertTrue(false);
		} catch (ApiException e) {
		}
	}

	@Test
	public void userKeysTokensAndStringsFollowTheirRules() {
		assertEquals("BSB|42", UserKey.getUserNidFromUserDataKey("U_BSB|42.token"));
		assertEquals("U_FB|1", UserKey.getUserDataKeyFromUserNid(UserKey.getUserNidFromUserId("1", "FB")));
		assertEquals(Arrays.asList("BSB|2"), UserKey.getCanonicalIdsFromAliases(Arrays.asList("FB|1", "BSB|2", null)));
		assertEquals("FB|3", UserKey.getUserNidFromAliases(Arrays.asList("FB|1", "G+|2", "FB|3"), "FB"));
		assertEquals("IMEI|p|t", UserTokens.getFormattedToken("t", "IMEI", "p"));
		List<String> tokens = Arrays.asList("FB|other|x", "FB|app|a|b", "FB|app|c");
		assertEquals("ab", UserTokens.getToken(tokens, "FB", "app"));
		assertNull(UserTokens.getToken(tokens, "G+", "app"));
		char[] text = new char[200];
		Arrays.fill(text, 'x');
		assertEquals(128, StringUtil.summarize(new String(text)).length());
		assertEquals("a,b", StringUtil.join(',', Arrays.asList("a", "b")));
		assertEquals("", StringUtil.join(',', new String[0]));
		assertEquals("a\",\"b", StringUtil.implodeArray(Arrays.asList("a", "b"), "\",\""));
	}
}
