/*
 * Runs promo validation on a background thread, trimming the promo action list held in
 * PromoSingleton's ad data to the actions still open to this user. doInBackground first resets
 * every action's count and redeemed flag, then reads the free-invite limit from a game config key,
 * then sends one encrypted batch request for the user's rewarded list, version, SMS balance and
 * per-action counts. Actions already rewarded, outside their dates, outside the user's geo, or for
 * an app that is already installed are then removed from that list. onPostExecute stores the
 * boolean result in PromoSingleton and passes it, with jsonData, to the observer if one is set.
 */
package com.dalsavia.games.Promotion;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.dalsavia.games.client.GamecommonApi;
import com.dalsavia.games.client.PromoApi;
import com.dalsavia.games.client.model.KeyParams;
import com.dalsavia.games.client.model.KeyValueModel;
import com.dalsavia.games.social.userstorage.StorageKeyValueModel;
import com.dalsavia.games.util.ducktype.DuckTypeConvertor;
import com.wordnik.swagger.ApiException;

import java.util.ArrayList;
import java.util.List;

/**
 * Asynchronous task for validating user data
 */
public class PromoValidateUserData extends AsyncTask<Void, Void, Boolean> {

    /**
     * Callback that onPostExecute invokes on the UI thread with the validation result and the
     * jsonData string.
     */
    interface TTRDataObserver {
        public void ttrDataValidated(Boolean result, String jsonData);
    }

    /**
     * May stay null, in which case onPostExecute only logs the result.
     */
    TTRDataObserver                   ttrDataObserver   = null;
    /**
     * Starts empty and is handed to the observer as it is; it is package-visible, so same-package
     * code can set it before the task finishes.
     */
    String                            jsonData          = "";
    private String                    BSBID;
    private String                    GAMEID;
    private String                    GEO;
    private String                    appKey;

    /**
     * Game id and bsb id are read from PromoSingleton now, so later changes there are not seen by
     * this task. A null geo turns off the geo check in doInBackground, and key is the AES key used
     * for every encrypt and decrypt call.
     */
    PromoValidateUserData(TTRDataObserver observer, String geo, String key) {
        ttrDataObserver = observer;
        GAMEID = PromoSingleton.getInstance().getGameID();
        BSBID = PromoSingleton.getInstance().getBsbId();
        GEO = geo;
        this.appKey = key;
    }

    public TTRDataObserver getTtrDataObserver() {
        return ttrDataObserver;
    }

    public void setTtrDataObserver(TTRDataObserver ttrDataObserver) {
        this.ttrDataObserver = ttrDataObserver;
    }

