/*
 * Drives Google Play in-app billing through one shared static IabHelper. setupGooglePlaybilling
 * must run first: it creates the helper with the public key and, if setup succeeds, queries
 * inventory and consumes every owned product listed in GPlayProducts. purchaseItem records a
 * random UUID as the pending payload and launches the purchase flow, and the host activity must
 * forward its results through handleActivityResult. The purchase listener checks the returned
 * payload against the pending one and then consumes the item. The single-consume listener credits
 * the item to zenmevel when the SKU matches zenmevel.skuid.
 */
package com.tms.zenmevel.gplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tms.zenmevel.gplay.utils.IabHelper;
import com.tms.zenmevel.gplay.utils.IabResult;
import com.tms.zenmevel.gplay.utils.Inventory;
import com.tms.zenmevel.gplay.utils.Purchase;
import com.tms.zenmevel.zenmevel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class GPlayPayments {


	private static final String TAG = "GOOGLEPLAY";
	/**
	 * Null until setup runs. handleActivityResult checks it for null before use.
	 */
	public static volatile IabHelper mGoogleBillingHelper = null;
	/**
	 * UUID of the purchase currently in flight. It is replaced by each purchaseItem call and
	 * cleared after a verified purchase.
	 */
	private static volatile String mPendingPayload = null;



	/**
	 * Callback for queryGoogleInventory. It only logs the prices of the two requested products and
	 * changes no state.
	 */
	private static IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener()
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
		{

			if (result.isFailure()) 
			{
				Log.d(TAG, "Query inventory falied !!!");
				return;
			}

			//Product details request
			String man001Price = inventory.getSkuDetails(GPlayProducts.SKU_MAN_001.toString()).getPrice();
			String man002Price = inventory.getSkuDetails(GPlayProducts.SKU_MAN_002.toString()).getPrice();


			Log.d(TAG, GPlayProducts.SKU_MAN_001.toString()+" : "+man001Price);
			Log.d(TAG, GPlayProducts.SKU_MAN_002.toString()+" : "+man002Price);


		}
	};


	private static IabHelper.OnIabPurchaseFinishedListener mIabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{	
			System.out.println("on purchase finished!!");

			Log.d("onIabPurchased", "Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) 
			{ 
				Log.v("onIabPurchased", "error in ourchasing" + result);
				return;   
			}


			// A purchase whose payload differs from the pending UUID is neither consumed nor
			// credited.
			if (!verifyDeveloperPayload(purchase))
			{
				Log.d("onIabPurchased", "Error purchasing. Authenticity verification failed.");
				return;
			}
			// Cleared before consuming, so a later callback carrying the same payload fails
			// verification.
			mPendingPayload = null;


			//Consume this item
			mGoogleBillingHelper.consumeAsync(purchase,mConsumeFinishedListenersingle);
		}
	};

	//Consume all items listener
	private static IabHelper.OnConsumeMultiFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeMultiFinishedListener()
	{
		@Override
		public void onConsumeMultiFinished(List<Purchase> purchases,
				List<IabResult> results)
		{
			Log.d(TAG, "All items consumed !!!");
		}
	};

	/**
	 * Example: with a pending payload of "u1", a purchase carrying "u1" passes. A null on either
	 * side, or any other string, fails.
	 */
	static boolean verifyDeveloperPayload(Purchase p)
	{	
		String payload = p.getDeveloperPayload();
		String expected = mPendingPayload;
		return payload != null && expected != null && payload.equals(expected);
	}


	private static String getUniqString()
	{
		String doc_refer = UUID.randomUUID().toString();
		return doc_refer;
	}

	//Get the instance of IabHelper
	private static IabHelper getIabHelper(Context ctx)
	{	
		// Returns the existing helper when one exists, so the context is used only on the first
		// call.
		if(mGoogleBillingHelper != null){
			return mGoogleBillingHelper;
		}else{
			mGoogleBillingHelper = new IabHelper(ctx, GPlayConstants.BASE64_PUBLIC_KEY);
			return mGoogleBillingHelper;
		}



	}


	//Setup In-App Billing
	public static void setupGooglePlaybilling(Context ctx)
	{
		mGoogleBillingHelper = getIabHelper(ctx);
		mGoogleBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
		{
			public void onIabSetupFinished(IabResult result) 
			{
				if (result.isSuccess()) 
				{
					Log.d(TAG, "Hooray, IAB is fully set up!!!");
					// Consumes owned items that were left unconsumed, for example after an
					// interrupted earlier session.
					queryAndConsumePurchasedItems();
				}else {
					Log.d(TAG, "Problem setting up In-app Billing: " + result);
				}
			}
		});
	}

	//Query product details
	public static void queryGoogleInventory()
	{
		// Only these two SKUs are requested with details, which is why the listener reads prices
		// for just these two.
		final List<String> additionalSkuList= new ArrayList<String>();
		additionalSkuList.add(GPlayProducts.SKU_MAN_001.toString());
		additionalSkuList.add(GPlayProducts.SKU_MAN_002.toString());

		mGoogleBillingHelper.queryInventoryAsync(true,additionalSkuList,mQueryFinishedListener);
	}

	private static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
	{
		public void onQueryInventoryFinished(IabResult result,
				Inventory inv) 
		{

			if (result.isFailure()) 
			{
				Log.d(TAG, "Query Failed !!!");
				return;
			}

			// Query all purchased items and consume them !!!
			List<String> skus = GPlayProducts.getAllProducts();
			List<Purchase> skuPurchase = new ArrayList<Purchase>();

			for(String sku : skus )
			{	
				//	If item was purchased then add to list
				if(inv.getPurchase(sku) != null)
				{
					skuPurchase.add(inv.getPurchase(sku));
				}
			}

			Log.d(TAG, "Start consuming all purchased Items : "+skuPurchase.toString());
			mGoogleBillingHelper.consumeAsync(skuPurchase,mConsumeFinishedListener);
		}

	};

	static IabHelper.OnConsumeFinishedListener mConsumeFinishedListenersingle = new IabHelper.OnConsumeFinishedListener() {
		
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
		
			System.out.println("on consumed!!");
			Log.d("onConsumeFInishedListener", "Consumption finished. Purchase: " + purchase + ", result: " + result);


			if (result.isSuccess()) {
				Log.d("onConsumeFinishedListner", "Coins purchase successful. Provisioning.");

				// valueOf needs skuid to be a constant name such as "SKU_MAN_001", and throws
				// IllegalArgumentException otherwise. Its toString, "sku_orb_pack1", is compared
				// with the consumed SKU, so only the product that was requested gets credited.
				if(GPlayProducts.valueOf(zenmevel.skuid).toString().equals(purchase.getSku())){
					zenmevel.logEventWithParametersStatic("ORBS_BOUGHT", "Orb_Packages", zenmevel.skuid);
					zenmevel.onConsumed(zenmevel.skuid);
				}
			}
			else {
				Log.v("Error while consuming: ", "" + result);
			}
			
			Log.v("onConsumeFInishedListener", "successful completion.");
		}
	};
	//Purchase Item
	public static void purchaseItem(Activity act, String skuId)
	{	
		String uniqString = getUniqString();
		mPendingPayload = uniqString;
		// Passes the same UUID as the developer payload, so the purchase listener can match it
		// against mPendingPayload. 6001 is the request code for the purchase flow.
		mGoogleBillingHelper.launchPurchaseFlow(act, skuId, 6001,mIabPurchaseFinishedListener, uniqString);
	}

	//	Send activity result to BillingHelper
	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{	
		// Returns false when billing was never set up, so the caller handles the result itself.
		if(!(mGoogleBillingHelper == null))
		{	
			return mGoogleBillingHelper.handleActivityResult(requestCode, resultCode, data);	
		}else{
			return false;	
		}
	}

	// Consumes all previously unconsumed items and handles them.
	public static void queryAndConsumePurchasedItems()
	{	
		// Exceptions thrown while starting the query are printed and not rethrown, so setup
		// callers are unaffected.
		try{
			mGoogleBillingHelper.queryInventoryAsync(mGotInventoryListener);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
