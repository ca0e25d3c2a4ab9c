package com.dalsavia.games.storage;

/**
 * The local tables. The text of each is its table name in Query's SQL.
 */
public enum DataTable {
	USER("user"),
	USER_GAME("user_game"),
	GAME_COMMON("game_common"),
	STATS("stats"),
	FRIENDS("friends");

	private String name;

	DataTable(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return this.name;
	}

}
