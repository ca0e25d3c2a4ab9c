/*
 * Carries one row of PromoApi.keyValue. A request row names the user, the game and the field, and
 * the reply comes back as a list of the same type. All four fields are plain strings that start
 * null.
 */
package com.dalsavia.games.client.model;

/**
 * One promotion key-value request or answer: the user, the game, the field asked for and its value.
 */
public class KeyParams {
	private String bsbId = null;
	private String gameId = null;
	private String field = null;
	/**
	 * value is the part the answer supplies; in a request it can stay null.
	 */
	private String value = null;

	public String getBsbId() {
		return bsbId;
	}

	public void setBsbId(String bsbId) {
		this.bsbId = bsbId;
	}

	public String getGameId() {
		return gameId;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Null fields print as "null", so a request row shows "value: null".
	 */
	@Override
	public String toString()  {
		StringBuilder sb = new StringBuilder();
		sb.append("class KeyParams {\n");
		sb.append("  bsbId: ").append(bsbId).append("\n");
		sb.append("  gameId: ").append(gameId).append("\n");
		sb.append("  field: ").append(field).append("\n");
		sb.append("  value: ").append(value).append("\n");
		sb.append("}\n");
		return sb.toString();
	}
}
