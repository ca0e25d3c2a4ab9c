package com.dalsavia.games.Promotion;

/**
 * The defaults apply until the setters replace them. The message format holds two %s slots.
 */
public class PromoGlobalConfig {

    /**
     * to parse Maximum sms count
     */
    Integer maxSms = 10;

    /**
     * to parse default Message format
     */
    String msgFormat = "msg%s%s";

    Integer getMaxSms() {
        return maxSms;
    }

    void setMaxSms(Integer maxSms) {
        this.maxSms = maxSms;
    }

    String getMsgFormat() {
        return msgFormat;
    }

    void setMsgFormat(String msgFormat) {
        this.msgFormat = msgFormat;
    }
}
