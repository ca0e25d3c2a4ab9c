/*
 * Stand-in for the in-app billing helper (the billing service it talks to is not here). It answers
 * unpaid: setup succeeds, an inventory query lists the skus asked for with their prices and the
 * purchases the account owns (none until paid), and a purchase flow opens the store's buy screen
 * (an activity started for result) whose answer, handed back through handleActivityResult, ends
 * unpaid. Only pay(sku, payload), called by a test as the buyer, makes a paid purchase. Listeners
 * are called on the calling thread.
 */
package com.tms.zenmevel.gplay.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final String ACTION_BUY = "com.tms.zenmevel.gplay.utils.BUY";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String DEFAULT_PRICE = "$0.99";

	/** The store's price list; a sku it does not name costs DEFAULT_PRICE. */
	public static final Map<String, String> prices = new ConcurrentHashMap<String, String>();
	/** The account's purchases, bought and not yet consumed, by sku. */
	private static final Map<String, Purchase> owned = new ConcurrentHashMap<String, Purchase>();

	private int requestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		Inventory inv = new Inventory();
		inv.purchases.putAll(owned);
		if (querySkuDetails && moreSkus != null) {
			for (String sku : moreSkus) {
				String price = prices.get(sku);
				inv.skuDetails.put(sku, new SkuDetails(sku, price == null ? DEFAULT_PRICE : price));
			}
		}
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
	}

	/** Opens the store's buy screen for the sku; its answer comes back through handleActivityResult. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		this.requestCode = requestCode;
		this.purchaseListener = listener;
		act.startActivityForResult(new Intent(ACTION_BUY).putExtra("sku", sku).putExtra("developerPayload", extraData), requestCode);
	}

	/** Ends the open purchase flow with the buy screen's answer; false if the result is not for it. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (purchaseListener == null || requestCode != this.requestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		String json = data == null ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		if (resultCode != Activity.RESULT_OK || json == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "Purchase not paid."), null);
			return true;
		}
		try {
			JSONObject o = new JSONObject(json);
			Purchase purchase = new Purchase(o.getString("productId"), o.optString("developerPayload", null), o.getString("purchaseToken"));
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} catch (JSONException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
		}
		return true;
	}

	/**
	 * The buyer pays on the store's buy screen (a test's own call; nothing else pays): the account owns
	 * the sku, and the returned intent is the screen's result data carrying the purchase and payload.
	 */
	public static Intent pay(String sku, String developerPayload) {
		Purchase purchase = new Purchase(sku, developerPayload, UUID.randomUUID().toString());
		owned.put(sku, purchase);
		JSONObject o = new JSONObject();
		try {
			o.put("productId", sku).put("developerPayload", developerPayload).put("purchaseToken", purchase.getToken());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return new Intent().putExtra(RESPONSE_INAPP_PURCHASE_DATA, o.toString());
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		listener.onConsumeFinished(purchase, consume(purchase));
	}

	public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
		List<IabResult> results = new ArrayList<IabResult>();
		for (Purchase purchase : purchases) {
			results.add(consume(purchase));
		}
		listener.onConsumeMultiFinished(purchases, results);
	}

	private static IabResult consume(Purchase purchase) {
		Purchase mine = owned.get(purchase.getSku());
		if (mine == null || !mine.getToken().equals(purchase.getToken())) {
			return new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
		}
		owned.remove(purchase.getSku());
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
	}
}
