/*
 * Defines the redeem and data-entry outcomes the promotion code reports, each with a numeric code,
 * a status name and a message. Static helpers turn a numeric response code into display text.
 * Several constants share 100 or 200, so the numeric code alone does not identify a constant.
 */
package com.dalsavia.games.Promotion;

public enum PromoStatusCode {
    GAME_VERSION_NOT_FOUND(100,"GAME_VERSION_NOT_FOUND","Game version not set in the Store"),
    DATA_ENTRY_SUCCESSFUL(200,"DATA_ENTRY_SUCCESSFUL","Data Entry Operation was Successful."),
    DATA_ENTRY_UNSUCCESSFUL(100,"DATA_ENTRY_UNSUCCESSFUL","Data Entry Operation was Unsuccessful."),
    KEY_NOT_FOUND(100,"KEY_NOT_FOUND","Key not found in Store"),

    REDEEM_ACTIVITY_KEY_NOT_FOUND(100,"REDEEM_ACTIVITY_KEY_NOT_FOUND","Activity Key Not Found for the User."),
    REDEEM_ACTIVITY_TARGET_NOT_ACHIEVED(100,"REDEEM_ACTIVITY_TARGET_NOT_ACHIEVED","User has not achived the Target Activity Count."),
    REDEEM_SUCCESSFUL(200,"REDEEM_SUCCESSFUL","Redeem was Successful."),
    REDEEM_DATE_EXPIRED(100,"REDEEM_DATE_EXPIRED","Redeem Date Validity Expired."),
    REDEEM_AREA_INVALID(100,"REDEEM_AREA_INVALID","Redeem Not Available in the Locality."),
    REDEEM_ALREADY_AWARDED(100,"REDEEM_ALREADY_AWARDED","This Activity has already been Redeemed."),
    REDEEM_ELIGIBLE(200,"REDEEM_NOT_ELIGIBLE","Redeem Eligibility Failed."),
    REDEEM_BEYOND_ELIGIBLITY(100,"REDEEM_BEYOND_ELIGIBLITY","Cannot Redeem More than eligibility."),
    REDEEM_BEYOND_MAXIMUM_LIMIT(100,"REDEEM_BEYOND_MAXIMUM_LIMIT","Redeem More than Maximum Redemption Limit."),
    REDEEM_UNSUCCESSFUL(100,"REDEEM_UNSUCCESSFUL","Redeem Failed.");

    /**
     * Set once by the constructor and exposed read-only through the getters.
     */
    private int statusCode;
    private String status;
    private String statusMessage;

    PromoStatusCode(int statusCode, String status, String statusMessage) {
        this.statusCode = statusCode;
        this.status = status;
        this.statusMessage = statusMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatus() {
        return status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * Display texts; the first three feed getStatusDescription.
     */
    static final String TTRRESPONSE_REDEEM_SUCCESS = "Reward Redeem Success";
    static final String TTRRESPONSE_REDEEM_FAILED = "Reward Redeem Failed";
    static final String TTRRESPONSE_REDEEM_RETRY = "Please try later";
    static final String TTRUIRES_SUCCESS = "success";
    static final String TTRUIRES_FAILED = "failed";

    /**
     * Builds "code: text" for the listed codes, using the server's description or, if that is null
     * or empty, the retry text; 200 gives the success text alone. For example, 531 with "Limit"
     * gives "531: Limit", 531 with null gives "531: Please try later", and 404 gives "404: Please
     * try later" whatever the description. A null statusCode throws when the switch unboxes it.
     */
    static String getStatusDescription(Integer statusCode, String resDescription) {
        String description = "";
        if(resDescription == null || resDescription.isEmpty())
            resDescription = PromoStatusCode.TTRRESPONSE_REDEEM_RETRY;
        switch (statusCode) {
            case 200:
                description += TTRRESPONSE_REDEEM_SUCCESS;
                break;
            case 250:
                description += statusCode + ": " + resDescription;
                break;
            case 531:
                description += statusCode + ": " + resDescription;
                break;
            case 536:
                //if user has already Redeemed
                description += statusCode + ": " + resDescription;
                break;
            case 540:
            case 541:
            case 542:
                description += statusCode + ": " + resDescription;
                break;
            default:
                description += statusCode + ": " + PromoStatusCode.TTRRESPONSE_REDEEM_RETRY;
                break;
        }
        return description;
    }

    /**
     * True only for 536, the same code getStatusDescription marks as already redeemed.
     */
    static Boolean isAlreadyRedeemed(int statusCode) {
        switch (statusCode) {
            case 536:
                return true;
            default:
                return false;
        }
    }
}
