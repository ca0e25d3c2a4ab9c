/*
 * Stand-in for the in-app billing helper's purchase (billing service): the sku bought, the developer
 * payload given to the purchase flow and the store's token for it.
 */
package com.tms.zenmevel.gplay.utils;

public class Purchase {

	private final String sku;
	private final String developerPayload;
	private final String token;

	public Purchase(String sku, String developerPayload, String token) {
		this.sku = sku;
		this.developerPayload = developerPayload;
		this.token = token;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	String getToken() {
		return token;
	}

	@Override
	public String toString() {
		return "Purchase:" + sku + " token " + token;
	}
}
