/*
 * Uploads an image file to Facebook through the active session and reports the outcome to an
 * optional FbPicPosted listener. postPhoto decodes the file into a Bitmap, builds an upload
 * request with a callback, and runs it asynchronously. The callback calls onErrorOfPicPost when
 * the response carries an error and onSuccessfulPost otherwise. When there is no active session
 * nothing is sent and the listener is not called.
 */
package com.tms.zenmevel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.tms.zenmevel.logger.DebugLogger;

public class FbPostPhoto 
{
	/**
	 * The callback reads this field only when the request completes, so a listener set after
	 * postPhoto but before completion still receives the result.
	 */
	private FbPicPosted fbPicPosted;
	private String TAG = "FbPostPhoto";

	public FbPicPosted getFbPicPosted() {
		return fbPicPosted;
	}

	public void setFbPicPosted(FbPicPosted fbPicPosted) {
		this.fbPicPosted = fbPicPosted;
	}
	

	public void postPhoto(String fileName)
	{
	    
	    Session session = Session.getActiveSession();

	    if (session != null){

	        Bitmap image = BitmapFactory.decodeFile(fileName);	        

	        // Runs later, when the asynchronous request completes; the null checks let postPhoto
	        // work without a listener.
	        Request.Callback callback= new Request.Callback() {
	            @Override
	            public void onCompleted(Response response) 
	            {
	            	DebugLogger.LogEvents(TAG, response.toString());
	                FacebookRequestError error = response.getError();
	                if (error != null) 
	                {
	                	Log.i(TAG, "JSON not posted "+error.getErrorMessage());
	                	
	                	if (fbPicPosted!= null) {
	                		fbPicPosted.onErrorOfPicPost();
						}
	                    

	                } else 
	                {
	                	if (fbPicPosted!= null) {
	                		fbPicPosted.onSuccessfulPost();
						}
	                    
	                    Log.i(TAG,"JSON posted ");
	                    
	                }    
	            }
	        };

	        Request request = Request.newUploadPhotoRequest(session, image, callback);
	        request.executeAsync();

	         } 
	         else
	         {
	        	 DebugLogger.LogEvents(TAG, "Session not open");
			}
	      }
	
	/**
	 * A listener gets exactly one of these calls for each upload request that completes.
	 */
	public interface FbPicPosted
	{

		public void onSuccessfulPost() ;

		public void onErrorOfPicPost();
		
	}
}
