package com.dalsavia.games.social.impl.mac;

/**
 * Settings of the MAC network: the GCM project (sender) id whose registration id is its token.
 */
public class MacConfig {

	private String projectId = null;

	public MacConfig(String projectId) {
		this.projectId = projectId;
	}

	public String getProjectId() {
		return projectId;
	}
}
