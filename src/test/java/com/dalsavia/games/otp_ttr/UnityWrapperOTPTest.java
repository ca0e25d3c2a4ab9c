/*
 * Checks the OTP dialog as the engine opens it through UnityWrapperOTP. Opening it from another
 * thread shows the dialog only once the main looper runs, and the prepaid and postpaid choices
 * toggle their check images. A short number is refused before anything is sent, and a valid code
 * delivered by SmsGatewayHost closes the dialog with a success toast.
 */
package com.dalsavia.games.otp_ttr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.Device;
import standin.Person;
import standin.SmsGatewayHost;

@RunWith(RobolectricTestRunner.class)
public class UnityWrapperOTPTest {

	@Test
	public void openOTPDialogOnUiThreadAndShortNumber() throws Exception {
		SmsGatewayHost.register();
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Opened from a thread other than the UI thread, the way the engine calls in; join makes
		// sure the call has returned before checking.
		Thread engine = new Thread(() -> UnityWrapperOTP.openOTPDialog(activity));
		engine.start();
		engine.join();
		// No dialog yet: showing it is posted to the main looper and happens only when that is
		// idled.
		assertNull(ShadowDialog.getLatestDialog());
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof EnterOTPDialog && dialog.isShowing());

		// Drawables are looked up by name, so a renamed resource gives 0 and the comparisons below
		// fail.
		int checked = activity.getResources().getIdentifier("op_checked_box_checked", "drawable", activity.getPackageName());
		int unchecked = activity.getResources().getIdentifier("op_checkbox_unchecked", "drawable", activity.getPackageName());
		TextView prepaid = (TextView) Person.view(dialog, "op_prepaid");
		TextView postpaid = (TextView) Person.view(dialog, "op_postpaid");
		assertEquals(checked, shadowOf(prepaid.getCompoundDrawables()[0]).getCreatedFromResId());
		// Choosing postpaid clears prepaid's check, leaving exactly one checked.
		postpaid.performClick();
		assertEquals(unchecked, shadowOf(prepaid.getCompoundDrawables()[0]).getCreatedFromResId());
		assertEquals(checked, shadowOf(postpaid.getCompoundDrawables()[0]).getCreatedFromResId());

		Person.enterNumber("98765", 0, 0);
		assertEquals("Please enter the correct mobile number", ShadowToast.getTextOfLatestToast());
		// A refused number sends no SMS.
		assertTrue(SmsGatewayHost.messages.isEmpty());
		Person.view(dialog, "btn_back").performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void validCodeIsToldOnTheActivity() throws Exception {
		SmsGatewayHost.register();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityWrapperOTP.openOTPDialog(activity);
		Dialog dialog = Person.enterNumber("9876543210", 0, 0);
		// Waits until the gateway holds the outgoing message before delivering it back.
		Device.await(() -> !SmsGatewayHost.messages.isEmpty());
		ShadowLooper.idleMainLooper();
		// deliver reports one message handed to the activity, which the dialog takes as the valid
		// code.
		assertEquals(1, SmsGatewayHost.deliver(activity));
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		assertEquals("OTP Validation successful", ShadowToast.getTextOfLatestToast());
	}
}
