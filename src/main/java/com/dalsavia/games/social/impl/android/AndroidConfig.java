package com.dalsavia.games.social.impl.android;

/**
 * Settings of the Android network: the GCM project (sender) id whose registration id is its token.
 */
public class AndroidConfig {

	private String projectId = null;

	public AndroidConfig(String projectId) {
		this.projectId = projectId;
	}

	public String getProjectId() {
		return projectId;
	}
}
