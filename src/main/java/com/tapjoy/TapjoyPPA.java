package com.tapjoy;

/**
 * Holds the static final strings containing the PPA action IDs returned
 * by tapjoy on a campaign
 *
 */
public class TapjoyPPA {
	
	// Server path used for PPA requests
	public static final String changeServerPath = "https://prod-web.example/api";
	
	/**
	 * TJC ACTION ID : install and collect 300 orbs
	 */
	public static final String TJC_INSTALL_AND_COLLECT_300_ORBS =  "10e1457b-e4e5-4653-8ac6-6bb2e2bf0fb3";
	
	/**
	 * TJC ACTION ID : Install and unlock any one acheivement
	 */
	public static final String TJC_INSTALL_AND_UNLOCK_ANY_ONE_ACHIEVEMENT = "70550b07-7e0b-4f5f-b424-46225db57cfb";
}
