/*
 * Checks the helpers the promotion flow rests on, each against fixed inputs and their edge cases:
 * query splitting, date windows, stored device ids, status text and the AES round trip.
 */
package com.dalsavia.games.Promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the promotions rest on: PromoUtils, the status descriptions and the AES of the values.
 */
@RunWith(RobolectricTestRunner.class)
public class PromoRulesTest {

	@Test
	public void splitQueryDecodesKeysOnlyAndTheLastValueWins() throws Exception {
		// Keys are decoded but values are not: utm%5Fsource becomes utm_source while a%2Bb== stays
		// as sent. A value splits at the first = only, a bare flag maps to an empty string, and a
		// repeated aid keeps its first position but the last value, 2.
		Map<String, String> query = PromoUtils.splitQuery("utm%5Fsource=TMG_INVITE&bsb_r=a%2Bb==&flag&aid=1&aid=2");
		assertEquals("[utm_source, bsb_r, flag, aid]", query.keySet().toString());
		assertEquals("", query.get("flag"));
		assertEquals("a%2Bb==", query.get("bsb_r"));
		assertEquals("2", query.get("aid"));
	}

	@Test
	public void validateDatesAcceptsTodayBetweenInclusiveBounds() {
		SimpleDateFormat format = new SimpleDateFormat(PromoUtils.DATE_FORMAT);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String today = format.format(new Date());
		// Both bounds equal to today still pass, so the window is inclusive; the next lines cover
		// a past window, a future one and an unparseable start.
		assertTrue(PromoUtils.validateDates(PromoUtils.DATE_FORMAT, today, today));
		assertTrue(PromoUtils.validateDates(PromoUtils.DATE_FORMAT, "01/01/2000", "31/12/2099"));
		assertFalse(PromoUtils.validateDates(PromoUtils.DATE_FORMAT, "01/01/2000", "02/01/2000"));
		assertFalse(PromoUtils.validateDates(PromoUtils.DATE_FORMAT, "01/01/2099", "31/12/2099"));
		assertFalse(PromoUtils.validateDates(PromoUtils.DATE_FORMAT, "someday", "31/12/2099"));
	}

	@Test
	public void deviceIdsAreStoredWithTheirTypes() {
		Context context = RuntimeEnvironment.getApplication();
		// Nothing is stored until initDeviceID runs.
		assertNull(PromoUtils.getDeviceId(context));
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		PromoUtils.initDeviceID(context);
		String ids = PromoUtils.getDeviceId(context);
		assertTrue(ids, ids.startsWith("[MAC|"));
		// Entries are type|value pairs in a bracketed list, MAC first and ANDROID last.
		assertTrue(ids, ids.endsWith(", ANDROID|a1b2c3d4]"));
	}

	@Test
	public void statusDescriptions() {
		// 200 has a fixed text and ignores the message, while 536 and 541 put the code before the
		// server's message. 531 with an empty message and 500 with any message fall back to Please
		// try later.
		assertEquals("Reward Redeem Success", PromoStatusCode.getStatusDescription(200, "ignored"));
		assertEquals("536: Already", PromoStatusCode.getStatusDescription(536, "Already"));
		assertEquals("541: Area", PromoStatusCode.getStatusDescription(541, "Area"));
		assertEquals("531: Please try later", PromoStatusCode.getStatusDescription(531, ""));
		assertEquals("500: Please try later", PromoStatusCode.getStatusDescription(500, "Server down"));
		// Of these codes only 536 counts as already redeemed.
		assertTrue(PromoStatusCode.isAlreadyRedeemed(536));
		assertFalse(PromoStatusCode.isAlreadyRedeemed(531));
	}

	@Test
	public void aesRoundTrip() {
		PromoAES aes = new PromoAES();
		String sealed = aes.encryptData("bsb-42 +ü", "key");
		assertNotEquals("bsb-42 +ü", sealed);
		assertEquals("bsb-42 +ü", aes.decryptData(sealed, "key"));
		// Failures come back as null rather than as exceptions: a wrong key, text that is not
		// base64, or a null value or key.
		assertNull(aes.decryptData(sealed, "other key"));
		assertNull(aes.decryptData("not base64 at all!", "key"));
		assertNull(aes.encryptData(null, "key"));
		assertNull(aes.encryptData("x", null));
	}
}
