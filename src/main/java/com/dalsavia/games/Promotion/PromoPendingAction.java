/*
 * Plain holder for a pending reward action: an aid, an event type, a reward type and a quantity.
 * They are set by the package-private constructor and changed through package-private setters.
 */
package com.dalsavia.games.Promotion;

public class PromoPendingAction {
	private String aid;
	private String eventType;
	/**
	 * Boxed, so it can be null.
	 */
	private Integer quantity;
	private String rewardType;

	PromoPendingAction(String aid, String eventType, Integer qty, String type) {
		this.aid = aid;
		this.eventType = eventType;
		this.quantity = qty;
		this.rewardType = type;
	}

	String getAid() {
		return aid;
	}

	void setAid(String aid) {
		this.aid = aid;
	}

	String getEventType() {
		return eventType;
	}

	void setEventType(String eventType) {
		this.eventType = eventType;
	}

	Integer getQuantity() {
		return quantity;
	}

	void setQuantity(Integer quantity) {
		this.quantity = quantity;
	}

	String getRewardType() {
		return rewardType;
	}

	void setRewardType(String rewardType) {
		this.rewardType = rewardType;
	}
}
