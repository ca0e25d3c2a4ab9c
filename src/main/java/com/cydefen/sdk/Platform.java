package com.cydefen.sdk;

/**
 * The platforms that a message can carry an action for.
 */
public enum Platform {
	ANDROID(0),
	IOS(1),
	;

	private final int value;

	private Platform(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}
}
