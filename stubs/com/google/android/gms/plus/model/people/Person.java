/*
 * Stand-in for Google Play services' Plus person (a sign-in service): a profile of the in-memory
 * account (PlusAccount), as a run or a test sets it up. A person with no name parts has no name,
 * one with no image url has no image.
 */
package com.google.android.gms.plus.model.people;

public class Person {

	public static final class Gender {
		public static final int MALE = 0;
		public static final int FEMALE = 1;
		public static final int OTHER = 2;
	}

	public static final class Name {
		private final String givenName, middleName, familyName;

		Name(String givenName, String middleName, String familyName) {
			this.givenName = givenName;
			this.middleName = middleName;
			this.familyName = familyName;
		}

		public String getGivenName() {
			return givenName;
		}

		public String getMiddleName() {
			return middleName;
		}

		public String getFamilyName() {
			return familyName;
		}
	}

	public static final class Image {
		private final String url;

		Image(String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}
	}

	private final String id, nickname, birthday;
	private final Integer gender;
	private final Name name;
	private final Image image;

	/** gender is one of Gender's values, or null for a person who shows none. */
	public Person(String id, String givenName, String middleName, String familyName, String nickname,
			Integer gender, String imageUrl, String birthday) {
		this.id = id;
		this.nickname = nickname;
		this.birthday = birthday;
		this.gender = gender;
		boolean named = givenName != null || middleName != null || familyName != null;
		this.name = named ? new Name(givenName, middleName, familyName) : null;
		this.image = imageUrl != null ? new Image(imageUrl) : null;
	}

	public String getId() {
		return id;
	}

	public Name getName() {
		return name;
	}

	public boolean hasGender() {
		return gender != null;
	}

	public int getGender() {
		return gender != null ? gender : 0;
	}

	public String getNickname() {
		return nickname;
	}

	public Image getImage() {
		return image;
	}

	public String getBirthday() {
		return birthday;
	}
}
