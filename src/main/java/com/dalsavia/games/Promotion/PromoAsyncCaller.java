/*
 * Sends one promotion request off the UI thread and reports the decoded result. The caller creates
 * this task with a request map, a handler and an api type, then executes it. doInBackground checks
 * the map, picks the install, update or redeem call on PromoApi, and stores the raw result in the
 * response field. onPostExecute then runs on the UI thread, decrypts that result and calls the
 * handler. The response field is the hand-off between the two stages and is read only after
 * doInBackground has finished.
 */
package com.dalsavia.games.Promotion;

import android.os.AsyncTask;
import android.util.Log;

import com.dalsavia.games.client.PromoApi;
import com.dalsavia.games.client.model.GamePromotionResultModel;

import java.util.Map;

public class PromoAsyncCaller extends AsyncTask<String, Integer, Boolean> {

    /**
     * Selects the call that doInBackground makes. MAX has no case there, so it makes the task
     * report failure.
     */
    public enum PromoApiType {
        INSTALL,
        UPDATE,
        REDEEM,
        MAX,}

    /**
     * Holds the request fields under PromoTokens keys; each send method reads only the keys its
     * own call needs.
     */
    private Map<String, String> nameValuePairs;
    private PromoResponseHandler responseHandler;
    /**
     * Set by a send method on the background thread; null until then.
     */
    private GamePromotionResultModel response;

    /**
     * Result of the background stage, which doInBackground returns. It stays false unless a send
     * call completes without throwing.
     */
    private boolean status = false;

    private PromoApiType apiType;

    public PromoAsyncCaller(Map<String,String> nameValuePair, PromoResponseHandler resp, PromoApiType apiType) {
        this.nameValuePairs = nameValuePair;
        this.responseHandler = resp;
        this.response = null;
        this.apiType = apiType;
    }

    /**
     * Each encrypted field of the server result is decrypted with the PromoSingleton key. A field
     * that is missing, or that decrypts to null, stays null in the returned object. Status code,
     * reward quantity and activity count are parsed as numbers. A decrypted value such as "abc"
     * makes the parse throw, and onPostExecute catches and prints that exception without calling
     * the handler.
     */
    PromoApiResponse decodeApiResponse (GamePromotionResultModel promoResponse) {
        PromoAES aes = new PromoAES();
        String appKey = PromoSingleton.getInstance().getTtrKey();
        PromoApiResponse decodedResponse = new PromoApiResponse();
        String encodedData;
        String decodedRawData;
        if ((encodedData = promoResponse.getStatusCode()) != null) {
            decodedRawData = aes.decryptData(encodedData, appKey);
            if (decodedRawData != null) {
                decodedResponse.setStatusCode(Integer.parseInt(decodedRawData));
            }
        }
        if ((encodedData = promoResponse.getStatus()) != null) {
            decodedRawData = aes.decryptData(encodedData, appKey);
            if (decodedRawData != null) {
                decodedResponse.setStatus(decodedRawData);
            }
        }
        if ((encodedData = promoResponse.getStatusDescription()) != null) {
            decodedRawData = aes.decryptData(encodedData, appKey);
            if (decodedRawData != null) {
                decodedResponse.setStatusDescription(decodedRawData);
            }
        }
        if ((encodedData = promoResponse.getRewardType()) != null) {
            decodedRawData = aes.decryptData(encodedData, appKey);
            if (decodedRawData != null) {
                decodedResponse.setRewardType(decodedRawData);
            }
        }
        if ((encodedData = promoResponse.getRewardType()) != null) {
            decodedRawData = aes.decryptData(encodedData, appKey);
            if (decodedRawData != null) {
                decodedResponse.setRewardType(decodedRawData);
            }
        }
        if ((encodedData = promoResponse.getActivityId()) != null) {
            decodedRawData = aes.decryptData(encodedData, appKey);
            if (decodedRawData != null) {
                decodedResponse.setActivityId(decodedRawData);
            }
        }
        if ((encodedData = promoResponse.getActivityId()) != null) {
            decodedRawData = aes.decryptData(encodedData, appKey);
            if (decodedRawData != null) {
                decodedResponse.setActivityId(decodedRawData);
            }
        }
        if ((encodedData = promoResponse.getRewardQty()) != null) {
            decodedRawData = aes.decryptData(encodedData, appKey);
            if (decodedRawData != null) {
                decodedResponse.setRewardQty(Integer.parseInt(decodedRawData));
            }
        }
        if ((encodedData = promoResponse.getActivityCount()) != null) {
            decodedRawData = aes.decryptData(encodedData, appKey);
            if (decodedRawData != null) {
                long actionCount = Long.parseLong(decodedRawData);
                decodedResponse.setActivityCount(actionCount);
            }
        }

        return decodedResponse;
    }

