package com.dalsavia.games.social;

/**
 * The networks a user can log in with; the name is the prefix of the network's nids ("FB|42").
 */
public enum SocialNetworkID {
	SNID_FACEBOOK("FB"),
	SNID_GPLUS("G+"),
	SNID_BSB("BSB"),
	SNID_IMEI("IMEI"),
	SNID_MAC("MAC"),
	SNID_ANDROID("ANDROID"),
	SNID_PHONE("PHONE");

	private final String name;

	private SocialNetworkID(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
