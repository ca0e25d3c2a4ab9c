package com.dalsavia.games.social;

/**
 * A SocialUser whose profile fields can be changed after it is created. The nid, token, friend and
 * alias lists have no setters here.
 */
public interface MutableSocialUser extends SocialUser {

	/**
	 * Sets the birthdate for this social user.
	 * @param birthdate - birthdate of the social user
	 */
	void setBirthdate(String birthdate);

	/**
	 * Sets the gender for this social user.
	 * 
	 * @param gender - The gender of this user.
	 */
	void setGender(String gender);

	/**
	 * Sets the Email address for this social user.
	 * @param email - Email address (username@domain)
	 */
	void setEmail(String email);

	/**
	 * Sets the image url for this social user.
	 * @param imageUrl - Corresponding image URL for this user
	 */
	void setImageUrl(String imageUrl);

	/**
	 * Set the last name for this social user.
	 * @param lastname - Lastname of the social user
	 */
	void setLastName(String lastname);

	/**
	 * Set the first name for this social user.
	 * @param firstname - firstname of the social user
	 */
	void setFirstName(String firstname);

	/**
	 * Sets the nickname for this social user.
	 * @param nickname - Nickname of the social user
	 */
	void setNickName(String nickname);

	/**
	 * Set the middlename for this social user.
	 * @param middleName - Middle name of the social user
	 */
	void setMiddleName(String middleName);
}
