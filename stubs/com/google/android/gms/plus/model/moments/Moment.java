/*
 * Stand-in for Google Play services' Plus Moment (a sign-in service): an app activity of a type
 * (a schema url) about a target, written to the signed-in account.
 */
package com.google.android.gms.plus.model.moments;

public class Moment {

	private final String type;
	private final ItemScope target;

	private Moment(String type, ItemScope target) {
		this.type = type;
		this.target = target;
	}

	public String getType() {
		return type;
	}

	public ItemScope getTarget() {
		return target;
	}

	public static class Builder {
		private String type;
		private ItemScope target;

		public Builder setType(String type) {
			this.type = type;
			return this;
		}

		public Builder setTarget(ItemScope target) {
			this.target = target;
			return this;
		}

		public Moment build() {
			return new Moment(type, target);
		}
	}
}
