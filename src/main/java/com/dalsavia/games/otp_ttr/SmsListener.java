/*
 * Declares a broadcast receiver holding an OnOTPReceive callback for passing on an OTP code; its
 * onReceive body is empty.
 */
package com.dalsavia.games.otp_ttr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SmsListener extends BroadcastReceiver {

	public interface OnOTPReceive {
		void onOTPReceived(String otpCode);
	}

	OnOTPReceive onOTPReceive;

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
