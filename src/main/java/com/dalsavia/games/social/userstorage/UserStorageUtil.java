/*
 * Converts between SocialUser objects and maps keyed by SocialUserAttribute. createMapFromUser
 * feeds a user's getters to createMapFromValues, and createUserFromAttributes goes the other way.
 * It picks the user class from USER_CLASSES by the network part of the nid and calls that class's
 * twelve-argument constructor by reflection. The map is filled in one order and the constructor
 * takes another (birthdate and gender come before email), so an added attribute must be handled in
 * both places. Callers get ApiException 400 when a nid leads to no class, and 500 when the class
 * cannot be built.
 */
package com.dalsavia.games.social.userstorage;

import com.dalsavia.games.social.SocialNetworkID;
import com.dalsavia.games.social.SocialUser;
import com.dalsavia.games.social.SocialUserAttribute;
import com.dalsavia.games.social.impl.android.AndroidUser;
import com.dalsavia.games.social.impl.bsbprofile.BSBProfileUser;
import com.dalsavia.games.social.impl.facebook.FBUser;
import com.dalsavia.games.social.impl.gplus.GPlusUser;
import com.dalsavia.games.social.impl.imei.ImeiUser;
import com.dalsavia.games.social.impl.mac.MacUser;
import com.dalsavia.games.social.impl.phone.PhoneUser;
import com.dalsavia.games.social.util.UserKey;
import com.wordnik.swagger.ApiException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds users from attribute maps and attribute maps from users. The user class is chosen by the
 * network part of the nid ("FB|42" gives an FBUser).
 */
public class UserStorageUtil {

	/**
	 * Keys are SocialNetworkID getName() values. The network key taken from a nid must equal one
	 * of them exactly, or createUserFromAttributes answers 400.
	 */
	private static final Map<String, Class<? extends SocialUser>> USER_CLASSES = new HashMap<String, Class<? extends SocialUser>>();
	static {
		USER_CLASSES.put(SocialNetworkID.SNID_FACEBOOK.getName(), FBUser.class);
		USER_CLASSES.put(SocialNetworkID.SNID_GPLUS.getName(), GPlusUser.class);
		USER_CLASSES.put(SocialNetworkID.SNID_BSB.getName(), BSBProfileUser.class);
		USER_CLASSES.put(SocialNetworkID.SNID_IMEI.getName(), ImeiUser.class);
		USER_CLASSES.put(SocialNetworkID.SNID_MAC.getName(), MacUser.class);
		USER_CLASSES.put(SocialNetworkID.SNID_ANDROID.getName(), AndroidUser.class);
		USER_CLASSES.put(SocialNetworkID.SNID_PHONE.getName(), PhoneUser.class);
	}

	public static Map<SocialUserAttribute, Object> createMapFromValues(String nid, String fname,
			String mname, String lname, String nick, String email, List<String> friends,
			String birthdate, String gender, List<String> tokens, String imageUrl,
			List<String> aliases) {
		// All twelve keys are put even when their values are null, so through get a null value and
		// a missing key look the same.
		Map<SocialUserAttribute, Object> attributes = new HashMap<SocialUserAttribute, Object>();
		attributes.put(SocialUserAttribute.USER_NID, nid);
		attributes.put(SocialUserAttribute.USER_FNAME, fname);
		attributes.put(SocialUserAttribute.USER_MNAME, mname);
		attributes.put(SocialUserAttribute.USER_LNAME, lname);
		attributes.put(SocialUserAttribute.USER_NICK, nick);
		attributes.put(SocialUserAttribute.USER_EMAIL, email);
		attributes.put(SocialUserAttribute.USER_FRIENDS, friends);
		attributes.put(SocialUserAttribute.USER_BIRTHDATE, birthdate);
		attributes.put(SocialUserAttribute.USER_GENDER, gender);
		attributes.put(SocialUserAttribute.USER_TOKEN, tokens);
		attributes.put(SocialUserAttribute.USER_IMAGE_URL, imageUrl);
		attributes.put(SocialUserAttribute.USER_ALIASES, aliases);
		return attributes;
	}

	public static Map<SocialUserAttribute, Object> createMapFromUser(SocialUser user) {
		return createMapFromValues(user.getNid(), user.getFirstName(), user.getMiddleName(),
				user.getLastName(), user.getNickName(), user.getEmail(), user.getFriendIds(),
				user.getBirthdate(), user.getGender(), user.getTokens(), user.getImageUrl(),
				user.getAliases());
	}

	/**
	 * @throws ApiException
	 *             when the nid is missing or names no known network
	 */
	public static SocialUser createUserFromAttributes(Map<SocialUserAttribute, Object> attributes)
			throws ApiException {
		String nid = (String) attributes.get(SocialUserAttribute.USER_NID);
		// A null nid skips the lookup. A null nid and an unregistered network both leave the class
		// null and lead to the 400 below, whose message shows the nid or "null".
		Class<? extends SocialUser> userClass = nid == null ? null
				: USER_CLASSES.get(UserKey.getNetworkIdFromUserNid(nid));
		if (userClass == null) {
			throw new ApiException(400, "No network for user nid " + nid);
		}
		// Each of these raises an exception here that becomes the 500 below: a class without this
		// exact signature, a map value of the wrong type (a String under USER_FRIENDS, say), or a
		// constructor that throws.
		try {
			// Every user class takes the attributes in this order.
			return userClass.getConstructor(String.class, String.class, String.class, String.class,
					String.class, String.class, String.class, String.class, List.class, List.class,
					String.class, List.class).newInstance(nid,
					attributes.get(SocialUserAttribute.USER_FNAME),
					attributes.get(SocialUserAttribute.USER_MNAME),
					attributes.get(SocialUserAttribute.USER_LNAME),
					attributes.get(SocialUserAttribute.USER_NICK),
					attributes.get(SocialUserAttribute.USER_BIRTHDATE),
					attributes.get(SocialUserAttribute.USER_GENDER),
					attributes.get(SocialUserAttribute.USER_EMAIL),
					attributes.get(SocialUserAttribute.USER_FRIENDS),
					attributes.get(SocialUserAttribute.USER_TOKEN),
					attributes.get(SocialUserAttribute.USER_IMAGE_URL),
					attributes.get(SocialUserAttribute.USER_ALIASES));
		} catch (Exception e) {
			// Only e's toString is kept; the cause is not attached.
			throw new ApiException(500, "Cannot build user " + nid + ": " + e);
		}
	}
}
