/*
 * Read-only profile of one social network user, exposing names, contact details, friends and
 * tokens as strings and string lists.
 */
package com.dalsavia.games.social;

import java.util.List;

public interface SocialUser {
	public String getNid();
	public String getFirstName();
	public String getMiddleName();
	public String getLastName();
	/**
	 * Returns IDs rather than user objects; pass them to SocialNetwork.getUsers to fetch the
	 * friends.
	 */
	public List<String> getFriendIds(); //friend IDs
	public String getBirthdate(); 
	public String getGender(); //gender
	public List<String> getAliases(); //names
	public String getNickName();
	public List<String> getTokens(); 
	public String getEmail();
	public String getImageUrl();
}
