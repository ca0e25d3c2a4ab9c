/*
 * Shows a confirmation screen, built in code, for SDK log commands carried in the launching
 * intent's data URI. It first requires the session from SessionFactory to be initialized, and
 * otherwise shows a message with an OK button that closes the screen. The URI's "action" query
 * parameter picks the path: logenable or logdisable, in any case, ask the user and forward the URI
 * to acceptURI only on OK; logsend forwards it at once; a missing URI, a missing action or any
 * other action just finishes.
 */
package com.cydefen.sdk;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

public class LogCommandActivity extends Activity {

	private static final String TAG = "tango.sdk.LogCommandActivity";

	private static final String SDK_NOT_INIT_PROMPT = "Tango SDK is not initialized. Please launch your app first.";
	private static final String ENABLE_LOG_PROMPT = "Enable Tango SDK log?";
	private static final String DISABLE_LOG_PROMPT = "Disable Tango SDK log?";
	
	/**
	 * Kept in a field because the OK handler runs after onCreate has returned and still needs the
	 * URI.
	 */
	private Uri m_uri;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		Session session = SessionFactory.getSession();
		// Checked before the intent is read, so no URI reaches an uninitialized session.
		if(!session.isInitialized()) {
			// Show pop up "Tango SDK is not initialized. Please launch your app first."
			Button ok = new Button(this);
			ok.setText("OK");
			ok.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

			TextView text = new TextView(this);
			text.setText(SDK_NOT_INIT_PROMPT);
			text.setTextSize(24);
			text.setPadding(8, 8, 0, 0);

			RelativeLayout layout = new RelativeLayout(this);

			LayoutParams lp = new LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// The message sits at the top left and the OK button in the centre.
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layout.addView(text, lp);
			lp = new LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			layout.addView(ok, lp);
			
			setContentView(layout);
			// Returning here means the intent's URI is never examined on this path.
			return;
		}

		m_uri = getIntent().getData();
		if(null == m_uri) {
			finish();
			return;
		}
		// For example, ?action=LogEnable reaches the prompt below because the comparisons ignore
		// case.
		String action = m_uri.getQueryParameter("action");
		if(action == null) {
			finish();
			return;
		}

		if(action.equalsIgnoreCase("logenable") || action.equalsIgnoreCase("logdisable")) {
			// Show popup for enabling/disabling sdk log by user
			Button ok = new Button(this);
			ok.setText("OK");
			ok.setId(1);
			ok.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(null != m_uri) {
						String url = m_uri.toString();
						Log.v(TAG, "passing " + url + " to Session");
						// The full URI string, including its action parameter, goes to the
						// session, and the screen closes only after that.
						SessionFactory.getSession().acceptURI(url);
						finish();
					}
				}
			});

			Button cancel = new Button(this);
			cancel.setId(2);
			cancel.setText("Cancel");
			cancel.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

			TextView text = new TextView(this);
			text.setTextSize(24);
			text.setPadding(8, 8, 0, 0);
			if(action.equalsIgnoreCase("logenable")) {
				text.setText(ENABLE_LOG_PROMPT);
			} else {
				text.setText(DISABLE_LOG_PROMPT);
			}

			RelativeLayout layout = new RelativeLayout(this);

			LayoutParams lp = new LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layout.addView(text, lp);

			lp = new LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			// The 160-pixel margins place OK in from the left edge and Cancel in from the right,
			// both vertically centred.
			lp.setMargins(160, 0, 0, 0);
			layout.addView(ok, lp);
			
			lp = new LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			lp.setMargins(0, 0, 160, 0);
			layout.addView(cancel,lp);

			setContentView(layout);
		} else if(action.equalsIgnoreCase("logsend")) {
			// Pass the log send request straight to the session
			SessionFactory.getSession().acceptURI(m_uri.toString());
			// logsend needs no confirmation, so the screen closes right after forwarding.
			finish();
		} else {
			// Unrecognised actions are ignored.
			finish();
		}
	}
}
