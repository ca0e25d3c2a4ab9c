/*
 * Serves as the body of two messaging posts, MessagingApi.sendVerboseNotificationMessage_json and
 * PromoApi.sendTextMessage_json_bulk. It is a plain bean whose eleven fields all start null. The
 * setters store the given list or map itself rather than a copy, so a caller that changes a list
 * after setting it and before sending changes what is sent.
 */
package com.dalsavia.games.client.model;

import java.util.List;
import java.util.Map;

/**
 * A message to send: a notification to BSB ids (bsbKey, message, projectId) or a text message to phone numbers (msisdns, textmessage and the sender fields).
 */
public class MessagingKey {
	/**
	 * Despite its singular name, bsbKey holds many ids, one recipient per entry.
	 */
	private List<String> bsbKey = null;
	/**
	 * message is a map of string entries rather than a single text, so one notification can carry
	 * several named parts.
	 */
	private Map<String, String> message = null;
	private String projectId = null;
	private String activityId = null;
	private String senderId = null;
	private String senderName = null;
	private String senderMsisdn = null;
	private String gameId = null;
	private String toGame = null;
	/**
	 * msisdns has no size limit here, unlike the twenty fixed slots of PromoApi.sendTextMessage.
	 */
	private List<String> msisdns = null;
	private String textmessage = null;

	/**
	 * The getters return the stored list or map itself, so changes made through the result show up
	 * in this object.
	 */
	public List<String> getBsbKey() {
		return bsbKey;
	}

	public void setBsbKey(List<String> bsbKey) {
		this.bsbKey = bsbKey;
	}

	public Map<String, String> getMessage() {
		return message;
	}

	public void setMessage(Map<String, String> message) {
		this.message = message;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public String getSenderId() {
		return senderId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public String getSenderMsisdn() {
		return senderMsisdn;
	}

	public void setSenderMsisdn(String senderMsisdn) {
		this.senderMsisdn = senderMsisdn;
	}

	public String getGameId() {
		return gameId;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	public String getToGame() {
		return toGame;
	}

	public void setToGame(String toGame) {
		this.toGame = toGame;
	}

	public List<String> getMsisdns() {
		return msisdns;
	}

	public void setMsisdns(List<String> msisdns) {
		this.msisdns = msisdns;
	}

	public String getTextmessage() {
		return textmessage;
	}

	public void setTextmessage(String textmessage) {
		this.textmessage = textmessage;
	}

	/**
	 * Lists and the map print through their own toString, so their entries appear inline on one
	 * line.
	 */
	@Override
	public String toString()  {
		StringBuilder sb = new StringBuilder();
		sb.append("class MessagingKey {\n");
		sb.append("  bsbKey: ").append(bsbKey).append("\n");
		sb.append("  message: ").append(message).append("\n");
		sb.append("  projectId: ").append(projectId).append("\n");
		sb.append("  activityId: ").append(activityId).append("\n");
		sb.append("  senderId: ").append(senderId).append("\n");
		sb.append("  senderName: ").append(senderName).append("\n");
		sb.append("  senderMsisdn: ").append(senderMsisdn).append("\n");
		sb.append("  gameId: ").append(gameId).append("\n");
		sb.append("  toGame: ").append(toGame).append("\n");
		sb.append("  msisdns: ").append(msisdns).append("\n");
		sb.append("  textmessage: ").append(textmessage).append("\n");
		sb.append("}\n");
		return sb.toString();
	}
}
