/*
 * Checked exception for lack of storage space, thrown by StatsStorage.set.
 */
package com.dalsavia.games.storage;

public class StorageSpaceException extends Exception {
    private static final long serialVersionUID = 1L;

    public StorageSpaceException (String message) {
        super(message);
    }
}
