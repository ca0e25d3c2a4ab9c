package com.dalsavia.games.social.impl.android;

import com.dalsavia.games.social.AbstractSocialUser;

import java.util.List;

/**
 * User class for an Android id user which extends AbstractSocialUser
 */
@Deprecated
public class AndroidUser extends AbstractSocialUser {
	
	public AndroidUser(String id, String firstName, String middleName,
			String lastName, String username, String birthday, String gender,
			String email, List<String> friendIds, List<String> token, String imageUrl, List<String> aliases) {
		super(id, firstName, middleName, lastName, username, birthday, gender, email,
				friendIds, token, imageUrl, aliases);		
	}

	/**
	 * Birthdates here are taken as already ISO, so they are returned as given.
	 */
	@Override
	protected String toISOBirthDate(String birthdate) {
		//Already an ISO date
		return birthdate;
	}

}
