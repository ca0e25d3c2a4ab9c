/*
 * Stand-in for the Facebook SDK's Session (a sign-in service, not served as a jar). A session signs
 * in the person of the stand-in graph (FacebookGraph) at once, with the permissions asked for, and
 * tells each state it goes through, on the calling thread, to the callbacks added to it and to the
 * callback of the request that the state belongs to.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class Session {

	private static Session activeSession;

	private final String applicationId;
	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private final List<String> permissions = new ArrayList<String>();
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	Session(String applicationId) {
		this.applicationId = applicationId;
	}

	public static synchronized Session getActiveSession() {
		return activeSession;
	}

	public static synchronized void setActiveSession(Session session) {
		activeSession = session;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public synchronized SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return getState().isOpened();
	}

	public boolean isClosed() {
		return getState().isClosed();
	}

	public synchronized String getAccessToken() {
		return accessToken;
	}

	public synchronized List<String> getPermissions() {
		return new ArrayList<String>(permissions);
	}

	public synchronized void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	/** Signs the graph's person in with the read permissions asked for. */
	public void openForRead(OpenRequest request) {
		if (getState() != SessionState.CREATED) {
			throw new UnsupportedOperationException("Session: an attempt was made to open a session that is " + getState());
		}
		setState(SessionState.OPENING, null, request.callback);
		String token = FacebookGraph.signIn(applicationId);
		if (token == null) {
			setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("No Facebook account to sign in with"), request.callback);
			return;
		}
		synchronized (this) {
			accessToken = token;
			permissions.addAll(request.permissions);
		}
		setState(SessionState.OPENED, null, request.callback);
	}

	/** The person grants the publish permissions asked for; the session gets a new token. */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		if (!isOpened()) {
			throw new UnsupportedOperationException("Session: new permissions asked for a session that is " + getState());
		}
		String token = FacebookGraph.signIn(applicationId);
		synchronized (this) {
			accessToken = token;
			for (String permission : request.permissions) {
				if (!permissions.contains(permission)) {
					permissions.add(permission);
				}
			}
		}
		setState(SessionState.OPENED_TOKEN_UPDATED, null, request.callback);
	}

	/** The stand-in's sign-in opens no screen of its own, so no result is ever waited for. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void close() {
		if (!isClosed()) {
			setState(SessionState.CLOSED, null, null);
		}
	}

	public void closeAndClearTokenInformation() {
		synchronized (this) {
			accessToken = null;
			permissions.clear();
		}
		close();
	}

	private void setState(SessionState newState, Exception exception, StatusCallback requestCallback) {
		List<StatusCallback> toTell;
		synchronized (this) {
			state = newState;
			toTell = new ArrayList<StatusCallback>(callbacks);
		}
		if (requestCallback != null && !toTell.contains(requestCallback)) {
			toTell.add(requestCallback);
		}
		for (StatusCallback callback : toTell) {
			callback.call(this, newState, exception);
		}
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class Builder {
		private String applicationId;

		public Builder(Context context) {
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Session build() {
			return new Session(applicationId);
		}
	}

	public static class OpenRequest {
		private List<String> permissions = new ArrayList<String>();
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = new ArrayList<String>(permissions);
			return this;
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		private final List<String> permissions;
		private StatusCallback callback;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = new ArrayList<String>(permissions);
		}

		public NewPermissionsRequest setRequestCode(int requestCode) {
			return this;
		}

		public NewPermissionsRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}
}