    /**
     * Connect to server and fetch number of free sms that user can send to
     */
    void fetchFreeSMSCount(){
        try {
            GamecommonApi gc = new GamecommonApi();
            gc.setBasePath(PromoSingleton.getBasePath());

            // The config key is built from the game id, so a game id of 42 reads
            // "G_42.vfmaxinvite".
            KeyValueModel maxSMS = gc.get("G_"+GAMEID+".vfmaxinvite");
            StorageKeyValueModel keyValue = new StorageKeyValueModel(maxSMS);
            String retValue = keyValue.getBytevalue();
            // The cast succeeds only if the converted value is an Integer. A value of another
            // type, or null, throws, and the generic catch leaves the max recipient count in
            // PromoSingleton unchanged.
            int count = (Integer) DuckTypeConvertor.valueOf(retValue);
            Log.d("PromoConfigdata", "fetchFreeSMSCount:"+count);
            PromoSingleton.getInstance().setMaxReciepent(count);

        } catch (ApiException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Method to fetch user specific TTRData from server
     * and update actionList
     */
    boolean fetchTTRData(List<PromoAction> actionList) {
        try {
            // All lookups go in one batch: three fixed fields, then one field per action id. Every
            // field name and the bsb id are encrypted, while the game id is sent plain.
            PromoAES aes = new PromoAES();
            PromoApi pa = new PromoApi();
            pa.setBasePath(PromoSingleton.getBasePath());
            List<KeyParams> inKeyParams = new ArrayList<KeyParams>();

            // Encrypted once and reused in every KeyParams so that all entries name the same user.
            String encodedBsbId = aes.encryptData(BSBID, appKey);

            //Fetch Rewarded activity list
            KeyParams rewKeyParam = new KeyParams();
            rewKeyParam.setBsbId(encodedBsbId);
            rewKeyParam.setGameId(GAMEID);
            rewKeyParam.setField(aes.encryptData("rewarded", appKey));
            inKeyParams.add(rewKeyParam);

            //Fetch Application current versions
            KeyParams verKeyParam = new KeyParams();
            verKeyParam.setBsbId(encodedBsbId);
            verKeyParam.setGameId(GAMEID);
            verKeyParam.setField(aes.encryptData("version", appKey));
            inKeyParams.add(verKeyParam);

            //Fetch User free sms balance
            KeyParams smsKeyParam = new KeyParams();
            smsKeyParam.setBsbId(encodedBsbId);
            smsKeyParam.setGameId(GAMEID);
            smsKeyParam.setField(aes.encryptData("messagesleft", appKey));
            inKeyParams.add(smsKeyParam);

            //Get action count values for each activity
            for (PromoAction action : actionList) {
                KeyParams actionKeyParam = new KeyParams();
                actionKeyParam.setBsbId(encodedBsbId);
                actionKeyParam.setGameId(GAMEID);
                actionKeyParam.setField(aes.encryptData(action.getAid(), appKey));
                inKeyParams.add(actionKeyParam);
                Log.d("PromoApi", "GameId :"+GAMEID +" BsbId: "+encodedBsbId);
            }

            // A null response makes the method return false, so doInBackground stops validation.
            List<KeyParams> outKeyParams = pa.keyValue(inKeyParams);
            if (outKeyParams != null) {
                Log.d("PromoValidateUserData", "outKeyParams:" + outKeyParams.toString());

                for (KeyParams keyParamStatus : outKeyParams) {
                    // Field and value are decrypted in place. If decryption returns null, the
                    // encrypted text is kept, and such a field then matches none of the branches
                    // below.
                    String decodedData = aes.decryptData(keyParamStatus.getField(), appKey);
                    if (decodedData != null) {
                        keyParamStatus.setField(decodedData);
                    }
                    if (keyParamStatus.getValue() != null) {
                          // decodedData is reused here. When the value is non-null it holds the
                          // decrypted value, which is what the later parseLong calls read; if that
                          // decryption returns null, parseLong(null) throws.
                          decodedData = aes.decryptData(keyParamStatus.getValue(), appKey);
                          if (decodedData != null) {
                              keyParamStatus.setValue(decodedData);
                          }
                    } else {
                        Log.d("PromoValidateUserData", "value is not set on server: "+keyParamStatus.getField());
                    }
                    Log.d("PromoValidateUserData", "field:"+keyParamStatus.getField()+
                            "value: "+keyParamStatus.getValue());
                    if ("rewarded".equals(keyParamStatus.getField())) {
                        Log.d("PromoValidateUserData", "Inside rewarded field:" + keyParamStatus.getField() +
                                "value: " + keyParamStatus.getValue());
                        String rewardedActivities = keyParamStatus.getValue();
                        if (rewardedActivities != null) {
                            Log.d("PromoValidateUserData", "rewarded field:listActivityIds:" + rewardedActivities);
                            // The rewarded value is converted to a list of activity ids. Each id
                            // removes the matching action, and when several actions share an id
                            // only the last match is removed per rewarded id.
                            List<String> listActivityIds = (List) DuckTypeConvertor.valueOf(rewardedActivities);
                            listActivityIds = PromoUtils.ensureListDataType(listActivityIds);
                            if (listActivityIds != null && !listActivityIds.isEmpty()) {
                                Log.d("PromoValidateUserData", "rewarded field:listActivityIds:" + listActivityIds.toString() + " : " + listActivityIds.get(0));
                                for (String rewardedAid : listActivityIds) {
                                    PromoAction remove = null;
                                    for (PromoAction rewardedAction : actionList) {
                                        if (rewardedAction.getAid().contentEquals(rewardedAid)) {
                                            remove = rewardedAction;
                                            Log.d("PromoValidateUserData", "rewarded activity id: " + rewardedAid);
                                        }
                                    }
                                    if (remove != null) {
                                        Log.d("PromoValidateUserData", "rewarded activity removed:" + remove.getAid());
                                        // Removal happens after the inner loop ends, so actionList
                                        // is not changed while it is being iterated.
                                        actionList.remove(remove);
                                    }
                                }
                            } else {
                                Log.d("PromoValidateUserData", "rewarded activity list is null");
                            }
                        }
                    }else if ("messagesleft".equals(keyParamStatus.getField())) {
                        if (keyParamStatus.getValue() != null) {
                            // For example, a value of "5" sets max free SMS to 5. A non-numeric
                            // value throws into the outer catch, so the method returns false after
                            // the earlier entries are already applied.
                            long smsLeft = Long.parseLong(decodedData);
                            PromoSingleton.getInstance().setMaxFreeSMS((int)smsLeft);
                            Log.d("PromoValidateUserData", "smsLeft"+smsLeft);
                        }
                        Log.d("PromoValidateUserData", "User free sms: "+keyParamStatus.getValue());
                    }  else if  ("version".equals(keyParamStatus.getField())) {
                        // The version entry is only logged and does not change any action.
                        Log.d("PromoValidateUserData", "APP Current version: "+keyParamStatus.getValue());
                    } else {
                        try {
                            // Any other field is treated as an action id, and the first action
                            // with that id gets the server count. Counts for actions removed as
                            // rewarded find no match and are skipped.
                            for (PromoAction action : actionList) {
                                if (action.getAid().equals(keyParamStatus.getField())) {
                                    try {
                                        if (keyParamStatus.getValue() != null) {
                                            long actionCount = Long.parseLong(decodedData);
                                            action.setCount((int)actionCount);
                                            Log.d("PromoValidateUserData", "actionCount" + actionCount);
                                        }
                                        // The break sits inside the try, so a parse failure skips
                                        // it and the search goes on to later actions with the same
                                        // id.
                                        break;
                                    } catch(Exception e) {
                                        e.printStackTrace();;
                                    }
                                }
                            }
                        } catch(Exception e) {
                            e.printStackTrace();;
                        }
                    }
                }
                // True once every returned entry is processed, even when some values were absent
                // on the server.
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    void initActionListData(List<PromoAction> actionList, String gameId) {
        // Runs before the server fetch, so any action the server returns no count for keeps count
        // 0.
        for (PromoAction action : actionList) {
            action.setCount(0);
            action.setRedeemed(false);
        }
    }

    /**
     * Validate user data
     */
    @SuppressLint("DefaultLocale")
    @Override
    protected Boolean doInBackground(Void... arg0) {
        Log.d("PromoValidateUserData", "doInBackground");
        //If data is not fetched yet, give the data receiver a moment before checking again
        if (PromoSingleton.getInstance().getTtrAdData() == null) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        PromoData ttrAdData = PromoSingleton.getInstance().getTtrAdData();
        if (ttrAdData != null) {
            try {
                // All removals below act on this list object returned by getActions.
                List<PromoAction> actionList = ttrAdData.getActions();
                initActionListData(actionList, GAMEID);
                //fetch max number of free sms
                fetchFreeSMSCount();
                //fetch user specific data and remove rewarded activity from action list
                boolean userDataFetched = fetchTTRData(actionList);
                // If the fetch failed or the server returned nothing, validation stops with false.
                if(!userDataFetched){
                    return false;
                }
                /*
                 * LOGIC:
                 * 1. Check expiry dates: if dates are expired remove that activity from list
                 * 2. Check geo contraints
                 * 3. For install activities, check if the App is already installed.
                 */

                //VALIDATION TEST : start_date, end_date
                Log.d("PromoValidateUserData","action list: "+actionList.size());
                // Actions to drop are gathered here and removed after the loop, because removing
                // inside the for-each would throw ConcurrentModificationException.
                List<PromoAction> expiredActionList = new ArrayList<PromoAction>();
                for (PromoAction action : actionList) {
                    //check if dates are valid
                    if ( !PromoUtils.validateDates(PromoUtils.DATE_FORMAT, action.getStart_date(), action.getEnd_date())) {
                        expiredActionList.add(action);
                        Log.d("PromoValidateUserData", "expired activity id: " + action.getAid());
                    } else if (GEO != null) {
                        //check for GEO
                        List<String> geoList = action.getGeo();
                        if(geoList != null) {
                            if(!geoList.contains("NA")) {
                               // Matches GEO as given or upper-cased in the default locale. For
                               // example, GEO "us" keeps an action whose list is ["US"] and drops
                               // one whose list is ["DE"].
                               if( !geoList.contains(GEO) && !geoList.contains(GEO.toUpperCase())) {
                            	Log.d("PromoValidateUserData", "invalid geo: " + GEO);
                            	expiredActionList.add(action);
                               }
                            }
                        }
                    }
                }
                Log.d("PromoValidateUserData","expiredActionList size:"+expiredActionList.size());
                for (PromoAction expiredAction : expiredActionList) {
                    actionList.remove(expiredAction);
                }

                //VALIDATION TEST : INSTALL, UPDATE
                expiredActionList.clear();
                for (PromoAction action : actionList) {
                    // The first pipe-separated segment of info decides the type, so "Install|x" is
                    // an install action. An info made only of pipes splits to an empty array,
                    // which the length check guards against, and a null info throws into the outer
                    // catch.
                    String[] listOfStrings = action.getInfo().split("\\|");
                    boolean installActivity = false;
                    boolean updateActivity = false;
                    if(listOfStrings != null && listOfStrings.length > 0){
                        installActivity = listOfStrings[0].contains("Install");
                        updateActivity = listOfStrings[0].contains("Update");
                    }
                    if(installActivity || updateActivity) {
                        try {
                            Uri uri = Uri.parse(action.getData());
                            String appPackage = uri.getQueryParameter("id");
                            Log.d("PromoValidateUserData", "app package:" + appPackage);
                            // Only install actions whose app is already on the device are dropped.
                            // Update actions are logged and kept.
                            if (installActivity && appPackage != null && PromoUtils.isAppInstalled(PromoSingleton.getInstance().context, appPackage)) {
                                expiredActionList.add(action);
                                Log.d("PromoValidateUserData", "app laredy installed- invalid activity: " + action.getAid());

                            } else if (updateActivity) {
                                Log.d("PromoValidateUserData", "Update case unhandled");
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                Log.d("PromoValidateUserData","expiredActionList size:"+expiredActionList.size());
                for (PromoAction expiredAction : expiredActionList) {
                    actionList.remove(expiredAction);
                }
                expiredActionList.clear();

                // Reached only when every step above ran without an uncaught exception.
                return true;
            } catch (Exception e) {
               e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // The result is stored in PromoSingleton before the observer is called, so the observer
        // sees the updated flag.
        PromoSingleton.getInstance().setDataValidated(result);
        if (ttrDataObserver != null) {
            Log.d("PromoValidateUserData", "onPostExecute: " + result +" jsonData:"+jsonData);
            ttrDataObserver.ttrDataValidated(result, jsonData);
        } else {
            Log.d("PromoValidateUserData", "No Observer. onPostExecute: "+result);
        }

    }

}
