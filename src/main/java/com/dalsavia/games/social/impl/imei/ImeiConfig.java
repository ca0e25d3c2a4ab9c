package com.dalsavia.games.social.impl.imei;

/**
 * Settings of the IMEI network: the GCM project (sender) id whose registration id is its token.
 */
public class ImeiConfig {

	private String projectId = null;

	public ImeiConfig(String projectId) {
		this.projectId = projectId;
	}

	public String getProjectId() {
		return projectId;
	}
}
