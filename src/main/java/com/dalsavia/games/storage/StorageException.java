/*
 * Checked exception for storage failures; its constants hold standard message texts that callers
 * pass to the constructor.
 */
package com.dalsavia.games.storage;

public class StorageException extends Exception {
    public static final String KEY_NULL = "KEY cannot be null";
    public static final String KEY_NOT_FOUND = "Key does not exist";
    public static final String STORAGE_NOT_FOUND = "Storage not found";
    public static final String INVALID_QUERY_PARAMETER = "";
    public static final String STORAGE_INTILIZATION_FAILED = "Storage object not intialized";
    public static final String METHOD_NOT_SUPPORTED = "Method not support";

    private static final long serialVersionUID = 1L;

    public StorageException(String message) {
        super(message);
    }
}
