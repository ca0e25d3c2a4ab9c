/*
 * Shows Facebook's requests dialog for an open session and reports the outcome to an optional
 * FBListener. sendRequestDialog stops early with REQUEST_SESSION_ERROR when the session is closed.
 * Otherwise the dialog's completion callback sorts the result into success, cancel or network
 * error, shows a short toast and then notifies the listener.
 */
package com.dalsavia.games.social.impl.facebook;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

public class FBRequest {
    private static final String TAG = "FBREQUEST";
    
    private Context context = null;
    
    private FBListener listener = null;
    
    private Session session = null;
    
    /**
     * listener may be null, and every notify checks for that; session must be non-null, since
     * sendRequestDialog calls isOpened on it.
     */
    public FBRequest(Context context,FBListener listener,Session session) {
            this.context = context;
            this.listener = listener;
            this.session = session;
    }
    
    public void sendRequestDialog(Bundle params) {
            // A closed session returns before any dialog is built, so no toast is shown in this
            // case.
            if(session.isOpened() == false) {
                    Log.d(TAG, "Session is not opened");
                    if(listener != null) {
                            listener.onError(FBError.REQUEST_SESSION_ERROR,"Session is not opened");
                    }
                    return;
            }
        
            WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(context, session, params))
    					.setOnCompleteListener(new WebDialog.OnCompleteListener() {
			
							@Override
							public void onComplete(Bundle values, FacebookException error) {
					            if (error != null) {
					                // A FacebookOperationCanceledException counts as a user
					                // cancel; any other exception is reported as
					                // REQUEST_NETWORK_ERROR.
					                if (error instanceof FacebookOperationCanceledException) {
					                	Toast.makeText(context, "Request cancelled", Toast.LENGTH_SHORT).show();
					                	if(listener != null) {
			                                listener.onError(FBError.REQUEST_CANCELED,"Request Cancelled");
			                            }
					                } else {
					                	Toast.makeText(context, "Network Error", Toast.LENGTH_SHORT).show();
					                	if(listener != null) {
			                                listener.onError(FBError.REQUEST_NETWORK_ERROR,"Network Error"); 
			                            }
					                }
					            } else {
					                String requestId = values.getString("request");
					                // With no error, a missing request id also counts as a cancel,
					                // so success needs the id, and that id is what onSuccess
					                // receives.
					                if (requestId != null) {
					                	Toast.makeText(context, "Request sent", Toast.LENGTH_SHORT).show();
					                	if(listener != null) {
							            	listener.onSuccess(requestId);
							            }
					                } else {
					                	Toast.makeText(context, "Request cancelled", Toast.LENGTH_SHORT).show();
					                	if(listener != null) {
			                                listener.onError(FBError.REQUEST_CANCELED,"Request Cancelled"); 
			                            }
					                }
					            }
							}
    					}).build();
    		requestsDialog.show();
    }
}
