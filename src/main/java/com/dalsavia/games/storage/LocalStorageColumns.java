/*
 * Names the columns of the local key/value tables. toString returns the SQL column name.
 */
package com.dalsavia.games.storage;

public enum LocalStorageColumns {
	LS_COL_KEY("key"),
	LS_COL_VALUE("value"),
	LS_COL_IS_DIRTY("is_dirty"),
	LS_COL_CREATED_ON("created_on"),
	LS_COL_IS_ENCYPT("is_encrypt");

	private String name;

	LocalStorageColumns(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return this.name;
	}

}
