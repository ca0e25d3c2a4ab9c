package com.dalsavia.games.storage;

import java.util.Map;

public interface StorageListener {
	enum StorageError {
		GC_ERROR, GU_ERROR;
	}

	public void onError(StorageError sError);

	/**
	 * This is invoked with the prefetched game user data.
	 *
	 */
	public void onGameUserDataLoaded(Map<String, String> data);

	/**
	 * This method is invoked after game common data is loaded.
	 *
	 */
	public void onGameCommonDataLoaded();
}
