/*
 * Stand-in for the in-app billing helper's product details (billing service): a sku and its price.
 */
package com.tms.zenmevel.gplay.utils;

public class SkuDetails {

	private final String sku;
	private final String price;

	public SkuDetails(String sku, String price) {
		this.sku = sku;
		this.price = price;
	}

	public String getPrice() {
		return price;
	}

	@Override
	public String toString() {
		return "SkuDetails:" + sku + " " + price;
	}
}
