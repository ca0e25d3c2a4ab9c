package com.dalsavia.games.social.impl.facebook;

import com.dalsavia.games.social.AbstractSocialUser;

import java.util.List;

public class FBUser extends AbstractSocialUser {
	
	public FBUser(String nid, String firstName, String middleName, String lastName, String nickName, String birthdate, String gender
			, String email, List<String> friendIds, List<String> token, String imageUrl, List<String> aliases) {
		super(nid, firstName, middleName, lastName, nickName, birthdate, gender
				, email, friendIds, token, imageUrl, aliases);
	}

	/**
	 * Converts a birthdate from month/day/year to year/month/day, so 12/31/1990 becomes
	 * 1990/12/31. A date already in that form, as a user read back from storage gives it, is kept.
	 */
	@Override
	protected String toISOBirthDate(String birthdate) {
		if(birthdate == null) {
			return birthdate;
		}
		// Input with fewer than three slash-separated parts throws ArrayIndexOutOfBoundsException.
		String[] parts = birthdate.split("\\/");
		if(parts[0].length() == 4) {
			return birthdate;
		}
		return new StringBuilder().append(parts[2]).append('/').append(parts[0]).append('/').append(parts[1]).toString();
	}
}
