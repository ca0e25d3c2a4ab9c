/*
 * Concrete user type for the G+ network that hands every profile field unchanged to
 * AbstractSocialUser and keeps the birth date text exactly as supplied.
 */
package com.dalsavia.games.social.impl.gplus;

import com.dalsavia.games.social.AbstractSocialUser;

import java.util.List;

public class GPlusUser extends AbstractSocialUser {

	public GPlusUser(String id, String firstName, String middleName,
			String lastName, String username, String birthday, String gender,
			String email, List<String> friendIds, List<String> token, String imageUrl, List<String> aliases) {
		super(id, firstName, middleName, lastName, username, birthday, gender, email,
				friendIds, token, imageUrl, aliases);		
	}

	/**
	 * No parsing or validation happens here: a null or non-ISO value is passed through as is.
	 */
	@Override
	protected String toISOBirthDate(String birthdate) {
		//Already an ISO date
		return birthdate;
	}

}
