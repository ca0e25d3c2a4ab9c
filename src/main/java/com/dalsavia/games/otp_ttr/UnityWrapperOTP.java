/*
 * Opens an OTP entry dialog on the activity's UI thread and shows a toast with the result. The
 * activity passed to openOTPDialog is kept in a static field that the listener callback later uses
 * for its toast.
 */
package com.dalsavia.games.otp_ttr;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

public class UnityWrapperOTP implements EnterOTPDialog.OnOTPEnterListener {
	
	static Activity activity;
	
	public static void openOTPDialog(Activity acti){
		activity = acti;
		Log.d("UnityWrapperOTP", "Java: in openOTPDialog");
		// Android view work must run on the UI thread, so the dialog is built and shown inside
		// runOnUiThread whichever thread calls this.
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				final EnterOTPDialog enterOTPDialog = new EnterOTPDialog(activity, new UnityWrapperOTP());
				enterOTPDialog.show();
				enterOTPDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						enterOTPDialog.unregisterSMSListener();
					}
				});
			}
		});
		
	}
	
	/**
	 * Only isSuccessful is used; the number, network, circle and prepaid arguments are ignored.
	 */
	@Override
	public void onOTPEnter(boolean isSuccessful, String msisdn, String mobileNetwork, String circle, boolean isPrepaid) {
		if(isSuccessful){
			Toast.makeText(activity, "OTP Validation successful", Toast.LENGTH_SHORT).show();
		}
		else{
			Toast.makeText(activity, "Invalid OTP", Toast.LENGTH_SHORT).show();
		}
	}
}
