/*
 * Sends an SMS by issuing an HTTP GET to a fixed gateway, passing account credentials, sender,
 * recipient and text as query parameters, and returns the response body. The public send builds
 * the parameter list, adding a delivery-report URL only when a callback is given, and hands it to
 * the private send, which makes the request. A static flag can switch sending off, in which case
 * null comes back without any request.
 */
package com.dalsavia.games.otp_ttr;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;

public class SimpleSmsSender {

	private static String SMS_SERVICE_URL = "https://www.myvaluefirst.com/smpp/sendsms";
	private static String USER_ID = "YOUR_USERNAME";
	private static String PASSWORD = "YOUR_PASSWORD";
	/**
	 * When false, the private send returns null before making any request.
	 */
	private static boolean IS_ENABLED = true;

	private static String SENDER = "BSB";
	static {
		// Runs once at class load and logs the settings with the password masked; initialize has
		// an empty body, so the values above are used as written.
		initialize();

		System.out.println("will connect to " + SMS_SERVICE_URL + " | with userId:" + USER_ID + "| password:****"
				+ " | isEnabled:" + IS_ENABLED + "| as sender:" + SENDER);
	}

	private static void initialize() {
	}

	/**
	 * Sends an SMS through the gateway; a null sender uses the configured
	 * sender id, and a callback URL is passed on as the delivery report URL.
	 * 
	 * @return the gateway's response body, or null if sending is disabled
	 */
	public static String send(String from, String to, String message, String callBackURL) throws IOException {

		if (from == null) {
			from = SENDER;
		}
		// Both branches send the same five parameters; a callback adds dlr-url as a sixth.
		if (callBackURL == null) {
			NameValuePair[] params = new NameValuePair[] { new NameValuePair("username", USER_ID),
					new NameValuePair("password", PASSWORD), new NameValuePair("from", from),
					new NameValuePair("to", to), new NameValuePair("text", message) };

			System.out.println("adding params: username|password|text :: " + USER_ID + "|****|" + message);
			return send(from, to, message, params);

		} else {
			NameValuePair[] params = new NameValuePair[] { new NameValuePair("username", USER_ID),
					new NameValuePair("password", PASSWORD), new NameValuePair("from", from),
					new NameValuePair("to", to), new NameValuePair("text", message),
					new NameValuePair("dlr-url", callBackURL) };

			System.out.println("adding params: username|password|text|dlr-url :: " + USER_ID + "|****|"
					+ message + "|" + callBackURL);
			return send(from, to, message, params);
		}

	}

	/**
	 * The body is returned for any HTTP status, and callers judge success from its text, as
	 * EnterOTPDialog does by looking for Sent.
	 */
	private static String send(String from, String to, String message, NameValuePair[] params) throws IOException {

		System.out.println("Sending SMS:" + from + "|to:" + to + "|message:" + message);
		System.out.println("through " + SMS_SERVICE_URL + " | with userId:" + USER_ID + "| password:****"
				+ " | isEnabled:" + IS_ENABLED + "| as sender:" + from);

		if (!IS_ENABLED) {
			return null;
		}

		HttpClient httpclient = new HttpClient();
		GetMethod httpget = new GetMethod(SMS_SERVICE_URL);
		httpget.setQueryString(params);
		String response = null;

		try {

			httpclient.executeMethod(httpget);
			response = httpget.getResponseBodyAsString();
			System.out.println("SimpleSmsSender.send(): got response=" + httpget.getResponseBodyAsString());

		} catch (HttpException he) {
			System.out.println("Error sending SMS" + he);
			// Errors are logged and rethrown unchanged to the caller.
			throw he;

		} catch (IOException ioe) {
			System.out.println("Error sending SMS" + ioe);
			throw ioe;
		} finally {
			// releaseConnection runs on success and failure alike, handing the connection back to
			// HttpClient.
			httpget.releaseConnection();
		}

		return response;
	}

}
