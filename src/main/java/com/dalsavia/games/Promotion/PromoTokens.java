/*
 * Holds the shared string constants of the promotion package: the query-string separators and
 * charset name used when parsing and posting data, plus parameter and key names. The sender and
 * receiver key names are built by prefixing, so changing SENDER or RECEIVER renames every key
 * derived from it.
 */
package com.dalsavia.games.Promotion;

public class PromoTokens {

    static String SENDER="sender";
    static String RECEIVER ="receiver";
    static String BSBID ="BsbId";
    static String DEVICEID ="DeviceId";
    static String GAMEID ="GameId";
    static String GID ="gid";
    static String ACTIVITYID ="activityId";
    static String AID ="aid";
    static String BSB_R ="bsb_r";
    static String DEVID_R ="devid_r";
    static String UTM_SOURCE="utm_source";
    static String ANDSTRING="&";
    static String EQUAL="=";
    static String UTF8 ="UTF-8";
    static String REFERRER="referrer";
    static String TTR="TTR";

    /**
     * Each name is prefix plus suffix, e.g. SENDER+DEVICEID gives "senderDeviceId".
     */
    static String SENDERDEVICEID=SENDER+DEVICEID;
    static  String SENDERBSBID=SENDER+BSBID;
    static  String SENDERGAMEID=SENDER+GAMEID;

    static String RECEIVERDEVICEID=RECEIVER+DEVICEID;
    static String RECEIVERBSBID=RECEIVER+BSBID;
    static String RECEIVERGAMEID=RECEIVER+GAMEID;

    static String SENDERMSISDN =SENDER+"MSISDN";
    static String SENDERGEO =SENDER+"Geo";
    static String SENDERCITY =SENDER+"City";
    static String SENDERNWVENDOR =SENDER+"NwVendor";
    static String SENDERSIMTYPE =SENDER+"SimType";
    static String REWARDQTY ="rewardQty";
}
