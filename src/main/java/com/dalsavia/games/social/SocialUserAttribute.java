package com.dalsavia.games.social;

/**
 * Defines all possible user attribute tags that can be used for storing/retrieving user details.
 * 
 *
 */

public enum SocialUserAttribute {
	
	/**
	 * Each constant carries the short tag used to store or retrieve that user detail. Tags must
	 * stay unique and unchanged, or stored details stop matching.
	 */
	USER_NID("nid"),
	USER_FNAME("fname"),
	USER_MNAME("mname"),
	USER_LNAME("lname"),
	USER_NICK("nick"),
	USER_EMAIL("email"),
	USER_FRIENDS("friends"),
	USER_BIRTHDATE("birthdate"),
	USER_GENDER("gender"),
	USER_TOKEN("token"),
	USER_ALIASES("aliases"),
	USER_IMAGE_URL("image");
	
	
	private String name = null;
	
	private SocialUserAttribute(String _name) {
		this.name = _name;
	}

	/**
	 *@return name of the user attribute
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the tag instead of the constant name, so string concatenation yields "fname" rather
	 * than "USER_FNAME".
	 */
	@Override
	public String toString() {
		return getName();
	}
	
}
