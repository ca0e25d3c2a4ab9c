/*
 * User type for the MAC network that forwards every profile field unchanged to AbstractSocialUser
 * and leaves the birth date text as given.
 */
package com.dalsavia.games.social.impl.mac;

import com.dalsavia.games.social.AbstractSocialUser;

import java.util.List;

/**
 * User class for an MAC user which extends AbstractSocialUser
 */ 
@Deprecated
public class MacUser extends AbstractSocialUser {
	
	public MacUser(String id, String firstName, String middleName,
			String lastName, String username, String birthday, String gender,
			String email, List<String> friendIds, List<String> token, String imageUrl, List<String> aliases) {
		super(id, firstName, middleName, lastName, username, birthday, gender, email,
				friendIds, token, imageUrl, aliases);		
	}

	/**
	 * No conversion is done, so null or non-ISO input is returned exactly as it arrived.
	 */
	@Override
	protected String toISOBirthDate(String birthdate) {
		//Already an ISO date
		return birthdate;
	}

}
