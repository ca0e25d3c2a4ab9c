/*
 * Stand-in for Google Play services' Plus ItemScope (a sign-in service): the thing a moment is
 * about.
 */
package com.google.android.gms.plus.model.moments;

public class ItemScope {

	private String id, name, description, image, type;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getImage() {
		return image;
	}

	public String getType() {
		return type;
	}

	public static class Builder {
		private final ItemScope item = new ItemScope();

		public Builder setId(String id) {
			item.id = id;
			return this;
		}

		public Builder setName(String name) {
			item.name = name;
			return this;
		}

		public Builder setDescription(String description) {
			item.description = description;
			return this;
		}

		public Builder setImage(String image) {
			item.image = image;
			return this;
		}

		public Builder setType(String type) {
			item.type = type;
			return this;
		}

		public ItemScope build() {
			// Returns its one instance, which later setters still change; Play services builds
			// anew each call.
			return item;
		}
	}
}
