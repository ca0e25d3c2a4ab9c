/*
 * Holds a Facebook app's id, secret, requested scopes, fetch flags and namespace, and splits the
 * scopes into read and publish lists through FacebookScope.filter.
 */
package com.dalsavia.games.social.impl.facebook;

import android.util.Log;

import java.util.List;

public class FBConfig {
	private String APP_ID = null;
	private String APP_SECRET = null;
	private List<FacebookScope> mPermissionList = null;
	
	private boolean fetchMe = false;
	private boolean fetchFriend = false;
	
	private String namespace = null;
	
	/**
	 * The constructor goes through the setters, so permissions must be non-null here too.
	 */
	public FBConfig(String APP_ID, String APP_SECRET, List<FacebookScope> permissions) {
		setAPP_ID(APP_ID);
		setAPP_SECRET(APP_SECRET);
		setPermissionList(permissions);
	}
	
	public String getAPP_ID() {
		return APP_ID;
	}

	public void setAPP_ID(String aPP_ID) {
		APP_ID = aPP_ID;
	}

	public String getAPP_SECRET() {
		return APP_SECRET;
	}

	public void setAPP_SECRET(String aPP_SECRET) {
		APP_SECRET = aPP_SECRET;
	}

	public List<FacebookScope> getPermissionList() {
		return mPermissionList;
	}

	/**
	 * The list is logged with toString before it is stored, so a null list throws
	 * NullPointerException.
	 */
	public void setPermissionList(List<FacebookScope> mPermissionList) {
		Log.d("FBCONFIG","setPermissionList : "+mPermissionList.toString());
		this.mPermissionList = mPermissionList;
	}

	public boolean isFetchMe() {
		return fetchMe;
	}

	public void setFetchMe(boolean fetchMe) {
		this.fetchMe = fetchMe;
	}

	public boolean isFetchFriend() {
		return fetchFriend;
	}

	public void setFetchFriend(boolean fetchFriend) {
		this.fetchFriend = fetchFriend;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}
	
	/**
	 * Passes true to FacebookScope.filter for the read subset, while getPublishPermissions passes
	 * false; the publish getter also logs the list, so it too needs a non-null list.
	 */
	public List<FacebookScope> getReadPermissions() {
		return FacebookScope.filter(mPermissionList, true);
	}
	
	public List<FacebookScope> getPublishPermissions() {
		Log.d("FBCONFIG","getPublishPermissions : "+mPermissionList.toString());
		return FacebookScope.filter(mPermissionList, false);
	}
}
