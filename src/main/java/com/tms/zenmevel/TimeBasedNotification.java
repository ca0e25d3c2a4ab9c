/*
 * Shows at most one local gift notification per day, driven by the "MyGiftsFile" preferences. On
 * each intent it checks the hour, the stored gift count, the day of the last notification and the
 * user's on/off setting. When all of these pass, it builds a big-text notification and tries to
 * add a downloaded big picture. It then records today's day of year so later intents that day are
 * skipped.
 */
package com.tms.zenmevel;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.dalsavia.games.tango.shiva.R;
import com.google.analytics.tracking.android.Log;
import com.tms.zenmevel.logger.DebugLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

public class TimeBasedNotification extends IntentService {

	private NotificationManager mNotificationManager;
	private static final int NOTIFICATION_ID = 1;
	/**
	 * Separate from the preferences used by RefreshTokenService; it holds giftcount, dayofYear and
	 * the message text.
	 */
	private static final String PREFS_NAME = "MyGiftsFile";
	
	/**
	 * Returns null on an I/O failure. Otherwise it returns whatever BitmapFactory decodes from the
	 * stream.
	 */
	public static Bitmap getBitmapFromURL(String strURL) {
		try {
			URL url = new URL(strURL);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			return BitmapFactory.decodeStream(input);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public TimeBasedNotification() {
		super("TimeBasedNotification");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// only show notification at particular time of day.
		Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int dayofYear = cal.get(Calendar.DAY_OF_YEAR);

		DebugLogger.setisDebug(true);
		DebugLogger.LogEvents("the hour", "" + hour);

		SharedPreferences settings = getApplicationContext()
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		int giftcount = settings.getInt("giftcount", 0);// reads the no of gifts
														// available in the
														// user's pool
		int day = settings.getInt("dayofYear", -1);
		
		SharedPreferences notificationSettings = getSharedPreferences("Notification_Settings", Context.MODE_PRIVATE);
		// The notification is on by default when the user has never set this flag.
		boolean isNotificationOn = notificationSettings.getBoolean("isNotificationOn", true);
		
		// The strict bounds mean only hour 19 passes. Comparing day with dayofYear limits the
		// notification to once per day of year.
		if (hour > 18 && hour < 20 && giftcount > 0 && day != dayofYear && isNotificationOn) {

			String username = settings.getString("username", "");
			String message = settings.getString("message", "");
			String title = settings.getString("tittle", "");

			mNotificationManager = (NotificationManager) getApplicationContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);

			// Tapping the notification opens the zenmevel activity; setAutoCancel below then
			// removes it.
			PendingIntent contentIntent = PendingIntent.getActivity(
					getApplicationContext(), 0, new Intent(
							getApplicationContext(), zenmevel.class), 0);

			String msg = username +" " +message;
			
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					getApplicationContext())
					.setSmallIcon(R.drawable.icon) // Status bar icon
					.setContentTitle(title) // Expanded title
					.setStyle(new NotificationCompat.BigTextStyle()
							.bigText(msg))// Bigtext for expanded message
					.setContentText(msg); // Expanded message

			mBuilder.setOnlyAlertOnce(true);
			mBuilder.setAutoCancel(true);
			mBuilder.setContentIntent(contentIntent);

			// A failed image load is caught, so the text-only notification is still posted.
			try {
				NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle();
				bigPicStyle
						.bigPicture(GcmHandler
								.getBitmapFromURL("https://assets.example/shiva/Tango/NotificationBg.png"));
				bigPicStyle
						.setBigContentTitle("Shiva:The Time Bender");
				mBuilder.setStyle(bigPicStyle);

			} catch (Exception ex) {
				Log.v("image could not be loaded");
			}
			// The fixed id makes each new notification replace the previous one instead of
			// stacking.
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

			// Stored only after notify, so a failed run leaves the day unmarked and a later intent
			// can try again.
			SharedPreferences.Editor edit = settings.edit();
			edit.putInt("dayofYear", dayofYear);
			edit.commit();

		}
	}
}
