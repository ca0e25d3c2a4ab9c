/*
 * Mutable settings holder for the G+ network. The constructor fills the client id, API key and
 * project id. Scopes and activities start as empty lists and can be replaced through setters that
 * return this, so they chain after construction.
 */
package com.dalsavia.games.social.impl.gplus;

import java.util.ArrayList;
import java.util.List;

public class GPlusConfig {
	private String clinetId = null;
	private String apiKey = null;
	/**
	 * Starts as an empty list rather than null, so getScopes can be read safely before any
	 * setScopes call.
	 */
	private List<String> scopes = new ArrayList<String>();
	private List<GPlusActivity> plusActivies = new ArrayList<GPlusActivity>();
	private String projectId = null;
	
	public GPlusConfig(String clientId, String apiKey, String projectId) {
		setClinetId(clientId);
		setApiKey(apiKey);
		setProjectId(projectId);
	}
	
	public String getClinetId() {
		return clinetId;
	}
	
	public void setClinetId(String clinetId) {
		this.clinetId = clinetId;
	}
	
	public String getApiKey() {
		return apiKey;
	}
	
	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}
	
	public List<String> getScopes() {
		return scopes;
	}
	
	/**
	 * Keeps the caller's list object itself rather than copying it, so later edits to that list
	 * show up here; returns this for chaining.
	 */
	public GPlusConfig setScopes(List<String> scopes) {
		this.scopes = scopes;
		return this;
	}

	public List<GPlusActivity> getPlusActivies() {
		return plusActivies;
	}

	public GPlusConfig setPlusActivies(List<GPlusActivity> plusActivies) {
		this.plusActivies = plusActivies;
		return this;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}		
}
