/*
 * Builds a sharing link for a promotion. The sharer's id, device id and activity id are encrypted
 * with the key held by PromoSingleton. They are joined with the share mode and game id into one
 * query string. That whole string is URL-encoded and appended to the given link as its referrer
 * parameter.
 */
package com.dalsavia.games.Promotion;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PromoActionRequest {

    private String source;
    private String bsbId;
    private String gameId;
    private String actId;

    PromoActionRequest(String shareMode,
                        String bsbID,
                        String gameID,
                       String activityId) {

        this.source = shareMode;
        this.bsbId = bsbID;
        this.gameId = gameID;
        this.actId = activityId;
    }
    /**
     * source and gameId go in as plain text, while the other three values pass through
     * encryptData. An UnsupportedEncodingException from URLEncoder is passed on to the caller.
     */
    String getRequestContent(String afUrl, Context context) throws UnsupportedEncodingException {
        PromoAES aes = new PromoAES();
        String appKey = PromoSingleton.getInstance().getTtrKey();
        final String utm_source =   PromoTokens.UTM_SOURCE + PromoTokens.EQUAL +  source +
                                    PromoTokens.ANDSTRING + PromoTokens.BSB_R + PromoTokens.EQUAL +
                                    aes.encryptData(bsbId, appKey) + PromoTokens.ANDSTRING +
                                    PromoTokens.DEVID_R + PromoTokens.EQUAL +
                                    aes.encryptData(PromoUtils.getDeviceId(context), appKey) +
                                    PromoTokens.ANDSTRING + PromoTokens.GID + PromoTokens.EQUAL + gameId+
                                    PromoTokens.ANDSTRING + PromoTokens.AID + PromoTokens.EQUAL +
                                    aes.encryptData(actId, appKey);

        // Encoding the whole query turns its separators and equals signs into escaped text. They
        // then stay inside the single referrer value and are not read as parameters of afUrl
        // itself.
        final String encoded_utm_source = URLEncoder.encode(utm_source, PromoTokens.UTF8); //This is our custom & encrypted parameter
        String referrer = afUrl  + PromoTokens.ANDSTRING + PromoTokens.REFERRER + PromoTokens.EQUAL +
                encoded_utm_source;

        return referrer;
    }

}
