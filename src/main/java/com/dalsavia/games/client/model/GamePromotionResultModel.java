/*
 * Plain holder of the seven string fields of a promotion activity reply, as returned by PromoApi's
 * installActivity, updateActivity and redeemActivity. Every field starts null and changes only
 * through its setter, and toString lists all seven, one per line.
 */
package com.dalsavia.games.client.model;

/**
 * The answer of a promotion activity call; the server sends every field encrypted.
 */
public class GamePromotionResultModel {
	/**
	 * Each field starts null, so readers must handle null for any field that was never set.
	 */
	private String statusCode = null;
	private String status = null;
	private String statusDescription = null;
	private String rewardType = null;
	private String activityId = null;
	/**
	 * rewardQty and activityCount are strings, not numbers, in line with the string rewardQty that
	 * redeemActivity sends. Parse them before doing any arithmetic.
	 */
	private String rewardQty = null;
	private String activityCount = null;

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatusDescription() {
		return statusDescription;
	}

	public void setStatusDescription(String statusDescription) {
		this.statusDescription = statusDescription;
	}

	public String getRewardType() {
		return rewardType;
	}

	public void setRewardType(String rewardType) {
		this.rewardType = rewardType;
	}

	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public String getRewardQty() {
		return rewardQty;
	}

	public void setRewardQty(String rewardQty) {
		this.rewardQty = rewardQty;
	}

	public String getActivityCount() {
		return activityCount;
	}

	public void setActivityCount(String activityCount) {
		this.activityCount = activityCount;
	}

	/**
	 * A null field prints as the word null, because StringBuilder.append turns a null String into
	 * "null".
	 */
	@Override
	public String toString()  {
		StringBuilder sb = new StringBuilder();
		sb.append("class GamePromotionResultModel {\n");
		sb.append("  statusCode: ").append(statusCode).append("\n");
		sb.append("  status: ").append(status).append("\n");
		sb.append("  statusDescription: ").append(statusDescription).append("\n");
		sb.append("  rewardType: ").append(rewardType).append("\n");
		sb.append("  activityId: ").append(activityId).append("\n");
		sb.append("  rewardQty: ").append(rewardQty).append("\n");
		sb.append("  activityCount: ").append(activityCount).append("\n");
		sb.append("}\n");
		return sb.toString();
	}
}
