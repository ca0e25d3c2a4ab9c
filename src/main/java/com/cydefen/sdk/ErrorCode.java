package com.cydefen.sdk;

/**
 * Error codes of a Response. Code 1 marks an answer still in progress, which the session does not
 * deliver.
 */
public enum ErrorCode {
	TANGO_SDK_SUCCESS(0),
	TANGO_SDK_NOT_INITIALIZED(2),
	TANGO_SDK_NOT_AUTHENTICATED(3),
	TANGO_SDK_INVALID_REQUEST(4),
	TANGO_SDK_PURCHASE_NOT_VALID(5),
	TANGO_SDK_SYNC_TIMEOUT(6),
	TANGO_SDK_WRAPPER_INVALID_JSON(7),
	;

	private final int value;

	private ErrorCode(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}
}
