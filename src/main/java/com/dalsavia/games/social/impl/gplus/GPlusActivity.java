/*
 * Fixed set of activity kinds, each pairing a short type name with a schema URL string.
 * GPlusConfig keeps a list of these, the getters expose each half separately, and toString joins
 * the two halves.
 */
package com.dalsavia.games.social.impl.gplus;

public enum GPlusActivity {
	ADD_ACTIVITY("AddActivity", "http://schemas.google.com/AddActivity"),
	BUY_ACTIVITY("BuyActivity", "http://schemas.google.com/BuyActivity"),
	CHECKIN_ACTIVITY("CheckInActivity", "http://schemas.google.com/CheckInActivity"),
	COMMENT_ACTIVITY("CommentActivity", "http://schemas.google.com/CommentActivity"),
	CREATE_ACTIVITY("CreateActivity", "http://schemas.google.com/CreateActivity"),
	LISTEN_ACTIVITY("ListenActivity", "http://schemas.google.com/ListenActivity"),
	RESERVE_ACTIVITY("ReserveActivity", "http://schemas.google.com/ReserveActivity"),
	REVIEW_ACTIVITY("ReviewActivity", "http://schemas.google.com/ReviewActivity");	
	
	private String name;
	private String url;
	
	GPlusActivity(String name, String url) {
		this.name = name;
		this.url = url;
	}
	
	public String getName() {
		return name;
	}
	
	public String getUrl() { 
		return url;
	}

	@Override
	public String toString() {
		// Joins name and url with a single space, so BUY_ACTIVITY prints as "BuyActivity", a
		// space, then its schema URL.
		return new StringBuilder(name).append(" ").append(url).toString();
	}
		
}
