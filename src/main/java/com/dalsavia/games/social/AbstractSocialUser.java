/*
 * Holds a social user's profile fields, set once in the constructor and read through the
 * SocialUser getters. Subclasses supply only toISOBirthDate, which converts the birthdate while
 * the object is being built.
 */
package com.dalsavia.games.social;

import com.dalsavia.games.social.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractSocialUser implements SocialUser {

	protected String 		nid       = null;
	protected String 		fname     = null;
	protected String 		mname     = null;
	protected String		lname     = null;
	protected String 		nickName  = null;
	protected String 		birthday  = null;
	protected String 		gender    = null;
	protected String 		email     = null;
	protected List<String> 	aliases   = null;
	protected List<String> 	friendIds = null;
	protected List<String>	token     = null;
	protected String 		imageUrl  = null;


	public AbstractSocialUser(String nid, String firstName, String middleName, String lastName, String nickName,
			String birthdate, String gender, String email, List<String> friendIds, List<String> token,
			String imageUrl, List<String> aliases) {
		super();
		this.nid         = nid;
		this.fname       = firstName;
		this.mname       = middleName;
		this.lname       = lastName;
		this.nickName    = nickName;
		// The subclass hook runs from this constructor, before any subclass field initializers or
		// constructor body, so it must not depend on them.
		this.birthday    = toISOBirthDate(birthdate);
		this.gender      = gender;
		this.email       = email;
		this.friendIds   = friendIds;
		this.token       = token;
		this.imageUrl    = imageUrl;
		this.aliases     = aliases;
	}

	@Override
	public String toString(){
		String user = "";
		user = "nid : "+nid+", imageUrl : "+ imageUrl;
		user += ", first_name : "+fname+", middle_name : "+mname;
		user += ", last_name : "+lname+", nickname/username : "+nickName;
		user += ", birthday : "+birthday+", gender : "+gender+", email : "+email;
		if(token != null)
			user += ", token : " + StringUtil.summarize(token.toString());
		else
			user += ", token : null";
		user += ", imageUrl : " + imageUrl;
		if(aliases != null)
			user += ", Aliases : " + aliases.toString();
		if(friendIds != null)
			user += ", Friends : " + StringUtil.summarize(friendIds.toString());
		return user;
	}
	@Override
	public String getNid() {
		return nid;
	}
	@Override
	public String getNickName() {
		return nickName;
	}

	@Override
	public String getFirstName() {
		return fname;
	}

	@Override
	public String getMiddleName() {
		return mname;
	}

	@Override
	public String getLastName() {
		return lname;
	}

	/**
	 * Returns the same value as getNickName, since there is no separate username field.
	 */
	public String getUsername() {
		return nickName;
	}

	@Override
	public String getBirthdate() {
		return birthday;
	}

	@Override
	public String getGender() {
		return gender;
	}

	@Override
	public String getEmail() {
		return email;
	}

	/**
	 * Each list getter returns a new ArrayList copy, or an empty list for null, so callers can
	 * change the result without touching this user's list.
	 */
	@Override
	public List<String> getFriendIds() {
		if(friendIds == null)
			return  new ArrayList<String>();
		return new ArrayList<String>(friendIds);
	}

	@Override
	public List<String> getTokens() {
		if(token == null)
			return  new ArrayList<String>();
		return new ArrayList<String>(token);
	}

	@Override
	public String getImageUrl() {
		return imageUrl;
	}
	
	@Override
	public List<String> getAliases() {
		if(this.aliases == null)
			return new ArrayList<String>();
		return new ArrayList<String>(this.aliases);
	}

	protected abstract String toISOBirthDate(String birthdate);
	
}
