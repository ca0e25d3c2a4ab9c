package com.cydefen.sdk;

/**
 * The answer to one request: its id, an ErrorCode value, a text and the data (JSON text, or null).
 */
public class Response {
	final int requestId;
	private final Integer errorCode;
	private final String text;
	private final String data;

	public Response(int requestId, int errorCode, String text, String data) {
		this.requestId = requestId;
		this.errorCode = errorCode;
		this.text = text;
		this.data = data;
	}

	public int getRequestId() {
		return requestId;
	}

	public Integer getErrorCode() {
		return errorCode;
	}

	public String getText() {
		return text;
	}

	public String getData() {
		return data;
	}
}
