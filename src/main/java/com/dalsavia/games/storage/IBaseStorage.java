/*
 * Defines the key/value storage contract: single and bulk reads with defaults, writes of strings
 * or model objects with an optional encryption flag, and single or bulk deletes. Failures are
 * signalled through StorageException, and StorageSpaceException when a write lacks room.
 */
package com.dalsavia.games.storage;

import java.util.List;
import java.util.Map;

/**
 * All storage local and over network interface should extend this.
 */

public interface IBaseStorage {
	String get(String key, String defaultValue) throws StorageException;

	boolean set(String key, String value) throws StorageException,
			StorageSpaceException;

	boolean set(String key, String value, boolean is_encrypted)
			throws StorageException, StorageSpaceException;

	boolean set(Object model) throws StorageException, StorageSpaceException;

	boolean set(Object model, boolean is_encrypted) throws StorageException,
			StorageSpaceException;

	Map<String, String> mget(Map<String, String> keyValue)
			throws StorageException;

	Map<String, String> mget(List<String> keys) throws StorageException;

	boolean mset(Map<String, String> keyValue) throws StorageException;

	boolean mset(Map<String, String> keyValue, boolean is_encrypted)
			throws StorageException;

	void delete(String key) throws StorageException;

	void mdelete(List<String> keyList) throws StorageException;

}
