/*
 * Handles incoming push-message broadcasts. Type "gifts" adds to a stored gift count and keeps up
 * to three sender names in the "MyGiftsFile" preferences, with no notification shown. Type
 * "broadcast" with a uri posts a notification, but only while "isNotificationOn" (default true) is
 * set. That notification opens the zenmevel activity for uri "shiva", or a browsable view of the
 * uri otherwise. sendGcmMsg builds a gift message with the same keys and sends it to the given ids
 * through MessagingApi.
 */
package com.tms.zenmevel;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalsavia.games.client.MessagingApi;
import com.dalsavia.games.client.model.MessagingKey;
import com.dalsavia.games.client.model.MessagingOperationResultSummary;
import com.dalsavia.games.tango.shiva.R;
import com.tms.zenmevel.logger.DebugLogger;
import com.wordnik.swagger.ApiException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GcmHandler  extends BroadcastReceiver {
	static final String TAG = "GCMHandler";
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	public static final String PREFS_NAME = "MyGiftsFile";
	Context ctx;
	private boolean notificationsOn;

	/**
	 * Blocks the calling thread while it downloads and decodes the image. Returns null on
	 * IOException, and also when BitmapFactory cannot decode the data.
	 */
	public static Bitmap getBitmapFromURL(String strURL) {
	    try {
	        URL url = new URL(strURL);
	        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	        connection.setDoInput(true);
	        connection.connect();
	        InputStream input = connection.getInputStream();
	        Bitmap myBitmap = BitmapFactory.decodeStream(input);
	        input.close();
	        connection.disconnect();
	        return myBitmap;
	    } catch (IOException e) {
	    e.printStackTrace();
	        return null;
	    }
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {
		
		DebugLogger.LogEvents(TAG, "OnRecieve");
         // Stored in a field because sendNotification reads ctx; it has to be set before that
         // call.
         ctx = context;
          
		  DebugLogger.LogEvents(TAG, "handling the gifts ");
		  
		  SharedPreferences settings = ctx.getSharedPreferences("Notification_Settings", Context.MODE_PRIVATE);
		  // The setting is read again for each broadcast, so a change applies to the next message.
		  notificationsOn = settings.getBoolean("isNotificationOn", true);
		  sendNotification(intent.getExtras());
     }
    
    private void sendNotification(Bundle b) {
    	Log.i(TAG, "Send Notifications");
// A message with no "count" extra counts as one gift. A non-numeric count makes parseInt throw
// NumberFormatException out of onReceive.
int multipleCount = 1;
    	
SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		  int giftcount = 0;
		  
		  
	String user1,user2,user3 ;
	String count = b.getString("count");
	
	if (count != null) {
	multipleCount = Integer.parseInt(count);
}

		  
		    String type = b.getString("type");
		    String uri = b.getString("uri");
		    if (type != null && type.equalsIgnoreCase("gifts")) {

		  giftcount = settings.getInt("giftcount", 0);
		  user1 = settings.getString("user1", "");
		  user2 = settings.getString("user2", "");
		  user3 = settings.getString("user3", "");
		  SharedPreferences.Editor editor = settings.edit();
		  // With a stored count of 0 and count "1" the total is 1, so the sender fills user1 and
		  // clears the other slots. A stored 1 gives 2, which fills user2. Any total of 3 or more
		  // overwrites user3. A stored 0 with count "2" jumps straight to 2 and leaves user1 as it
		  // was.
		  giftcount = giftcount + multipleCount;
		
		  if (giftcount == 1) {
			  user1 = b.getString("username");
			  user2 = user3 = "";
			  
			  
			  editor.putString("user1", user1);
			  editor.putString("user2", user2);
			  editor.putString("user3", user3);
		}
		else if (giftcount == 2) {
			user2 = b.getString("username");
			user3 = "";
			
		editor.putString("user2", user2);
		editor.putString("user3", user3);
		}
		
		else{
			
			 user3 = b.getString("username");
			 editor.putString("user3", user3);
		}

		editor.putInt("giftcount", giftcount);
		// The latest sender, message and title are stored whichever slot was filled; "tittle" is
		// the key sendGcmMsg puts in the payload.
		editor.putString("username", b.getString("username"));
		editor.putString("message", b.getString("message"));
		editor.putString("tittle", b.getString("tittle"));

		// commit writes synchronously, before onReceive returns.
		editor.commit();
			
		    }
		    
		    else if( type != null && uri != null && type.equalsIgnoreCase("broadcast") && notificationsOn)
		    {
    	

        mNotificationManager = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = null ;
         
        // "shiva" is compared ignoring case; any other uri is opened through an ACTION_VIEW
        // intent.
        if(uri.equalsIgnoreCase("shiva") )
        {
	        Intent intent = new Intent(ctx,zenmevel.class);
	        contentIntent = PendingIntent.getActivity(ctx, 0, intent, 0);
        } 
        else
        {
	        Intent viewIntent = new Intent();
	        viewIntent.setAction(Intent.ACTION_VIEW);
	        viewIntent.setData(Uri.parse(uri));
	        viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
	        contentIntent = PendingIntent.getActivity(ctx, 0, viewIntent, 0);
        }
		        
		        // The sender's username becomes the notification's body text.
		        String msg = b.getString("username");
		      
				NotificationCompat.Builder mBuilder =
			            new NotificationCompat.Builder(ctx)
			            .setSmallIcon(R.drawable.icon)
			            .setContentTitle(b.getString("tittle"))
			        	.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
			        	.setContentText(msg);
				 
				 mBuilder.setOnlyAlertOnce(true);
	             mBuilder.setAutoCancel(true);
	             mBuilder.setContentIntent(contentIntent);

				// With the fixed NOTIFICATION_ID, each new broadcast replaces the shown
				// notification rather than adding another. setOnlyAlertOnce stops repeat alerts
				// while it is still shown.
				mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		    }
    }
    
    
    
    public static final int NOTIFICATION_ID = 1;
    
     
    /**
     * Runs on the caller's thread. The payload sets "type" to "gifts", so receivers route it into
     * the gift-counting branch of sendNotification. API and other exceptions are logged and not
     * rethrown.
     */
    public void sendGcmMsg(List<String> bsbIds,String username){
		Log.i(TAG, "Send");
		
		Map<String,String> message = new HashMap<String,String>();
		message.put("username", username);
		message.put("message", "has sent you a gift in Shiva!");
		message.put("tittle", "Shiva: The Time Bender");
		message.put("type", "gifts");
		
		  String projectId = "YOUR_GCM_PROJECT_ID";
		  
		  MessagingKey messagingKey = new MessagingKey();
		  messagingKey.setBsbKey(bsbIds);
		  messagingKey.setMessage(message);
		  messagingKey.setProjectId(projectId);
		  
		     MessagingApi msgApi = new MessagingApi();
			// The analytics event is logged before sending, whatever the send's outcome.
			zenmevel.logEventWithSingleParameter("gcm", 1.0);
				zenmevel.LogStates();
				try {
					MessagingOperationResultSummary msgResult = msgApi.sendVerboseNotificationMessage_json(messagingKey);
					Log.i(TAG, "Sent the notification: "+ msgResult);
				} catch (ApiException e) {
					Log.i(TAG, "Exception while sending the notification: "
							+e.getMessage());
					e.printStackTrace();
				} catch(Exception e)
				{
					e.printStackTrace();
				}
	}

}