    /**
     * Only a decoded status code of exactly 200 counts as success. A code such as 404, or a
     * missing code, goes to onResponseFailed with the decoded object. A false result from the
     * background stage goes to onResponseFailed with null.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        try {
            super.onPostExecute(result);
            Log.d("PromoAsyncCaller", "onPostExecute: " + result);
            if (result) {
                PromoApiResponse decodedResp = decodeApiResponse(response);
                if (decodedResp != null) {
                    Log.d("PromoAsyncCaller", "PromoApiResponse: stattus:" + decodedResp.getStatus() + " activtyid:" + decodedResp.getActivityId() +
                            " rewardqty:" + decodedResp.getRewardQty() + " rewardType:" + decodedResp.getRewardType() +
                            " Description:" + decodedResp.getStatusDescription() + " rewardcount:" + decodedResp.getActivityCount() +
                            " statusCode:" + decodedResp.getStatusCode());
                    // A status code that is missing or could not be decoded is null and counts as
                    // a failure.
                    if (decodedResp.getStatusCode() != null && decodedResp.getStatusCode() == 200) {
                        this.responseHandler.onResponseSuccess(decodedResp);
                    } else {
                        this.responseHandler.onResponseFailed(decodedResp);
                    }
                } else {
                    this.responseHandler.onResponseFailed(null);
                }
            } else {
                this.responseHandler.onResponseFailed(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The params argument is not read; all input comes from the constructor. A null or empty map
     * fails at once, before any PromoApi call.
     */
    @Override
    protected Boolean doInBackground(String... params) {
        try {
            if (nameValuePairs == null || nameValuePairs.isEmpty()) {
                Log.e("PromoAsyncCaller", "nameValuePairs: empty");
                return false;
            }
            PromoApi pa = new PromoApi();
            PromoSingleton.getInstance();
            // Each task makes its own PromoApi, pointed at the base path kept in PromoSingleton.
            pa.setBasePath(PromoSingleton.getBasePath());
            switch (apiType) {
                case INSTALL:
                    this.status = sendInstallResponse(pa);
                    break;
                case UPDATE:
                    this.status = sendUpdateResponse(pa);
                    break;
                case REDEEM:
                    this.status = sendRedeemResponse(pa);
                    break;
                default:
                    this.status = false;
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("PromoAsyncCaller", "failed");
            this.status = false;
        }
        return this.status;
    }

    /**
     * Returns false only if the call throws. A call that completes counts as sent, and the
     * server's status code is judged later in onPostExecute.
     */
    boolean sendInstallResponse(PromoApi pa) {
        try {
            response = pa.installActivity(nameValuePairs.get(PromoTokens.SENDERBSBID),
                    nameValuePairs.get(PromoTokens.SENDERDEVICEID),
                    nameValuePairs.get(PromoTokens.SENDERGAMEID),
                    nameValuePairs.get(PromoTokens.RECEIVERBSBID),
                    nameValuePairs.get(PromoTokens.RECEIVERDEVICEID),
                    nameValuePairs.get(PromoTokens.RECEIVERGAMEID),
                    nameValuePairs.get(PromoTokens.ACTIVITYID));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Update requests carry only the sender fields and the activity id, which matches the map
     * built by the update branch of getInstallresponse.
     */
    boolean sendUpdateResponse(PromoApi pa) {
        try {
            response = pa.updateActivity(nameValuePairs.get(PromoTokens.SENDERBSBID),
                    nameValuePairs.get(PromoTokens.SENDERDEVICEID),
                    nameValuePairs.get(PromoTokens.SENDERGAMEID),
                    nameValuePairs.get(PromoTokens.ACTIVITYID));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Keys absent from the map, such as an unset city, are passed to redeemActivity as null.
     */
    boolean sendRedeemResponse(PromoApi pa) {
        try {
            response = pa.redeemActivity(nameValuePairs.get(PromoTokens.SENDERBSBID),
                    nameValuePairs.get(PromoTokens.SENDERDEVICEID),
                    nameValuePairs.get(PromoTokens.SENDERGAMEID),
                    nameValuePairs.get(PromoTokens.SENDERMSISDN),
                    nameValuePairs.get(PromoTokens.SENDERGEO),
                    nameValuePairs.get(PromoTokens.SENDERCITY),
                    nameValuePairs.get(PromoTokens.SENDERNWVENDOR),
                    nameValuePairs.get(PromoTokens.SENDERSIMTYPE),
                    nameValuePairs.get(PromoTokens.REWARDQTY),
                    nameValuePairs.get(PromoTokens.ACTIVITYID));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    //Response handler for results fromm server
    interface PromoResponseHandler {
        /**
         * Called on the UI thread with the decoded result when its status code is 200.
         */
        void onResponseSuccess(PromoApiResponse response);
        /**
         * Called with the decoded result for any other status code, or with null when the
         * background stage failed.
         */
        void onResponseFailed(PromoApiResponse response);
    }

}
