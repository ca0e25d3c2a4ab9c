/*
 * Stand-in for the Facebook SDK's graph Request (a sign-in service, not served as a jar). It is
 * answered by the stand-in graph (FacebookGraph) in this process. executeAndWait answers on the
 * calling thread and calls the callback there; executeAsync answers on a thread of its own and
 * calls the callback on the main thread.
 */
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Request {

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public Request(Session session, String graphPath) {
		this(session, graphPath, null, null, null);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
		this(session, graphPath, parameters, httpMethod, null);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
		this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
		this.callback = callback;
	}

	public static Request newUploadPhotoRequest(Session session, Bitmap image, Callback callback) {
		Bundle parameters = new Bundle();
		parameters.putParcelable("picture", image);
		return new Request(session, "me/photos", parameters, HttpMethod.POST, callback);
	}

	public static Response executeAndWait(Request request) {
		Response response = FacebookGraph.answer(request);
		if (request.callback != null) {
			request.callback.onCompleted(response);
		}
		return response;
	}

	public void executeAsync() {
		final Handler mainThread = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Response response = FacebookGraph.answer(Request.this);
				if (callback != null) {
					mainThread.post(new Runnable() {
						@Override
						public void run() {
							callback.onCompleted(response);
						}
					});
				}
			}
		}).start();
	}

	Session getSession() {
		return session;
	}

	String getGraphPath() {
		return graphPath;
	}

	Bundle getParameters() {
		return parameters;
	}

	HttpMethod getHttpMethod() {
		return httpMethod;
	}

	@Override
	public String toString() {
		return "{Request: " + httpMethod + " " + graphPath + "}";
	}

	public interface Callback {
		void onCompleted(Response response);
	}
}
