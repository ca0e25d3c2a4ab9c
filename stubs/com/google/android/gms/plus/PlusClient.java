/*
 * Stand-in for Google Play services' PlusClient (a sign-in service). It works on the in-memory
 * accounts of PlusAccount: connecting, which answers later on the main thread as the service does,
 * succeeds with the chosen account and fails with the sign-in screen as the resolution while none
 * is chosen; people load from the account, moments are written to it.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.model.moments.Moment;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;
import java.util.List;

public class PlusClient {

	public interface OnPeopleLoadedListener {
		void onPeopleLoaded(ConnectionResult status, PersonBuffer personBuffer, String nextPageToken);
	}

	private final Context context;
	private final Handler handler;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;
	private final List<String> scopes;
	private PlusAccount account;
	private boolean connecting;

	private PlusClient(Builder builder) {
		context = builder.context;
		handler = new Handler(context.getMainLooper());
		callbacks = builder.callbacks;
		failedListener = builder.failedListener;
		scopes = builder.scopes;
	}

	public void connect() {
		if (account != null || connecting) {
			return;
		}
		connecting = true;
		handler.post(new Runnable() {
			public void run() {
				connecting = false;
				account = PlusAccount.chosen();
				if (account != null) {
					callbacks.onConnected(null);
				} else {
					Intent signIn = new Intent(PlusAccount.ACTION_SIGN_IN).setPackage(context.getPackageName())
							.putStringArrayListExtra("scopes", new ArrayList<String>(scopes));
					failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, signIn));
				}
			}
		});
	}

	public boolean isConnected() {
		return account != null;
	}

	public void disconnect() {
		account = null;
	}

	/** The next connect has to have an account chosen again. */
	public void clearDefaultAccount() {
		if (account != null) {
			PlusAccount.clearChosen();
		}
	}

	public String getAccountName() {
		return account != null ? account.name : null;
	}

	public Person getCurrentPerson() {
		return account != null ? account.me : null;
	}

	/** The people the account sees, in one page, given later on the main thread. */
	public void loadPeople(final OnPeopleLoadedListener listener) {
		handler.post(new Runnable() {
			public void run() {
				if (account == null) {
					listener.onPeopleLoaded(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, null), null, null);
				} else {
					listener.onPeopleLoaded(new ConnectionResult(ConnectionResult.SUCCESS, null),
							new PersonBuffer(account.people), null);
				}
			}
		});
	}

	public void writeMoment(Moment moment) {
		if (account != null) {
			account.moments.add(moment);
		}
	}

	public static class Builder {
		private final Context context;
		private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
		private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;
		private final List<String> scopes = new ArrayList<String>();

		public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
				GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
			this.context = context;
			this.callbacks = callbacks;
			this.failedListener = failedListener;
		}

		public Builder setScopes(String... scopes) {
			for (String scope : scopes) {
				this.scopes.add(scope);
			}
			return this;
		}

		public PlusClient build() {
			return new PlusClient(this);
		}
	}
}
