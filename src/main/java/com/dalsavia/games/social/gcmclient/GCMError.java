package com.dalsavia.games.social.gcmclient;

/**
 * 
 * Error messages received from GCM service after registration.
 * This is the enum of all the friendly name, the actual value 
 * is in the receiver error id.
 * 
 */
public enum GCMError {
	
    /**
     * Each constant wraps the exact error id string GCM sends.
     */
    ERROR_ACCOUNT_MISSING("ACCOUNT_MISSING"), 
    ERROR_AUTHENTICATION_FAILED("AUTHENTICATION_FAILED"), ERROR_INVALID_PARAMETERS("INVALID_PARAMETERS"), ERROR_INVALID_SENDER(
            "INVALID_SENDER"), ERROR_PHONE_REGISTRATION_ERROR("PHONE_REGISTRATION_ERROR"), ERROR_SERVICE_NOT_AVAILABLE(
            "SERVICE_NOT_AVAILABLE");

    private String name = "";

    GCMError(String friendlyName) {
        this.name = friendlyName;
    }

    /**
     * Returns the GCM id string, not the constant name.
     */
    public String toString() {
        return name;
    }

    /**
     * 
     * Convert a GCM error id to its GCMError.
     * 
     * @param errorId error id as received from GCM
     * @return its GCMError, or null for an id not listed here
     */
    public static GCMError toGCMError(String errorId) {
        // Matches on the GCM id string first, e.g. "ACCOUNT_MISSING" gives ERROR_ACCOUNT_MISSING.
        for (GCMError error : values()) {
            if (error.name.equals(errorId)) {
                return error;
            }
        }

        // Then on constant names; an id that matches neither gives null.
        try {
            return GCMError.valueOf(errorId);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static void main(String[] args) {

        String errorId = "ACCOUNT_MISSING";

        System.out.println("Hello World");
        if (errorId.equals(ERROR_ACCOUNT_MISSING.toString())) {

            System.out.println("Found: " + ERROR_ACCOUNT_MISSING.toString());
        }
    }
}
