package com.dalsavia.games.Promotion;

/**
 * Holds the decrypted values of a server result. Any field stays null when the server left it out
 * or it failed to decrypt.
 */
public class PromoApiResponse {
    /* Status code for responses from TTR client
     */
    private Integer statusCode;

    /*  Status of TTR response
    *
    */
    private String status;
    /**
     * Response text from server
     */
    private String statusDescription;

    /**
     * Unique activity id for the transaction created by server
     */
    private String activityId;

    /**
     * to parse Activity count
     */
    private Long activityCount;

    /**
     * to parse reward type
     */
    private String rewardType;

    /**
     * to parse reward qunatity
     */
    private Integer rewardQty;

    /**
     * The value may be null, so unboxing it straight into an int comparison would throw.
     */
    Integer getStatusCode() {
        return statusCode;
    }

    void setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
    }

    String getStatus() {
        return status;
    }

    void setStatus(String status) {
        this.status = status;
    }

    String getStatusDescription() {
        return statusDescription;
    }

    void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

    String getActivityId() {
        return activityId;
    }

    void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    Long getActivityCount() {
        return activityCount;
    }

    void setActivityCount(Long activityCount) {
        this.activityCount = activityCount;
    }

    String getRewardType() {
        return rewardType;
    }

    void setRewardType(String rewardType) {
        this.rewardType = rewardType;
    }

    Integer getRewardQty() {
        return rewardQty;
    }

    void setRewardQty(Integer rewardQty) {
        this.rewardQty = rewardQty;
    }
}
