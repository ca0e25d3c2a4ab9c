/*
 * Sends promotional text messages to the promotion API on a background thread as an Android
 * AsyncTask, then reports the outcome to a PromoMessageResponseHandler. The constructor picks the
 * mode: the contacts-and-text constructor sets BULK, and the name-value constructor sets SINGLE.
 * doInBackground dispatches on that mode, stores the API reply in the response field, and returns
 * whether the send completed without throwing. onPostExecute then runs on the UI thread: it
 * decodes that reply, lowers the free SMS count kept in PromoSingleton, and calls the handler. As
 * an AsyncTask, each instance can be executed once.
 */
package com.dalsavia.games.Promotion;

import android.os.AsyncTask;
import android.util.Log;

import com.dalsavia.games.client.PromoApi;
import com.dalsavia.games.client.model.MessagingKey;
import com.dalsavia.games.client.model.MessagingOperationResultSummary;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PromoMessenger extends AsyncTask<String, Integer, Boolean> {
	
	/**
	 * Selects the send path in doInBackground; only SINGLE and BULK have one, so MULTI and MAX
	 * fall to the default branch and report false.
	 */
	public enum PromoMessengerType {
		SINGLE,
        MULTI,
        BULK,
        MAX
    }
	
	private PromoSenderInfo senderInfo;
    private Map<String, String> nameValuePairs;
    List<String> contacts;
    String msgData;
    String activityId;
    private boolean status = false;
    String fromGame;
    String toGame;
    private PromoMessengerType apiType;
    /**
     * Written by the send methods on the background thread and read in onPostExecute once the
     * background result is delivered.
     */
    private MessagingOperationResultSummary response;
    private PromoMessageResponseHandler responseHandler;

    /**
     * Sender identity passed to the API; as a non-static inner class, an instance can only be
     * created through an existing PromoMessenger.
     */
    public class PromoSenderInfo {
        String bsbID;
        String name;
        String phone;
		String getBsbID() {
			return bsbID;
		}
		void setBsbID(String bsbid) {
			this.bsbID = bsbid;
		}
		String getName() {
			return name;
		}
		void setName(String name) {
			this.name = name;
		}
		String getPhone() {
			return phone;
		}
		void setPhone(String phone) {
			this.phone = phone;
		}
    }
    
    /**
     * Called on the UI thread; the code here always passes null to onResponseFailed.
     */
    interface PromoMessageResponseHandler {
    	void onResponseSuccess(PromoMessengerResponse response);
    	void onResponseFailed(PromoMessengerResponse response);
    }
    
    /**
     * Bulk mode: every contact and the text data are encrypted and sent in one request; contacts
     * must be non-null or the send returns false.
     */
    public PromoMessenger(PromoSenderInfo senderInfo, String fromGame, String toGame, String activityId, List<String> contacts, String data, PromoMessageResponseHandler resp) {
    	this.senderInfo = senderInfo;
    	this.fromGame = fromGame;
    	this.toGame = toGame;
    	this.activityId = activityId;
    	nameValuePairs = null;
    	this.contacts = contacts;
    	msgData = data;
    	apiType = PromoMessengerType.BULK;
    	responseHandler = resp;
    	response = null;
    }
    
    /**
     * Single mode: one request is built from sender info, fromGame, toGame and activityId, with no
     * contacts or text set.
     */
    public PromoMessenger(PromoSenderInfo senderInfo, String fromGame, String toGame, String activityId, Map<String, String> nameValuePair, PromoMessageResponseHandler resp) {
    	this.senderInfo = senderInfo;
    	this.fromGame = fromGame;
    	this.toGame = toGame;
    	this.activityId = activityId;
    	this.nameValuePairs = nameValuePair;
    	this.contacts = null;
    	msgData = null;
    	apiType = PromoMessengerType.SINGLE;
    	responseHandler = resp;
    	response = null;
    }
    
    /**
     * Copies both MSISDN lists from the API summary into a new PromoMessengerResponse, keeping the
     * list objects the summary returns.
     */
    PromoMessengerResponse decodeApiResponse(MessagingOperationResultSummary promoResponse) {
    	PromoMessengerResponse decodedResponse = new PromoMessengerResponse();
    	decodedResponse.setSuccessfulMsisdns(promoResponse.getSuccessfulMsisdns());
    	decodedResponse.setUnsuccessfulMsisdns(promoResponse.getUnsuccessfulMsisdns());
    	return decodedResponse;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {   
        // Any exception here, including from the handler callbacks, is printed and swallowed.
        try {
            super.onPostExecute(result);
            Log.d("PromoAsyncCaller", "onPostExecute: " +result);
            if(result)
            {
            	PromoMessengerResponse decodedResp = decodeApiResponse(response);
            	// Update Settings for Total Free SMS
            	if(decodedResp.getSuccessfulMsisdns().size() > 0) {
            		// Deducts one free SMS per successful recipient, clamped at zero: 5 left with
            		// 3 successes stores 2, while 5 left with 7 successes gives -2, stored as 0.
            		int totalSms = PromoSingleton.getInstance().getMaxFreeSMS();
            		totalSms -= decodedResp.getSuccessfulMsisdns().size();
            		if(totalSms < 1) 
            			totalSms = 0;
            		PromoSingleton.getInstance().setMaxFreeSMS(totalSms);
            	}
            	
            	// A decoded response is reported through onResponseSuccess, none through onResponseFailed.
            	if(decodedResp != null && responseHandler != null) {
                	Log.d("PromoAsyncCaller", "PromoMessengerResponse: status: successfulMSISDN:"+decodedResp.getSuccessfulMsisdns().toString() +" unsuccessfulMSISDN:"+decodedResp.getUnsuccessfulMsisdns().toString());
                	responseHandler.onResponseSuccess(decodedResp);
            	} else if(responseHandler != null) {
            		responseHandler.onResponseFailed(null);
            	}
            }
            else
            {
            	// Background failure: either the send threw or the mode had no send path.
            	if(responseHandler != null)
        			responseHandler.onResponseFailed(null);
            }       
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Boolean doInBackground(String... params)
    {
        try
        {
            // A new API client for each run, pointed at the base path configured in
            // PromoSingleton.
            PromoApi api = new PromoApi();
            api.setBasePath(PromoSingleton.getBasePath());

            switch (apiType) {
                case SINGLE:
                    status = sendSingleMessage(api);
                    break;

                case BULK:
                    status = sendBulkMessages(api);
                    break;

                default:
                    status = false;
                    break;
            }
        } catch(Exception ex) {
            // Exceptions from client setup land here; both send methods catch their own and return
            // false.
            ex.printStackTrace();
            Log.e("PromoAsyncCaller", "failed");
            status = false;
        }
        return status;
    }

    boolean sendSingleMessage(PromoApi api) {
        try
        {
            // Sender details and ids go as plain values here, unlike the bulk path; the remaining
            // twenty arguments are passed as null.
            response = api.sendTextMessage(senderInfo.getBsbID(), senderInfo.getName(), 
            		senderInfo.getPhone(), fromGame, activityId, toGame, 
            		null, null, null, null, 
            		null, null, null, 
            		null, null, null, 
            		null, null, null, null, 
            		null, null, null, 
            		null, null, null);
        
            return true;
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    boolean sendBulkMessages(PromoApi api) {
    	try
        {
    		// Every field except the game id is encrypted with PromoAES under the key from
    		// PromoSingleton.getTtrKey() before being put in the MessagingKey.
    		MessagingKey key = new MessagingKey();
    		
    		PromoAES aes = new PromoAES();

    		key.setActivityId(aes.encryptData(activityId, PromoSingleton.getInstance().getTtrKey()));
    		key.setSenderId(aes.encryptData(senderInfo.getBsbID(), PromoSingleton.getInstance().getTtrKey()));
    		key.setSenderName(aes.encryptData(senderInfo.getName(), PromoSingleton.getInstance().getTtrKey()));
    		key.setSenderMsisdn(aes.encryptData(senderInfo.getPhone(), PromoSingleton.getInstance().getTtrKey()));
    		key.setGameId(fromGame);
    		key.setToGame(aes.encryptData(toGame, PromoSingleton.getInstance().getTtrKey()));
    		
    		List<String> encryptedContacts = new ArrayList<String>();
			// One encrypted entry per contact, in the same order; a null contacts list throws
			// here, and the method returns false.
			for(String contact : contacts) {
				encryptedContacts.add(aes.encryptData(contact, PromoSingleton.getInstance().getTtrKey()));
			}
    		key.setMsisdns(encryptedContacts);
    		
    		key.setTextmessage(aes.encryptData(msgData, PromoSingleton.getInstance().getTtrKey()));

    		Log.e("Promo_sendBulkMessages", "MessagingKey:"+key.toString());
    		
            response = api.sendTextMessage_json_bulk(key);
            Log.d("Promo_sendBulkMessages", "message response:"+response);
            return true;
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

	/**
	 * Takes effect only if called before the task runs, since the send methods read senderInfo in
	 * doInBackground.
	 */
	public void setSenderInfo(PromoSenderInfo senderInfo) {
		this.senderInfo = senderInfo;
	}
    
}
