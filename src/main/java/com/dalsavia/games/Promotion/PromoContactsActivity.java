/*
 * Fills a multiple-choice list from the phone's contacts, keeping a cleaned number for each row at
 * the same index. On the invite click, the checked rows' numbers are gathered into chosen and the
 * count is checked. Only then is the referrer link requested. When the link arrives, the message
 * is built and sent, and the answer either re-enables the button or closes the screen. chosen must
 * be filled by onClick before OnShortCodeDone runs, because that is where it is read.
 */
package com.dalsavia.games.Promotion;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the phone's contacts; the ones chosen (up to the maximum of recipients) get the SMS invite
 * to the pending invite action, with its short referrer link, through the bulk send of
 * PromoMessenger, on behalf of the sender that PromoSenderActivity stored.
 */
public class PromoContactsActivity extends Activity implements View.OnClickListener,
		PromoSingleton.PromoShortUrlNotifier, PromoMessenger.PromoMessageResponseHandler {
	ListView contactsList;
	TextView freeSmsText;
	Button inviteBtn;
	Button backBtn;
	/**
	 * Holds one cleaned number per list row, at the same index as the adapter's row, so checked
	 * positions index straight into it.
	 */
	List<String> numbers = new ArrayList<String>();
	/**
	 * Rebuilt on each invite click and read later, when the short link comes back.
	 */
	List<String> chosen = new ArrayList<String>();

	/**
	 * Looks resources up by name at run time; Resources.getIdentifier gives 0 when no such
	 * resource exists.
	 */
	public int getResourceIdByName(String className, String name) {
		return getResources().getIdentifier(name, className, getPackageName());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(getResourceIdByName("layout", "promo_contacts_view"));
		contactsList = (ListView) findViewById(getResourceIdByName("id", "contacts_list"));
		freeSmsText = (TextView) findViewById(getResourceIdByName("id", "free_sms_text"));
		inviteBtn = (Button) findViewById(getResourceIdByName("id", "invite_button"));
		backBtn = (Button) findViewById(getResourceIdByName("id", "contacts_back_button"));
		inviteBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		freeSmsText.setText("Free SMS left: " + PromoSingleton.getInstance().getMaxFreeSMS());

		List<String> names = new ArrayList<String>();
		Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone.NUMBER },
				null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				names.add(cursor.getString(0) + "\n" + cursor.getString(1));
				// Keeps only digits and plus signs, so "+91 98-765" becomes "+9198765".
				numbers.add(cursor.getString(1).replaceAll("[^0-9+]", ""));
			}
			cursor.close();
		}
		contactsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		contactsList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == getResourceIdByName("id", "invite_button")) {
			chosen.clear();
			SparseBooleanArray checked = contactsList.getCheckedItemPositions();
			for (int i = 0; i < numbers.size(); i++) {
				// getCheckedItemPositions can be null, so that case counts as nothing checked.
				if (checked != null && checked.get(i)) {
					chosen.add(numbers.get(i));
				}
			}
			int max = PromoSingleton.getInstance().getMaxReciepent();
			// Both the empty case and overflow stop here; with a maximum of 5, choosing 6 shows
			// the toast and sends nothing.
			if (chosen.isEmpty() || chosen.size() > max) {
				Toast.makeText(this, "Please choose 1 to " + max + " contacts", Toast.LENGTH_SHORT).show();
				return;
			}
			// Stays disabled while the link is shortened and the messages are sent; only the
			// failure path turns it back on.
			inviteBtn.setEnabled(false);
			// The action id is null when no invite is pending.
			PromoSingleton.getInstance().shortReferrerLink(getInviteAid(), PromoUtils.RefererSourceType.TMG_INVITE, this);
		} else if (id == getResourceIdByName("id", "contacts_back_button")) {
			finish();
		}
	}

	String getInviteAid() {
		PromoPendingInvites invite = PromoSingleton.getInstance().pendingInvite;
		return invite == null ? null : invite.getAid();
	}

	@Override
	public void OnShortCodeDone(boolean result, String url) {
		PromoSingleton promo = PromoSingleton.getInstance();
		SharedPreferences settings = getApplicationContext().getSharedPreferences(PromoUtils.TTROTP_SETTINGS, MODE_PRIVATE);
		String name = settings.getString(PromoUtils.TTRSMS_NAME, null);
		// The format gets the sender name, then the link, as its arguments. The link is used
		// whatever result says, so it is the long link, or null, when shortening failed.
		String text = String.format(promo.globalConfig.getMsgFormat(), name, url);
		PromoMessenger messenger = new PromoMessenger(null, promo.getGameID(), promo.getGameID(), getInviteAid(),
				chosen, text, this);
		// PromoSenderInfo is an inner class, so it is created through this messenger.
		PromoMessenger.PromoSenderInfo sender = messenger.new PromoSenderInfo();
		sender.setBsbID(promo.getBsbId());
		sender.setName(name);
		sender.setPhone(settings.getString(PromoUtils.TTROTP_MSISDN, null));
		messenger.setSenderInfo(sender);
		messenger.execute();
	}

	@Override
	public void onResponseSuccess(PromoMessengerResponse response) {
		// Success and failure are handled alike, since the outcome is judged by the numbers that
		// succeeded.
		onResponseFailed(response);
	}

	/**
	 * PromoMessenger reports every answer here; a response tells which numbers got the invite.
	 */
	@Override
	public void onResponseFailed(PromoMessengerResponse response) {
		Log.d("PromoContactsActivity", "invite sent: " + (response == null ? null : response.getSuccessfulMsisdns()));
		// A response in which no number succeeded counts as a failure, so the button comes back
		// for a retry.
		if (response == null || response.getSuccessfulMsisdns().isEmpty()) {
			Toast.makeText(this, "Invite failed, please try later", Toast.LENGTH_SHORT).show();
			inviteBtn.setEnabled(true);
			return;
		}
		Toast.makeText(this, "Invite sent to " + response.getSuccessfulMsisdns().size() + " contacts",
				Toast.LENGTH_SHORT).show();
		// The screen closes as soon as at least one number got the invite.
		finish();
	}
}
