/*
 * Collects a 10-digit mobile number together with operator, region and prepaid/postpaid choices,
 * then verifies it by texting a code to it and reading that code back from the incoming SMS.
 * Confirm starts a SendSMS task that prefixes the number with 91, gets a token from EncryptionUtil
 * and sends it through SimpleSmsSender, while registerSMSListener and registerOTPWaitTimer start
 * listening and a 60-second countdown. The broadcast receiver checks codes from the matching
 * sender with EncryptionUtil; on a match it reports to OnOTPEnterListener, dismisses the dialog
 * and removes both the timer and the receiver. If the timer fires first, the dialog switches to a
 * re-confirm view where Confirm resends to the edited number. The msisdn field is shared by every
 * step and is overwritten with the prefixed number on each send.
 */
package com.dalsavia.games.otp_ttr;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class EnterOTPDialog extends Dialog implements android.view.View.OnClickListener {

	private TextView titleTextView;
	private TextView descTextView;
	private EditText editText;
	private TextView hintTextView;
	private Activity activity;
	private OnOTPEnterListener onOTPEnterListener;
	private String TAG = "EnterOTPDialog";
	/**
	 * Used both as the sender id for outgoing codes and as the text an incoming SMS's originating
	 * address must contain to be read as the OTP.
	 */
	private String sender_network = "TGAMES";

	/**
	 * Set once either locked view is shown; while false, Confirm with both pickers chosen takes
	 * the first-send branch.
	 */
	private boolean mobNumEntered = false;
	private boolean isSmsListenerRegistered = false;
	private String operator;
	private String circle;
	private String OTPCode;

	private TextView prepaidCheck;
	private TextView postpaidCheck;

	private boolean isPrepaid = true;
	/**
	 * Only set by the four-argument constructor when its number has exactly 10 characters; it lets
	 * Confirm succeed without an SMS while the field still holds that number.
	 */
	private boolean isVerified = false;
	/**
	 * Set by the three-argument constructor: onCreate then sends at once, and SendSMS reads its
	 * argument rather than the text field.
	 */
	private boolean isSMSSentDirectly = false;
	/**
	 * Holds the caller's number until a send begins; from then on it is 91 plus the 10 digits, the
	 * form the OTP is generated and checked against.
	 */
	private String msisdn;
	/**
	 * Set by the timeout view; it makes Confirm resend to the edited number instead of taking the
	 * first-send branch.
	 */
	private boolean mobForceOTP;
	/**
	 * Static, so every dialog instance posts to this one handler; each instance removes only its
	 * own timeout runnable.
	 */
	static Handler mOTPWaitHandler = new Handler();

	// No OTP arrived in time: stop listening and let the user re-confirm the number
	private Runnable mOTPWaitTimeoutTask = new Runnable() {
		public void run() {
			unregisterSMSListener();
			changeDialogBoxForForceOTPVerification();
		}
	};

	public String getOperator() {
		return operator;
	}

	public String getCircle() {
		return circle;
	}

	public boolean isPrepaid() {
		return isPrepaid;
	}

	public EnterOTPDialog(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	public EnterOTPDialog(Activity activity, OnOTPEnterListener onOTPEnterListener) {
		super(activity);
		this.activity = activity;
		this.onOTPEnterListener = onOTPEnterListener;
	}

	public EnterOTPDialog(String msisdn, Activity activity, OnOTPEnterListener onOTPEnterListener) {
		super(activity);
		this.activity = activity;
		this.onOTPEnterListener = onOTPEnterListener;
		isSMSSentDirectly = true;
		this.msisdn = msisdn;

	}

	public EnterOTPDialog(String msisdn, Activity activity, OnOTPEnterListener onOTPEnterListener,
			boolean isMobileVerified) {
		super(activity);
		// A number of any other length is dropped, leaving msisdn null and isVerified false, so
		// the user has to enter the number and go through SMS verification.
		if (null != msisdn && msisdn.length() == 10) {
			this.msisdn = msisdn;
			isVerified = isMobileVerified;
		}
		this.activity = activity;
		this.onOTPEnterListener = onOTPEnterListener;

	}

	/**
	 * Looks up resources by name in the activity's package at runtime; getIdentifier returns 0
	 * when nothing has that name, and findViewById then returns null.
	 */
	public int getResourceIdByName(String className, String name) {
		String packageName = activity.getPackageName();
		Resources res = activity.getResources();
		int resource = res.getIdentifier(name, className, packageName);
		return resource;
	}

	/**
	 * The timer and receiver are registered as soon as the task is queued, before the gateway has
	 * answered.
	 */
	public void SendSMSFromExternalDirect(String mobNumber) {
		try {
			new SendSMS().execute(mobNumber);
			registerOTPWaitTimer();
			registerSMSListener();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getResourceIdByName("layout", "dialog_mob_num"));
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		titleTextView = (TextView) findViewById(getResourceIdByName("id", "title_dialog_textview"));
		descTextView = (TextView) findViewById(getResourceIdByName("id", "desc_dialog_textview"));
		hintTextView = (TextView) findViewById(getResourceIdByName("id", "hint_dialogbox_textview"));
		editText = (EditText) findViewById(getResourceIdByName("id", "editable_dialogbox"));

		// Caps input at 10 characters, matching the length checks onClick makes before any send.
		InputFilter lengthFilter = new InputFilter.LengthFilter(10);
		editText.setFilters(new InputFilter[] { lengthFilter });
		editText.setInputType(InputType.TYPE_CLASS_PHONE);

		Log.d("EnterOTPDialog", "+setupOperatorSpinner");
		setupOperatorSpinner();
		Log.d("EnterOTPDialog", "-setupOperatorSpinner");

		setupCircleSpinner();
		Log.d("EnterOTPDialog", "-setupCircleSpinner");

		// With the verified constructor, leaving this prefilled number unchanged lets Confirm skip
		// the SMS.
		if (msisdn != null)
			editText.setText(msisdn);

		prepaidCheck = (TextView) findViewById(getResourceIdByName("id", "op_prepaid"));
		postpaidCheck = (TextView) findViewById(getResourceIdByName("id", "op_postpaid"));

		// Draws the initial prepaid choice; prepaidCheck and postpaidCheck must be looked up
		// first.
		changePrepaidPostpaidPref();

		prepaidCheck.setOnClickListener(this);
		postpaidCheck.setOnClickListener(this);
		findViewById(getResourceIdByName("id", "btn_back")).setOnClickListener(this);
		findViewById(getResourceIdByName("id", "btn_confirm")).setOnClickListener(this);

		// In direct mode the form is skipped: the verifying view appears and the SMS is sent
		// before the user can interact.
		if (isSMSSentDirectly) {
			changeDialogBoxForOTPVerification();
			SendSMSFromExternalDirect(msisdn);
		}
	}

	/**
	 * Moves the checked and unchecked box drawables between the two labels to mirror isPrepaid;
	 * both label clicks call it after setting the flag.
	 */
	private void changePrepaidPostpaidPref() {
		if (isPrepaid) {
			Log.d(TAG, "Prepaid: " + true);
			prepaidCheck.setCompoundDrawablesWithIntrinsicBounds(
					getResourceIdByName("drawable", "op_checked_box_checked"), 0, 0, 0);
			postpaidCheck
					.setCompoundDrawablesWithIntrinsicBounds(getResourceIdByName("drawable", "op_checkbox_unchecked"),
							0, 0, 0);
		} else {
			Log.d(TAG, "Prepaid: " + false);
			postpaidCheck.setCompoundDrawablesWithIntrinsicBounds(
					getResourceIdByName("drawable", "op_checked_box_checked"), 0, 0, 0);
			prepaidCheck.setCompoundDrawablesWithIntrinsicBounds(getResourceIdByName("drawable", "op_checkbox_unchecked"),
					0, 0, 0);
		}
	}

	public String getMsisdn() {
		return msisdn;
	}

	/**
	 * Locks the form for the waiting phase by hiding the pickers and both buttons and disabling
	 * the field. It shows only the last 10 characters of msisdn, so a 12-character 91-prefixed
	 * number appears as its 10-digit tail. msisdn must be non-null and at least 10 characters
	 * long.
	 */
	private void changeDialogBoxForOTPVerification() {
		findViewById(getResourceIdByName("id", "operatorSpinner")).setVisibility(View.GONE);
		findViewById(getResourceIdByName("id", "circleSpinner")).setVisibility(View.GONE);
		findViewById(getResourceIdByName("id", "prepaid_or_postpaid_layout")).setVisibility(View.GONE);

		titleTextView.setVisibility(View.GONE);
		descTextView.setText("The number is being verified");
		hintTextView.setTextSize(16);
		editText.setText("" + msisdn.substring(msisdn.length() - 10));
		editText.setEnabled(false);
		hintTextView.setText("Verifiying your number...");
		hintTextView.setTextSize(16);

		mobNumEntered = true;
		Button confirmButton = (Button) findViewById(getResourceIdByName("id", "btn_confirm"));
		confirmButton.setVisibility(View.INVISIBLE);
		Button backButton = (Button) findViewById(getResourceIdByName("id", "btn_back"));
		backButton.setVisibility(View.INVISIBLE);

	}

	/**
	 * Shown when the wait runs out: the pickers stay hidden, but the field is editable again and
	 * Confirm and Back come back, with mobForceOTP steering the next Confirm to a resend.
	 */
	private void changeDialogBoxForForceOTPVerification() {
		findViewById(getResourceIdByName("id", "operatorSpinner")).setVisibility(View.GONE);
		findViewById(getResourceIdByName("id", "circleSpinner")).setVisibility(View.GONE);
		findViewById(getResourceIdByName("id", "prepaid_or_postpaid_layout")).setVisibility(View.GONE);

		titleTextView.setVisibility(View.GONE);
		descTextView.setText("Please re-confirm your number");
		hintTextView.setTextSize(16);
		editText.setText("" + msisdn.substring(msisdn.length() - 10));
		editText.setEnabled(true);
		hintTextView.setText("");
		hintTextView.setVisibility(View.INVISIBLE);

		mobNumEntered = true;
		mobForceOTP = true;
		Button confirmButton = (Button) findViewById(getResourceIdByName("id", "btn_confirm"));
		confirmButton.setText("Confirm");
		confirmButton.setVisibility(View.VISIBLE);
		Button backButton = (Button) findViewById(getResourceIdByName("id", "btn_back"));
		backButton.setVisibility(View.VISIBLE);

	}

	private void enterOTPCodeInTextBox(String OTPCode) {
		editText.setText(OTPCode);
	}

	void registerOTPWaitTimer() {
		// a retry replaces the timer of an earlier attempt
		unRegisterOTPWaitTimer();
		// 60 * 1000 ms, so the user gets one minute for the code to arrive before the re-confirm
		// view appears.
		mOTPWaitHandler.postDelayed(mOTPWaitTimeoutTask, 60 * 1000);
	}

	void unRegisterOTPWaitTimer() {
		mOTPWaitHandler.removeCallbacks(mOTPWaitTimeoutTask);
	}

	/**
	 * operator stays null until this spinner reports a selection, and the first-send branch in
	 * onClick needs it to be non-null.
	 */
	private void setupOperatorSpinner() {

		Spinner operatorSpinner = (Spinner) findViewById(getResourceIdByName("id", "operatorSpinner"));
		operatorSpinner.setPrompt("Select Mobile Operator");
		operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

				operator = parent.getItemAtPosition(pos).toString();
				Log.d(TAG, "Operator Selected: " + operator);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		Log.d("EnterOTPDialog", "in setupOperatorSpinner()");

		List<String> categories = new ArrayList<String>();
		categories.add("Aircel");
		categories.add("Airtel");
		categories.add("BSNL");
		categories.add("Cheers");
		categories.add("Idea");
		categories.add("Loop Mobile");
		categories.add("MTNL");
		categories.add("MTS");
		categories.add("Ping");
		categories.add("Reliance CDMA");
		categories.add("Reliance GSM");
		categories.add("S Tel");
		categories.add("Tata DOCOMO");
		categories.add("Uninor");
		categories.add("Videocon");
		categories.add("Virgin CDMA");
		categories.add("Virgin GSM");
		categories.add("Vodafone");

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(activity, getResourceIdByName("layout",
				"simple_spinner_otp_item"), categories);

		try {
			dataAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		} catch (Exception e) {
			e.printStackTrace();
		}
		operatorSpinner.setAdapter(dataAdapter);
	}

	/**
	 * Like the operator spinner, but fills circle, which the first-send branch also needs to be
	 * non-null.
	 */
	private void setupCircleSpinner() {
		Spinner circleSpinner = (Spinner) findViewById(getResourceIdByName("id", "circleSpinner"));

		circleSpinner.setPrompt("Select Region");
		circleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

				circle = parent.getItemAtPosition(pos).toString();
				Log.d(TAG, "Circle Selected: " + circle);

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		List<String> categories = new ArrayList<String>();
		categories.add("Andhra Pradesh");
		categories.add("Assam");
		categories.add("Bihar Jharkhand");
		categories.add("Chennai");
		categories.add("Delhi NCR");
		categories.add("Gujarat");
		categories.add("Haryana");
		categories.add("Himachal Pradesh");
		categories.add("Jammu Kashmir");
		categories.add("Karnataka");
		categories.add("Kerala");
		categories.add("Kolkata");
		categories.add("Madhya Pradesh Chhattisgarh");
		categories.add("Maharashtra");
		categories.add("Mumbai");
		categories.add("North East");
		categories.add("Orissa");
		categories.add("Punjab");
		categories.add("Rajasthan");
		categories.add("Tamil Nadu");
		categories.add("UP East");
		categories.add("UP West");
		categories.add("West Bengal");

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(activity, getResourceIdByName("layout",
				"simple_spinner_otp_item"), categories);
		try {
		dataAdapter
		.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		} catch (Exception e) {
		e.printStackTrace();
		}

		circleSpinner.setAdapter(dataAdapter);

	}

	@Override
	public void onClick(View v) {

		// Matches the clicked view by comparing its id with ids looked up by name on every click.
		if (v.getId() == getResourceIdByName("id", "btn_confirm")) {
			// The pre-verified shortcut matches only while msisdn still equals the field. After
			// any send msisdn carries the 91 prefix, so a 10-digit entry no longer matches.
			if (isVerified && msisdn != null && msisdn.equals(editText.getText().toString())) {
				if (onOTPEnterListener != null)
					onOTPEnterListener.onOTPEnter(true, msisdn, operator, circle, isPrepaid);
				dismiss();
				return;
			}
			// If operator or circle is still null this branch is skipped and nothing happens, with
			// no message to the user.
			if (!mobNumEntered && operator != null && circle != null) {
				if (editText.getText().length() == 10) {
					try {

						// The empty argument is not used unless direct mode is on, because SendSMS
						// then reads the text field itself.
						new SendSMS().execute("");
						registerSMSListener();
						registerOTPWaitTimer();

					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(activity, "Please enter the correct mobile number", Toast.LENGTH_SHORT).show();
				}
			} else if (mobForceOTP) {
				// Resend after the timeout; the edited number must still be 10 characters long.
				if (editText.getText().length() == 10) {
					try {

						msisdn = "91" + editText.getText().toString();
						// the re-confirmed number gets a new code and counts as validated only when it arrives
						new SendSMS().execute(editText.getText().toString());
						registerSMSListener();
						registerOTPWaitTimer();

					} catch (Exception e) {
						e.printStackTrace();
						// If the task cannot be queued, the caller is told validation failed and
						// the dialog closes.
						if (onOTPEnterListener != null) {
							onOTPEnterListener.onOTPEnter(false, msisdn, operator, circle, isPrepaid);
							dismiss();
						}

					}
				} else {
					Toast.makeText(activity, "Please enter the correct mobile number", Toast.LENGTH_SHORT).show();
				}
			}
		} else if (v.getId() == getResourceIdByName("id", "btn_back")) {
			// Removing the timer and receiver before dismiss stops the timeout from rebuilding the
			// view, and stops a late SMS from firing the listener after Back.
			unRegisterOTPWaitTimer();
			unregisterSMSListener();
			dismiss();
		} else if (v.getId() == getResourceIdByName("id", "op_prepaid")) {
			isPrepaid = true;
			changePrepaidPostpaidPref();
		} else if (v.getId() == getResourceIdByName("id", "op_postpaid")) {
			isPrepaid = false;
			changePrepaidPostpaidPref();
		}
	}

	/**
	 * Makes the gateway call off the UI thread while a non-cancelable progress dialog blocks
	 * input; the result is true only when the response text contains Sent.
	 */
	private class SendSMS extends AsyncTask<String, Void, Boolean> {
		ProgressDialog pdia = new ProgressDialog(activity);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pdia.setMessage("Reaching server");
			pdia.setCancelable(false);
			pdia.setCanceledOnTouchOutside(false);
			pdia.show();
		}

		@Override
		protected Boolean doInBackground(String... mobNumber) {

			try {
				// The number comes from the argument in direct mode and from the field otherwise;
				// either way 9876543210 becomes msisdn 919876543210.
				if (!isSMSSentDirectly) {
					msisdn = "91" + editText.getText().toString();
				} else {
					msisdn = "91" + mobNumber[0];
				}

				// The token is derived from the prefixed msisdn, and validateOTPToken later checks
				// the received code against that same field, so msisdn must not change between
				// sending and receipt.
				String OTPToken = EncryptionUtil.getOtpToken(msisdn);

				Log.d(TAG, "MSISDN : " + msisdn);

				String smsResponse = SimpleSmsSender.send(sender_network, msisdn,
						"Your Talk Time redemption code for " + activity.getResources()
								.getString(getResourceIdByName("string", "app_name")) + " is: " + OTPToken, null);

				Log.d(TAG, "Response of SMS send is: " + smsResponse);

				// A null response, which the sender returns when it is disabled, throws here; the
				// exception is caught and the task yields false.
				if (smsResponse.contains(("Sent"))) {
					return true;
				} else {
					Log.d(TAG, "Something went wrong: " + smsResponse);
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean smsSent) {
			super.onPostExecute(smsSent);
			// A failure only shows a toast; the receiver and timer stay active, so the re-confirm
			// view still appears when the timeout fires.
			if (smsSent) {
				pdia.cancel();
				changeDialogBoxForOTPVerification();
			} else {
				pdia.cancel();
				Toast.makeText(activity, "Something went wrong, please try again.", Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * isValidated is true from the pre-verified shortcut or a matching OTP, and false only when
	 * the forced resend could not be started.
	 */
	public static interface OnOTPEnterListener {
		void onOTPEnter(boolean isValidated, String msisdn, String operator, String circle, boolean isPrepaid);
	}

	private void registerSMSListener() {
		// a retry replaces the receiver of an earlier attempt
		unregisterSMSListener();

		IntentFilter Filter = new IntentFilter();
		// SMS_RECEIVED is the system broadcast for incoming text messages; the app also needs the
		// RECEIVE_SMS permission to get it.
		Filter.addAction("android.provider.Telephony.SMS_RECEIVED");

		activity.registerReceiver(mBroadcastReceiver, Filter);
		isSmsListenerRegistered = true;
	}

	public void unregisterSMSListener() {
		// Android rejects unregistering a receiver that is not registered, so the flag makes
		// repeated calls from Back, the timeout and validation do nothing after the first.
		if (isSmsListenerRegistered) {
			activity.unregisterReceiver(mBroadcastReceiver);
		}
		isSmsListenerRegistered = false;
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
				Bundle bdl = intent.getExtras();

				Log.d(TAG, "Received SMS ");

				try {
					if (bdl != null) {
						// Each PDU is one SMS part, and parts are parsed and checked one at a
						// time, so the tail of every matching part is tried as a code.
						Object[] messages = (Object[]) bdl.get("pdus");
						SmsMessage[] message = new SmsMessage[messages.length];
						for (int i = 0; i < message.length; i++) {
							message[i] = SmsMessage.createFromPdu((byte[]) messages[i]);
							String msg_from = message[i].getOriginatingAddress();
							String msgBody = message[i].getMessageBody();
							Log.d(TAG, "Received SMS and the sender is " + msg_from + " and the msg is " + msgBody);
							// A substring test, so any originating address that contains the
							// sender name is accepted.
							if (msg_from.contains(sender_network)) {
								// the OTP is the last five characters of the message
								OTPCode = msgBody.substring(Math.max(0, msgBody.length() - 5));
								Log.d(TAG, "OTPCode is " + OTPCode);
								// For a body ending in "is: 12345" the code is "12345"; a body
								// shorter than five characters is passed whole.
								validateOTPToken(OTPCode);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A parsing failure stops listening but leaves the timer running, so the
					// re-confirm view still follows.
					unregisterSMSListener();
				}
			}
		}
	};

	/**
	 * Only a valid code has an effect: the listener is told first, then the dialog closes and the
	 * timer and receiver are removed. An invalid code leaves them running, so a later SMS can
	 * still succeed.
	 */
	void validateOTPToken(String OTPCode) {
		try {
			boolean isValidated = EncryptionUtil.isValidOtpToken(msisdn, OTPCode);
			if (isValidated) {
				if (onOTPEnterListener != null) {
					onOTPEnterListener.onOTPEnter(isValidated, msisdn, operator, circle, isPrepaid);
				}
				dismiss();
				unRegisterOTPWaitTimer();
				unregisterSMSListener();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
