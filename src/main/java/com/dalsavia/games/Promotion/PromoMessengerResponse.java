/*
 * Holds the recipients a messaging call succeeded and failed for. Both lists start empty, so the
 * getters return non-null until a setter stores whatever list it is given, null included.
 */
package com.dalsavia.games.Promotion;

import java.util.ArrayList;
import java.util.List;

public class PromoMessengerResponse {
	private List<String> successfulMsisdns;
    private List<String> unsuccessfulMsisdns;
    
    public PromoMessengerResponse()
    {
    	successfulMsisdns = new ArrayList<String>();
    	unsuccessfulMsisdns = new ArrayList<String>();
    }
    
	List<String> getSuccessfulMsisdns() {
		return successfulMsisdns;
	}
	void setSuccessfulMsisdns(List<String> successfulMsisdns) {
		this.successfulMsisdns = successfulMsisdns;
	}
	List<String> getUnsuccessfulMsisdns() {
		return unsuccessfulMsisdns;
	}
	void setUnsuccessfulMsisdns(List<String> unsuccessfulMsisdns) {
		this.unsuccessfulMsisdns = unsuccessfulMsisdns;
	}
}
