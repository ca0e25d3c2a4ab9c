/*
 * Robolectric tests of the Google Play purchase path. Each test starts the zenmevel activity and
 * buys through Payments, then answers the store's buy screen itself through IabHelper.pay. Payment
 * is checked by two records: the "onConsumed" engine calls in Cocos2dxHelper.engineCalls, and the
 * events in Leanplum.tracked. Both are static and shared with the app, as are zenmevel.skuid and
 * IabHelper.prices, so the setup clears them and the teardown waits for the app's background work
 * to end.
 */
package com.tms.zenmevel.gplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.leanplum.Leanplum;
import com.tms.zenmevel.gplay.utils.IabHelper;
import com.tms.zenmevel.gplay.utils.Purchase;
import com.tms.zenmevel.zenmevel;
import com.zenmevel.payments.Payments;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class GPlayPaymentsTest {

	private zenmevel activity;

	@Before
	public void start() {
		// setup() takes the activity through its start, which sets up billing and consumes
		// leftover purchases; the logs checked in startSetsUpBillingAndConsumesNoLeftovers come
		// from this step.
		activity = Robolectric.buildActivity(zenmevel.class).setup().get();
		// The records are cleared only after the start, so a test counts its own calls; start work
		// still running in the background can add more, which consumed() filters out.
		Cocos2dxHelper.engineCalls.clear();
		Leanplum.tracked.clear();
	}

	/**
	 * Gives only the message text of the entries logged under the tag, in the order they were
	 * logged.
	 */
	private static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/** The engine calls of provisioning (the start's other work may call the engine meanwhile). */
	private static List<String> consumed() {
		List<String> calls = new ArrayList<String>();
		// The loop works on an array copy, so calls that background work adds during the scan do
		// not change the list being walked.
		for (String call : Cocos2dxHelper.engineCalls.toArray(new String[0])) {
			if (call.startsWith("onConsumed")) {
				calls.add(call);
			}
		}
		return calls;
	}

	/** Opens the buy screen through Payments and answers it as the store would. */
	private IntentForResult buy(String name, String payload) {
		new Payments().payProduct(activity, name);
		IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
		Intent data = null;
		// A null payload means no answer data and RESULT_CANCELED. An empty payload echoes the
		// developerPayload that the app put in the buy intent, as a genuine purchase would. Any
		// other string, such as "forged", becomes the purchase's payload as given.
		if (payload != null) {
			data = IabHelper.pay(buy.intent.getStringExtra("sku"), payload.isEmpty() ? buy.intent.getStringExtra("developerPayload") : payload);
		}
		// The result goes back with the intent the app started, so the app's result handler sees
		// its own request.
		shadowOf(activity).receiveResult(buy.intent, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
		return buy;
	}

	@After
	public void idle() throws Exception {
		// Waits up to 20 s until the main looper and the app's threads are quiet at two checks in
		// a row, so one test's work cannot land in the next.
		Device.idle();
	}

	@Test
	public void startSetsUpBillingAndConsumesNoLeftovers() {
		// The empty brackets show that the start found no owned purchases to consume.
		assertEquals(Arrays.asList("Hooray, IAB is fully set up!!!", "Start consuming all purchased Items : []", "All items consumed !!!"), logs("GOOGLEPLAY"));
	}

	@Test
	public void queryGoogleInventoryLogsThePacksPrices() {
		IabHelper.prices.put("sku_orb_pack1", "$1.99");
		IabHelper.prices.put("sku_orb_pack2", "$4.99");
		GPlayPayments.queryGoogleInventory();
		List<String> logged = logs("GOOGLEPLAY");
		assertTrue(logged.contains("sku_orb_pack1 : $1.99"));
		assertTrue(logged.contains("sku_orb_pack2 : $4.99"));
	}

	@Test
	public void purchaseProvisionsOnlyWhenPaid() {
		IntentForResult unpaid = buy("SKU_MAN_001", null);
		// App name SKU_MAN_001 is mapped to store SKU sku_orb_pack1 and request code 6001. The app
		// name is kept in zenmevel.skuid, while the cancelled buy provisions nothing.
		assertEquals(6001, unpaid.requestCode);
		assertEquals("sku_orb_pack1", unpaid.intent.getStringExtra("sku"));
		assertEquals("SKU_MAN_001", zenmevel.skuid);
		assertTrue(consumed().isEmpty());

		// SKU_MAN_002 is bought with its genuine payload. It is consumed as "onConsumed
		// SKU_MAN_002" and tracked once, both under the app name rather than sku_orb_pack2.
		IntentForResult paid = buy("SKU_MAN_002", "");
		assertEquals(Arrays.asList("onConsumed SKU_MAN_002"), consumed());
		assertEquals(Arrays.asList("ORBS_BOUGHT {Orb_Packages=SKU_MAN_002}"), Leanplum.tracked);
		// the payload is spent: the same purchase shown again is refused
		Purchase replay = new Purchase("sku_orb_pack2", paid.intent.getStringExtra("developerPayload"), "token");
		assertFalse(GPlayPayments.verifyDeveloperPayload(replay));
	}

	@Test
	public void wrongPayloadIsRefusedAndLeftForTheNextConsume() {
		// SKU_MAN_003 is bought with a payload the app never issued, so it is neither consumed nor
		// tracked.
		buy("SKU_MAN_003", "forged");
		assertTrue(consumed().isEmpty());
		assertTrue(Leanplum.tracked.isEmpty());

		// Logs are reset so that get(0) is the first line this query writes.
		ShadowLog.reset();
		GPlayPayments.queryAndConsumePurchasedItems();
		// The refused sku_orb_pack3 purchase is still owned, so the next query lists it. The
		// following query lists nothing, which shows that this pass consumed it.
		assertTrue(logs("GOOGLEPLAY").get(0).startsWith("Start consuming all purchased Items : [Purchase:sku_orb_pack3 "));
		ShadowLog.reset();
		GPlayPayments.queryAndConsumePurchasedItems();
		assertEquals("Start consuming all purchased Items : []", logs("GOOGLEPLAY").get(0));
	}

	@Test
	public void verifyDeveloperPayloadNeedsTheOpenPurchasesPayload() {
		new Payments().payProduct(activity, "SKU_MAN_004");
		String payload = shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("developerPayload");
		// The buy is left unanswered, so its payload is still open. A null payload and one with an
		// extra character are both refused; only the exact string passes.
		assertFalse(GPlayPayments.verifyDeveloperPayload(new Purchase("sku_orb_pack4", null, "token")));
		assertFalse(GPlayPayments.verifyDeveloperPayload(new Purchase("sku_orb_pack4", payload + "x", "token")));
		assertTrue(GPlayPayments.verifyDeveloperPayload(new Purchase("sku_orb_pack4", payload, "token")));
	}

	@Test
	public void productNamesAndUnknownName() {
		assertEquals(Arrays.asList("sku_orb_pack1", "sku_orb_pack2", "sku_orb_pack3", "sku_orb_pack4", "sku_orb_pack5", "sku_orb_pack6"),
				GPlayProducts.getAllProducts());
		// skuid is cleared first so that the final assertNull proves an unknown name leaves it
		// unset.
		zenmevel.skuid = null;
		// A store SKU is not an app product name, so no buy screen is started.
		new Payments().payProduct(activity, "sku_orb_pack1");
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertNull(zenmevel.skuid);
	}
}
