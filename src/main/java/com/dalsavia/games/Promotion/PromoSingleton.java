package com.dalsavia.games.Promotion;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dalsavia.games.social.util.ConfigReader;

/**
 * The hub of the promotions: it keeps the game, the user and the app key given at init, the
 * actions fetched and validated for this user, the free SMS counts, and tells the reward listener
 * and the attached page of the results.
 */
public class PromoSingleton {

    /**
     * Gets the short link of a long one, or the long one with false when it could not be shortened.
     */
    public interface PromoShortUrlNotifier {
        public void OnShortCodeDone(boolean result, String url);
    }

    /**
     * The promotions page: it gets the data to show and the page to load, with the result of the
     * last action in the three argument form.
     */
    public interface TTRUiLinker {
        public void onTTRUIDataEvent(String data, String weburl);
        public void onTTRUIDataEvent(String data, String weburl, String otpData);
    }

    private static PromoSingleton instance;
    private static String basePath = "https://prod-web.example/api";

    Context context;
    private String gameID;
    private String bsbId;
    private String ttrKey;
    private PromoRewardListener rewardListener;
    private PromoData ttrAdData;
    private Boolean dataValidated = false;
    private TTRUiLinker ttrUiLinker;
    private PromoGlobalConfig globalConfig = new PromoGlobalConfig();
    private int maxFreeSMS = 0;

    private PromoSingleton() {
    }

    public static synchronized PromoSingleton getInstance() {
        if (instance == null) {
            instance = new PromoSingleton();
        }
        return instance;
    }

    /**
     * Keeps the game, the BSB user, the app key and the reward listener, and records the device ids.
     */
    public void init(Context ctx, String gameId, String bsbID, String key, PromoRewardListener listener) {
        context = ctx.getApplicationContext();
        gameID = gameId;
        bsbId = bsbID;
        ttrKey = key;
        rewardListener = listener;
        String path = ConfigReader.getString(context, "BGS_storage_base_path");
        if (path != null) {
            basePath = path;
        }
        PromoUtils.initDeviceID(context);
        Log.d("PromoSingleton", "init game:" + gameID + " bsbId:" + bsbId);
    }

    /**
     * Stores the number verified by OTP with its operator, circle and SIM type, for the redeem
     * calls and the SMS invites.
     */
    public static void setOTPInfo(Context ctx, String msisdn, String operator, String circle, boolean isPrepaid) {
        SharedPreferences settings = ctx.getApplicationContext().getSharedPreferences(PromoUtils.TTROTP_SETTINGS, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PromoUtils.TTROTP_VALID, true);
        editor.putString(PromoUtils.TTROTP_MSISDN, msisdn);
        editor.putString(PromoUtils.TTROTP_NW, operator);
        editor.putString(PromoUtils.TTROTP_CITY, circle);
        editor.putString(PromoUtils.TTROTP_SIMTYPE, isPrepaid ? "prepaid" : "postpaid");
        editor.commit();
    }

    public static String getBasePath() {
        return basePath;
    }

    public String getTtrKey() {
        return ttrKey;
    }

    public String getGameID() {
        return gameID;
    }

    public String getBsbId() {
        return bsbId;
    }

    public PromoData getTtrAdData() {
        return ttrAdData;
    }

    public Boolean isDataValidated() {
        return dataValidated;
    }

    void setDataValidated(Boolean validated) {
        dataValidated = validated;
    }

    public int getMaxFreeSMS() {
        return maxFreeSMS;
    }

    void setMaxFreeSMS(int count) {
        maxFreeSMS = count;
    }

    public int getMaxReciepent() {
        return globalConfig.getMaxSms();
    }

    void setMaxReciepent(int count) {
        globalConfig.setMaxSms(count);
    }

    public void attachTTRUIListener(TTRUiLinker linker) {
        ttrUiLinker = linker;
    }
}
