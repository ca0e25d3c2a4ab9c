/*
 * Checks the install referrer handling: the broadcast reaches CampaignTrackingReceiver every time,
 * but an ad network callback happens only when the referrer names a network in the registered
 * config, with that network's own parameter names. setUp registers both hosts and clears recorded
 * calls and referrers.
 */
package com.tms.zenmevel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.analytics.tracking.android.CampaignTrackingReceiver;

import java.util.Arrays;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.AdCallbackHost;
import standin.AdConfigHost;

@RunWith(RobolectricTestRunner.class)
public class AdRefTrackingTest {

	@Before
	public void hosts() throws Exception {
		AdConfigHost.register();
		AdCallbackHost.register();
		AdCallbackHost.calls.clear();
		CampaignTrackingReceiver.referrers.clear();
		// the informer's background work runs at once, so its calls are done when the broadcast is
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
	}

	/**
	 * Sends the install broadcast, then idles the main looper so the receiver runs before
	 * returning.
	 */
	private static void installReferrer(String referrer) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void installReferrerCallsTheNamedNetworkOnce() {
		installReferrer("utm_source=inmobi&utm_content=c1&utm_term=t2");
		// Parameters are renamed for this network: utm_content becomes impid, utm_term becomes
		// clickid, and goal=install is added. The referrer also reaches CampaignTrackingReceiver
		// unchanged.
		assertEquals(Arrays.asList("/inmobi/install?utm_source=inmobi&impid=c1&clickid=t2&goal=install"), AdCallbackHost.calls);
		assertEquals(Arrays.asList("utm_source=inmobi&utm_content=c1&utm_term=t2"), CampaignTrackingReceiver.referrers);

		// An unknown source makes no callback, but the referrer is still forwarded, so there are
		// two referrers and one call.
		installReferrer("utm_source=unknown&utm_content=c1");
		assertEquals(1, AdCallbackHost.calls.size());
		assertEquals(2, CampaignTrackingReceiver.referrers.size());
	}

	@Test
	public void referrerParametersMapToTheNetworksOwn() throws Exception {
		ADNetworkInformer.processAdnetwork("utm_campaign=7&utm_source=adnetb&utm_medium=cpi&utm_content=9");
		// This network uses other names: utm_campaign becomes offer_id, utm_content becomes
		// transaction_id, and event=install is added.
		assertEquals(Arrays.asList("/adnetb/install?offer_id=7&utm_source=adnetb&utm_medium=cpi&transaction_id=9&event=install"), AdCallbackHost.calls);

		// without the networks' config nothing is called
		System.setProperty("standin.adconfig", "missing");
		try {
			AdConfigHost.register();
			ADNetworkInformer.processAdnetwork("utm_source=adnetb&utm_content=9");
		} finally {
			System.clearProperty("standin.adconfig");
			AdConfigHost.register();
		}
		assertEquals(1, AdCallbackHost.calls.size());
	}
}
