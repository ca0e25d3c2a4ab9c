/*
 * Tests login by one-time code. Phone.login opens EnterOTPDialog, Person enters a number with
 * operator and circle indices, SmsGatewayHost records the SMS sent with the code, and delivering
 * that SMS back to the activity completes the login. events is the list inside the Events listener
 * given to Phone. Tests check that a login stores the number and network details in shared
 * preferences and that a later Phone logs in from them without a dialog. They also check that a
 * wrong code or sender is ignored, that a gateway error asks for a retry, that after sixty seconds
 * without a readable SMS the dialog asks to re-confirm, and that a context without an activity
 * fails.
 */
package com.dalsavia.games.social.impl.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.dalsavia.games.Promotion.PromoUtils;
import com.dalsavia.games.otp_ttr.EnterOTPDialog;
import com.dalsavia.games.social.exceptions.IllegalLoginStateException;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.Device;
import standin.Events;
import standin.Person;
import standin.SmsGatewayHost;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PhoneTest {

	private final Events recorded = new Events();
	private final List<String> events = recorded.list;
	private Activity activity;
	private Phone phone;

	@Before
	public void setUp() throws Exception {
		Device.reset();
		// Registered before any login, so each outgoing code SMS lands in SmsGatewayHost.messages.
		SmsGatewayHost.register();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		phone = new Phone(activity, recorded);
	}

	/** Logs in with the dialog up to the code's SMS sent by the gateway; answers the dialog. */
	private Dialog sendCode(int operator, int circle) throws Exception {
		assertTrue(phone.login());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof EnterOTPDialog && dialog.isShowing());
		Person.enterNumber("9876543210", operator, circle);
		// The number field turning disabled marks the start of verification.
		Device.await(() -> !Person.view(dialog, "editable_dialogbox").isEnabled());
		assertEquals("The number is being verified", text(dialog, "desc_dialog_textview"));
		return dialog;
	}

	private static String text(Dialog dialog, String id) {
		return ((TextView) Person.view(dialog, id)).getText().toString();
	}

	@Test
	public void loginByOtpThenStoredNid() throws Exception {
		try {
			phone.getCurrentUser();
			fail();
		} catch (IllegalLoginStateException e) {
		}
		Dialog dialog = sendCode(1, 4);
		// Chosen after the code is sent but before it arrives; the choice is still stored as
		// "postpaid".
		Person.view(dialog, "op_postpaid").performClick();
		Map<String, String> sms = SmsGatewayHost.messages.get(0);
		// The ten-digit number is sent to with "91" in front of it.
		assertEquals(Arrays.asList("TGAMES", "919876543210"), Arrays.asList(sms.get("from"), sms.get("to")));
		assertTrue(events.isEmpty());

		assertEquals(1, SmsGatewayHost.deliver(activity));
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("login PHONE"), events);
		assertFalse(dialog.isShowing());
		// The nid is "PHONE|" plus the 91-prefixed number.
		assertEquals("PHONE|919876543210", phone.getCurrentUser().getNid());
		SharedPreferences otp = activity.getSharedPreferences(PromoUtils.TTROTP_SETTINGS, Context.MODE_PRIVATE);
		// The operator and circle indices 1 and 4 are stored as names, together with the SIM type
		// and a true valid flag.
		assertEquals("9876543210 Airtel Delhi NCR postpaid true", otp.getString(PromoUtils.TTROTP_MSISDN, null) + " "
				+ otp.getString(PromoUtils.TTROTP_NW, null) + " " + otp.getString(PromoUtils.TTROTP_CITY, null) + " "
				+ otp.getString(PromoUtils.TTROTP_SIMTYPE, null) + " " + otp.getBoolean(PromoUtils.TTROTP_VALID, false));

		// A new Phone reads the stored number: login succeeds at once, and the latest dialog is
		// still the old one, so no dialog was opened.
		Phone again = new Phone(activity, recorded);
		Dialog last = ShadowDialog.getLatestDialog();
		assertTrue(again.login());
		assertEquals(Arrays.asList("login PHONE", "login PHONE"), events);
		assertSame(last, ShadowDialog.getLatestDialog());
		assertEquals("PHONE|919876543210", again.getCurrentUser().getNid());
	}

	@Test
	public void wrongCodeOrSenderDoesNotLogIn() throws Exception {
		Dialog dialog = sendCode(0, 0);
		String text = SmsGatewayHost.messages.get(0).get("text");
		// The code is taken to be the last five characters; they are replaced with different
		// digits, so a text ending "12345" ends "00000" and one ending "00000" ends "11111".
		String wrong = text.substring(0, text.length() - 5) + (text.endsWith("00000") ? "11111" : "00000");
		SmsGatewayHost.toDevice(activity, "TGAMES", wrong);
		// The right code from another sender is ignored just like a wrong code from the right
		// sender.
		SmsGatewayHost.toDevice(activity, "OTHERS", text);
		ShadowLooper.idleMainLooper();
		assertTrue(events.isEmpty());
		assertTrue(dialog.isShowing());
		// After both rejected messages, the real SMS still logs in, so the dialog kept listening.
		SmsGatewayHost.deliver(activity);
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("login PHONE"), events);
	}

	@Test
	public void gatewayRefusalAsksToTryAgain() throws Exception {
		// The gateway answers with status 200 but an "Error:" body, which is treated as a failed
		// send.
		StandInServer.host("www.myvaluefirst.com", exchange -> StandInServer.respond(exchange, 200, "Error: no credit"));
		assertTrue(phone.login());
		Dialog dialog = Person.enterNumber("9876543210", 0, 0);
		Device.await(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Something went wrong, please try again.", ShadowToast.getTextOfLatestToast());
		// The number field is enabled again, so the user can retry.
		assertTrue(Person.view(dialog, "editable_dialogbox").isEnabled());
		assertTrue(events.isEmpty());
	}

	/** An SMS the phone cannot read stops the listening; the timer then stops nothing twice. */
	@Test
	public void reconfirmAfterMinuteWithoutSms() throws Exception {
		Dialog dialog = sendCode(2, 3);
		// A single one-byte PDU that cannot be read as an SMS.
		activity.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { new byte[] { 0 } }));
		// At 59 seconds the text is unchanged and at 60 it switches, which places the timer at one
		// minute after sending.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertEquals("The number is being verified", text(dialog, "desc_dialog_textview"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("Please re-confirm your number", text(dialog, "desc_dialog_textview"));
		assertTrue(Person.view(dialog, "editable_dialogbox").isEnabled());
		// The first code no longer logs in once the number must be re-confirmed.
		SmsGatewayHost.deliver(activity);
		ShadowLooper.idleMainLooper();
		assertTrue(events.isEmpty());
		// the re-confirmed number gets a new code; only that code logs in
		Person.view(dialog, "btn_confirm").performClick();
		assertTrue(events.isEmpty());
		// Confirming sends a second SMS and disables the field again.
		assertTrue(Device.await(() -> SmsGatewayHost.messages.size() == 2 && !Person.view(dialog, "editable_dialogbox").isEnabled()));
		assertEquals(1, SmsGatewayHost.deliver(activity));
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("login PHONE"), events);
		assertEquals("PHONE|919876543210", phone.getCurrentUser().getNid());
	}

	@Test
	public void loginWithoutAnActivityReportsAnError() throws Exception {
		// An application context has no activity, so login returns false and reports exactly one
		// error through the listener.
		assertFalse(new Phone(activity.getApplicationContext(), recorded).login());
		assertEquals(1, events.size());
		assertTrue(events.get(0), events.get(0).contains("The context doesnot have any activity"));
	}
}
