/*
 * Singleton that hands a subject and text to the user's mail app through an ACTION_SEND chooser.
 * Until init has stored a Context, send logs an error and returns false; true only means the
 * chooser was started.
 */
package com.prisatro.mail;

import android.content.Context;
import android.content.Intent;

import com.prisatro.util.Log;

/**
 * Lets the library send a mail (e.g. its log, on a "logsend" command) through the user's mail app.
 */
public class MailSender {
	private static final String TAG = "MailSender";
	private static final MailSender s_instance = new MailSender();

	private Context m_context;

	public static MailSender getInstance() {
		return s_instance;
	}

	public synchronized void init(Context context) {
		m_context = context;
	}

	public synchronized boolean send(String subject, String text) {
		if (m_context == null) {
			Log.e(TAG, "send: no context");
			return false;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		Intent chooser = Intent.createChooser(intent, subject);
		// Android requires this flag when an activity is started from a Context that is not an
		// Activity.
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		m_context.startActivity(chooser);
		return true;
	}
}
