package com.dalsavia.games.Promotion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.dalsavia.games.social.util.ConfigReader;

import java.util.Map;

/**
 * The hub of the promotions: it keeps the game, the user and the app key given at init, the
 * actions fetched and validated for this user, the free SMS counts, and tells the reward listener
 * and the attached page of the results.
 */
public class PromoSingleton implements PromoValidateUserData.TTRDataObserver {

    /** The events of the promotions page: the event's data is the action id. */
    static final String TTREVENT_REDEEM = "redeem";
    static final String TTREVENT_SHARE = "share";
    static final String TTREVENT_INVITE = "invite";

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
    private int maxFreeSMS = 0;
    private String ttrPageUrl;
    PromoGlobalConfig globalConfig = new PromoGlobalConfig();
    PromoPendingInvites pendingInvite;

    private PromoSingleton() {
    }

    public static synchronized PromoSingleton getInstance() {
        if (instance == null) {
            instance = new PromoSingleton();
        }
        return instance;
    }

    /**
     * Keeps the game, the BSB user, the app key and the reward listener, records the device ids,
     * then fetches the game's actions and validates them for this user (the two tasks run one after
     * the other on AsyncTask's serial executor); the install referrer is reported after that.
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
        ttrPageUrl = ConfigReader.getString(context, "promo_url");
        ttrAdData = null;
        dataValidated = false;
        PromoUtils.initDeviceID(context);
        Log.d("PromoSingleton", "init game:" + gameID + " bsbId:" + bsbId);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ttrAdData = new PromoInitializer().fetchTTRActions(gameID);
                return null;
            }
        }.execute();
        new PromoValidateUserData(this, PromoUtils.getTTRGeoCode(context), ttrKey).execute();
    }

    @Override
    public void ttrDataValidated(Boolean result, String jsonData) {
        Log.d("PromoSingleton", "ttrDataValidated: " + result + " " + ttrAdData);
        if (result) {
            pushTTRData(null);
        }
        sendReferrer();
    }

    /**
     * Reports the install, invite or update referrer that AdRefTracking handed on, if it is one of
     * the promotions' own; it is dropped once the server has answered.
     */
    void sendReferrer() {
        final SharedPreferences settings = context.getSharedPreferences(PromoUtils.TTRPreferences, Context.MODE_PRIVATE);
        String referrer = settings.getString(PromoUtils.TTRReferrer, null);
        if (referrer == null || !referrer.contains(PromoUtils.TTR_TAG)) {
            return;
        }
        Map<String, String> params = new PromoActionResponse(bsbId, gameID).getInstallresponse(referrer, context);
        PromoAsyncCaller.PromoApiType type = referrer.contains(PromoUtils.RefererSourceType.TMG_UPDATE.toString())
                ? PromoAsyncCaller.PromoApiType.UPDATE : PromoAsyncCaller.PromoApiType.INSTALL;
        new PromoAsyncCaller(params, new RewardHandler(null) {
            @Override
            void answered() {
                settings.edit().remove(PromoUtils.TTRReferrer).commit();
            }
        }, type).execute();
    }

    /**
     * Redeems the action with the OTP details that Phone or the OTP dialog stored.
     */
    public void redeemAction(String aid, Integer rewardQty) {
        SharedPreferences otp = context.getSharedPreferences(PromoUtils.TTROTP_SETTINGS, Context.MODE_PRIVATE);
        Map<String, String> params = new PromoActionResponse(bsbId, gameID).getRedeemResponse(context, aid,
                otp.getString(PromoUtils.TTROTP_MSISDN, null), PromoUtils.getTTRGeoCode(context),
                otp.getString(PromoUtils.TTROTP_CITY, null), otp.getString(PromoUtils.TTROTP_NW, null),
                otp.getString(PromoUtils.TTROTP_SIMTYPE, null), rewardQty);
        new PromoAsyncCaller(params, new RewardHandler(aid), PromoAsyncCaller.PromoApiType.REDEEM).execute();
    }

    /**
     * The referrer link of the action (its data is the store link), shortened for the notifier.
     */
    public void shortReferrerLink(String aid, PromoUtils.RefererSourceType source, PromoShortUrlNotifier notifier) {
        PromoAction action = ttrAdData == null ? null : ttrAdData.getAction(aid);
        try {
            String link = new PromoActionRequest(source.toString(), bsbId, gameID, aid)
                    .getRequestContent(action == null ? null : action.getData(), context);
            new PromoShortUrlEncoder(notifier).execute(link);
        } catch (Exception e) {
            e.printStackTrace();
            notifier.OnShortCodeDone(false, null);
        }
    }

