/*
 * Represents a phone-network user by passing all twelve profile fields unchanged to
 * AbstractSocialUser.
 */
package com.dalsavia.games.social.impl.phone;

import com.dalsavia.games.social.AbstractSocialUser;

import java.util.List;

/**
 * Class representing Phone User
 *
 */
public class PhoneUser extends AbstractSocialUser {

	public PhoneUser(String nid, String fname, String mname,
			String lname, String nick, String birthdate, String gender,
			String email, List<String> friends, List<String> accesstoken, String imageurl,
			List<String> aliases) {
		super(nid, fname, mname, lname, nick, birthdate, gender, email, friends,
				accesstoken, imageurl, aliases);

	}

	/**
	 * Returns the birth date as given, with no conversion to ISO form.
	 */
	@Override
	protected String toISOBirthDate(String birthdate) {
		return birthdate;
	}

}
