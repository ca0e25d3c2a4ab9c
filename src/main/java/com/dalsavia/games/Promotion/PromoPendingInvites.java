/*
 * Holds the aid of one pending invite, readable and replaceable within the package.
 */
package com.dalsavia.games.Promotion;

public class PromoPendingInvites {
	private String aid;

	PromoPendingInvites(String aid) {
		this.aid = aid;
	}

	String getAid() {
		return aid;
	}

	void setAid(String aid) {
		this.aid = aid;
	}
}