    /**
     * The handler of the page's events, for the page's PromoUILinker: redeem an action, share its
     * link, or invite contacts by SMS to it.
     */
    public PromoUILinker.PromoUiEventHandler getTTREventHandler() {
        return new PromoUILinker.PromoUiEventHandler() {
            @Override
            public void onTTREvent(final String type, String data, final Activity activity, Integer rewardQuantity) {
                Log.d("PromoSingleton", "onTTREvent: " + type + " " + data);
                if (TTREVENT_REDEEM.equals(type)) {
                    redeemAction(data, rewardQuantity);
                } else if (TTREVENT_SHARE.equals(type)) {
                    shortReferrerLink(data, PromoUtils.RefererSourceType.TMG_INSTALL, new PromoShortUrlNotifier() {
                        @Override
                        public void OnShortCodeDone(boolean result, String url) {
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, url);
                            activity.startActivity(Intent.createChooser(share, null));
                        }
                    });
                } else if (TTREVENT_INVITE.equals(type)) {
                    pendingInvite = new PromoPendingInvites(data);
                    activity.startActivity(new Intent(activity, PromoSenderActivity.class));
                }
            }
        };
    }

    /**
     * Gives the attached page the actions, with the result of the last action when there is one, and
     * the number verified by OTP.
     */
    void pushTTRData(PromoUIMessage message) {
        if (ttrUiLinker == null || ttrAdData == null) {
            return;
        }
        if (ttrUiLinker instanceof PromoUILinker) {
            ((PromoUILinker) ttrUiLinker).setJsPhoneNumber(context.getSharedPreferences(PromoUtils.TTROTP_SETTINGS, Context.MODE_PRIVATE)
                    .getString(PromoUtils.TTROTP_MSISDN, null));
        }
        String data = ttrAdData.getJsondata(ttrAdData);
        if (message == null) {
            ttrUiLinker.onTTRUIDataEvent(data, ttrPageUrl);
        } else {
            ttrUiLinker.onTTRUIDataEvent(data, ttrPageUrl, message.getJsonData());
        }
    }

    /**
     * Tells the reward listener and the page of a referrer or redeem result; a redeemed action (or
     * one the server says was redeemed already) is marked so.
     */
    private class RewardHandler implements PromoAsyncCaller.PromoResponseHandler {
        private final String aid;

        RewardHandler(String aid) {
            this.aid = aid;
        }

        void answered() {
        }

        @Override
        public void onResponseSuccess(PromoApiResponse response) {
            answered();
            markRedeemed();
            rewardListener.onActionSuccess(response.getRewardQty());
            pushTTRData(new PromoUIMessage(aid, PromoStatusCode.TTRUIRES_SUCCESS,
                    PromoStatusCode.getStatusDescription(response.getStatusCode(), response.getStatusDescription())));
        }

        @Override
        public void onResponseFailed(PromoApiResponse response) {
            String message = PromoStatusCode.TTRRESPONSE_REDEEM_FAILED;
            if (response != null) {
                answered();
                if (response.getStatusCode() != null) {
                    if (PromoStatusCode.isAlreadyRedeemed(response.getStatusCode())) {
                        markRedeemed();
                    }
                    message = PromoStatusCode.getStatusDescription(response.getStatusCode(), response.getStatusDescription());
                }
            }
            rewardListener.onActionFailure();
            pushTTRData(new PromoUIMessage(aid, PromoStatusCode.TTRUIRES_FAILED, message));
        }

        private void markRedeemed() {
            PromoAction action = ttrAdData == null ? null : ttrAdData.getAction(aid);
            if (action != null) {
                action.setRedeemed(true);
            }
        }
    }

    /**
     * Stores the number verified by OTP with its operator, circle and SIM type, for the redeem
     * calls and the SMS invites; like the sender screen, it keeps the last 10 digits.
     */
    public static void setOTPInfo(Context ctx, String msisdn, String operator, String circle, boolean isPrepaid) {
        if (msisdn != null && msisdn.length() > 10)
            msisdn = msisdn.substring(msisdn.length() - 10);
        SharedPreferences settings = ctx.getApplicationContext().getSharedPreferences(PromoUtils.TTROTP_SETTINGS, Context.MODE_PRIVATE);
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

    /** Attaches the page; once the actions are validated it gets them at once. */
    public void attachTTRUIListener(TTRUiLinker linker) {
        ttrUiLinker = linker;
        if (dataValidated) {
            pushTTRData(null);
        }
    }
}
