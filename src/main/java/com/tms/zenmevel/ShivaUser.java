/*
 * Holds one process-wide set of login flags and friend id lists, created lazily on first use.
 * Every field is a plain getter/setter pair with no copying or checks.
 */
package com.tms.zenmevel;

import java.util.List;

public class ShivaUser {

	private static ShivaUser instance = null;
	private boolean isLoggedin;
	private boolean isBSBLoggedin;
	private List<String> friendsCid;
	private List<String> inviteFriends;
	private List<String> inAppFriends;
	String playerId;

	/**
	 * Synchronized so that concurrent first calls cannot create two instances.
	 */
	public static synchronized ShivaUser getInstance() {
		if (null == instance) {
			instance = new ShivaUser();
		}
		return instance;
	}

	// constructor
	private ShivaUser() {

	}

	public boolean isLoggedin() {
		return isLoggedin;
	}

	public void setLoggedin(boolean isLoggedin) {
		this.isLoggedin = isLoggedin;
	}

	public boolean isBSBLoggedin() {
		return isBSBLoggedin;
	}

	public void setBSBLoggedin(boolean isBSBLoggedin) {
		this.isBSBLoggedin = isBSBLoggedin;
	}

	public List<String> getFriendsCid() {
		return friendsCid;
	}

	public void setFriendsCid(List<String> friendsCid) {
		this.friendsCid = friendsCid;
	}

	public List<String> getInviteFriends() {
		return inviteFriends;
	}

	public void setInviteFriends(List<String> inviteFriends) {
		this.inviteFriends = inviteFriends;
	}

	public List<String> getInAppFriends() {
		return inAppFriends;
	}

	public void setInAppFriends(List<String> inAppFriends) {
		this.inAppFriends = inAppFriends;
	}
}
