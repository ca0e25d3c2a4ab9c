/*
 * Turns referral data and this device's identity into the request maps that PromoAsyncCaller
 * sends. getInstallresponse parses a referrer query string and checks which source-type name it
 * contains. It then pairs the sender fields found there with this device's own encrypted ids.
 * getRedeemResponse builds a redeem map from this device's ids and the details passed in. Every
 * map uses PromoTokens keys, and the identity values are encrypted with the key from
 * PromoSingleton. On the exceptions they catch, both methods return the map as filled so far.
 */
package com.dalsavia.games.Promotion;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class PromoActionResponse {

    String bsbID;
    String gameId;

    /**
     * bsbId and gameId describe this device's player and game. They fill the receiver fields for
     * installs and invites, and the sender fields for updates and redeems.
     */
    PromoActionResponse(String  bsbId, String gameId) {
        this.bsbID = bsbId;
        this.gameId = gameId;
    }
    /*
    getInstallResponse: get install referral information from map data
    @param installData contain data about install referrer
    @return request data to send over network
     */
    Map<String, String> getInstallresponse(String installData, Context context) {
        Map<String, String> params = new HashMap<String, String>();
        PromoAES aes = new PromoAES();
        String appKey = PromoSingleton.getInstance().getTtrKey();
        try {
            // Values from the query are stored exactly as received, so the sender ids taken from
            // it below are not encrypted again. A key missing from the query puts a null value
            // into params.
            Map<String, String> querymap = PromoUtils.splitQuery(installData);
            Log.d("PromoActionResponse", "inviteId: " + installData);
            for (final Map.Entry<String, String> entry : querymap.entrySet()) {
                Log.d("PromoActionResponse", "key=" + entry.getKey() + ", value=" + entry.getValue());
            }

            // The branches test substrings of the raw installData in the order install, invite,
            // update, so only the first matching type is used. With no match the map stays empty,
            // and PromoAsyncCaller.doInBackground returns false for an empty map.
            if (installData.contains(PromoUtils.RefererSourceType.TMG_INSTALL.toString())) {
                params.put(PromoTokens.SENDERBSBID,querymap.get(PromoTokens.BSB_R));
                params.put(PromoTokens.SENDERDEVICEID, querymap.get(PromoTokens.DEVID_R));
                params.put(PromoTokens.SENDERGAMEID, querymap.get(PromoTokens.GID));
                //My Self
                params.put(PromoTokens.RECEIVERBSBID, aes.encryptData(bsbID, appKey));
                params.put(PromoTokens.RECEIVERDEVICEID, aes.encryptData(PromoUtils.getDeviceId(context), appKey));
                params.put(PromoTokens.RECEIVERGAMEID,gameId);
                params.put(PromoTokens.ACTIVITYID, querymap.get(PromoTokens.AID));

            } else if (installData.contains(PromoUtils.RefererSourceType.TMG_INVITE.toString())) {
                params.put(PromoTokens.SENDERBSBID,querymap.get(PromoTokens.BSB_R));
                params.put(PromoTokens.SENDERDEVICEID, querymap.get(PromoTokens.DEVID_R));
                params.put(PromoTokens.SENDERGAMEID, querymap.get(PromoTokens.GID));
                //My Self
                params.put(PromoTokens.RECEIVERBSBID, aes.encryptData(bsbID, appKey));
                params.put(PromoTokens.RECEIVERDEVICEID, aes.encryptData(PromoUtils.getDeviceId(context), appKey));
                params.put(PromoTokens.RECEIVERGAMEID,gameId);
                params.put(PromoTokens.ACTIVITYID, querymap.get(PromoTokens.AID));

            } else if (installData.contains(PromoUtils.RefererSourceType.TMG_UPDATE.toString())) {
                params.put(PromoTokens.SENDERBSBID, aes.encryptData(bsbID, appKey));
                params.put(PromoTokens.SENDERDEVICEID,aes.encryptData(PromoUtils.getDeviceId(context), appKey));
                params.put(PromoTokens.SENDERGAMEID, gameId);
                params.put(PromoTokens.ACTIVITYID, querymap.get(PromoTokens.AID));
             }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Fields that may be unknown are put only when non-null, so sendRedeemResponse reads null for
     * their keys. rewardQty is turned into text before encryption; for example, 5 becomes "5".
     */
    Map<String, String> getRedeemResponse(Context context, String activityID, String msisdn,
                                          String geo, String city, String nwVendor,
                                          String simType, Integer rewardQty) {
       PromoAES aes = new PromoAES();
       String appKey = PromoSingleton.getInstance().getTtrKey();
        Map<String, String> params = new HashMap<String, String>();
        try {
            //My Self
            params.put(PromoTokens.SENDERBSBID, aes.encryptData(bsbID, appKey));
            params.put(PromoTokens.SENDERDEVICEID,aes.encryptData(PromoUtils.getDeviceId(context), appKey));
            params.put(PromoTokens.SENDERGAMEID, gameId);
            params.put(PromoTokens.ACTIVITYID,aes.encryptData(activityID,appKey ));
            params.put(PromoTokens.SENDERGEO,aes.encryptData(geo,appKey ));
             if (msisdn != null) {
                 params.put(PromoTokens.SENDERMSISDN,aes.encryptData(msisdn,appKey ));
             }
            if (city != null) {
                params.put(PromoTokens.SENDERCITY,aes.encryptData(city,appKey ));
            }
            if (nwVendor != null) {
                params.put(PromoTokens.SENDERNWVENDOR,aes.encryptData(nwVendor,appKey ));
            }
            if (simType != null) {
                params.put(PromoTokens.SENDERSIMTYPE,aes.encryptData(simType,appKey ));
            }
            if (rewardQty != null) {
                params.put(PromoTokens.REWARDQTY,aes.encryptData(rewardQty.toString(),appKey ));
            }

     } catch (Exception e) {
         e.printStackTrace();
        }
        return params;
    }
}
