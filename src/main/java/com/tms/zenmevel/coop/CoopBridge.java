/*
 * Loads a co-op campaign config, keeps the player's contribution counters, and pushes them to a
 * shared server counter with compare-and-set. init must run first. It stores the Activity that
 * every preferences and resource lookup uses, and restores the counters from the "localCache"
 * preferences into CoopUser. It then loads the config from the cached JSON file, or, failing that,
 * fetches it and writes the cache and the assets. updateScore adds a delta to the in-memory
 * counters at once and starts CoopCompareAndSetAsynctask, which calls compareNSetCount on a
 * background thread. compareNSetCount writes the server value plus the whole unsent delta, saves
 * the counters on every outcome and reports through the callbacks given to init.
 */
package com.tms.zenmevel.coop;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.dalsavia.games.client.GametournamentApi;
import com.dalsavia.games.client.model.KeyValueModel;
import com.dalsavia.games.social.util.NetConnection;
import com.google.gson.Gson;
import com.tms.zenmevel.logger.DebugLogger;
import com.wordnik.swagger.ApiException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class CoopBridge {

	private static final String TAG = "CoopBridge";
	/**
	 * Set by init; getKey, flushData and compareNSetCount dereference it, so they need init to
	 * have run.
	 */
	private static Activity activity = null;
	/**
	 * Last counter value decoded from the server by getValueOnServer; compareNSetCount uses it as
	 * the expected value and sets it to "0" after each compare-and-set reply.
	 */
	private static String valueOnServer;
	public static CoopCompareNSetCallbacks callbacks;
	private static boolean isFileReady = false;
	/**
	 * Set only by readFromFileAndBuildConfig when the cached JSON file was read; it picks which
	 * branch init takes.
	 */
	private static boolean localFileReady = false;
	
	/*
	 * calls from the game code
	 */

	/**
	 * init function which the game code will have to call so that the implicit stuff can be
	 * taken care by the jar
	 * @param ref
	 * @param callback
	 * @param filename
	 * should be the absolute path of the file
	 * @param plistpath
	 * should be the absolute path of the file
	 * @param imagepath
	 * should be absolute path of the file
	 */
	public static void init(Activity ref, CoopCompareNSetCallbacks callback, String filename, String plistpath, String imagepath)
	{
		DebugLogger.LogEvents(TAG, "in CoopBridge init");
		activity = ref;
		
		// Must come after activity is set, since it reads that Activity's preferences, and before
		// the server value is combined with the restored unsent delta below.
		getCoopUserBackToState();
		
		setCallBackHandler(callback);
		
		readFromFileAndBuildConfig(filename, plistpath, imagepath);
		
		if (localFileReady && isCoopPresent() ) {
			// Example: the server holds 100 and an earlier run left 5 points unsent, so the stored
			// total becomes 105; if the fetch fails the restored total stays.
			if (getValueOnServer()) {
				int value = Integer.parseInt(valueOnServer) + Integer.parseInt(CoopUser.getInstance().getUnUpdatedDataOfUser());
			
				valueOnServer = Integer.toString(value);
				CoopUser.getInstance().setTournamentDataServer(valueOnServer);
			}
			// No download happens on this path; readiness rests on the cached files.
			isFileReady = true;
		} else {
			// Cleared first: if the fetch below fails, builCoopConfig keeps this instance, which
			// then reads as not present.
			CoopConfig.getInstance().setPresent(false);
			// The config URL comes from the app's "coop_url" string resource, looked up by name.
			int resID = activity.getApplicationContext().getResources().getIdentifier("coop_url", "string", activity.getApplicationContext().getPackageName());
			String basePath = activity.getApplicationContext().getResources().getString(resID);
			CoopConfigBuilder.setBasePath(basePath);
			CoopConfigBuilder.builCoopConfig();
			if (CoopConfig.getInstance().isPresent()) {
				
				if(getValueOnServer()){
					int value = Integer.parseInt(valueOnServer) + Integer.parseInt(CoopUser.getInstance().getUnUpdatedDataOfUser());
					valueOnServer = Integer.toString(value);
					CoopUser.getInstance().setTournamentDataServer(valueOnServer);
				}
				// Runs only when the fetched config parsed; it caches the config as JSON and
				// downloads the plist and image, which decides isFileReady.
				writeJsonToFile(filename, plistpath, imagepath);
			}
		}
	}
	
	/**
	 * calculates the remaining number of days for the coop campaign
	 * @return
	 * number of days until the end date
	 */
	public static int getEndDate()
	{
		// daysBetween gives 0 when the end date can't be parsed and a negative count once it has
		// passed.
		int daysleft = daysBetween();
		DebugLogger.LogEvents(TAG, "days left is:" + daysleft);
		return daysleft;
	}
	
	/**
	 * .json is updated and .sprite and .plist is downloaded
	 * @return
	 */
	public static boolean isCoopConfigReady()
	{
		// Reset here so that a config that stopped being present after init no longer reports
		// ready.
		if (!CoopConfig.getInstance().isPresent())
			isFileReady = false;
		return isFileReady;
	}
	
	public static String getCoopSubType()
	{
		return CoopConfig.getInstance().getSubKey();
	}
	
	public static void setCoopSubType(String Value)
	{
		CoopConfig.getInstance().setSubKey(Value);
	}
	
	private static String getKey()
	{
		int resID = activity.getApplicationContext().getResources().getIdentifier("BGS_game_id", "string", activity.getApplicationContext().getPackageName());
		String gameID = activity.getApplicationContext().getResources().getString(resID);
		// The key is "GT_", the game id from the "BGS_game_id" string resource, "_666." and the
		// config Id; getValueOnServer and compareNSetCount both build it this way, so they reach
		// the same server counter.
		return "GT_" + gameID + "_666" + "." + CoopConfig.getInstance().getId();
	}
	
	/**
	 * the state of the coop campaign can be checked by calling this function
	 * @return
	 * tells if the coop campaign is active or not
	 */
	public static boolean isCoopPresent()
	{
		if(!CoopConfig.getInstance().isPresent())
		{
			return false;
		}
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
			@SuppressWarnings("deprecation")
			Date endDateOnServer = sdf.parse(CoopConfig.getInstance().getEndDate());
			@SuppressWarnings("deprecation")
			Date today = sdf.parse(sdf.format(new Date()));
			DebugLogger.LogEvents(TAG, "the todays date is :" + today);
			@SuppressWarnings("deprecation")
			Date startDateOnServer = sdf.parse(CoopConfig.getInstance().getStartDate());
			// Both bounds are exclusive: on the start day or on the end day itself this returns
			// false.
			return (today.before(endDateOnServer) && today.after(startDateOnServer)); 
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	
	}
	
	public static void resetData()
	{
		flushData();
	}
	
	public static int getUserProgress()
	{
		// This is the player's own running total: each updateScore adds to it, server replies
		// never change it, and only resetData sets it back to "0".
		int value = Integer.parseInt(CoopUser.getInstance().getUserData());
		DebugLogger.LogEvents(TAG, "the user data is :" + value);
		return value;
	}
	
	public static int getGameProgress()
	{
		
			// The last known server total plus the player's unsent points, so the shown total
			// already includes points not yet written.
			int value = Integer.parseInt(CoopUser.getInstance().getTournamentDataServer());
			DebugLogger.LogEvents(TAG, "the game data is :" + value);
			return value;
		
	}
	
	
	
	/*
	 * sets the count locally and
	 * starts the compare and set
	 * the value is added to the existing value
	 */
	/**
	 * update the score.
	 * the value with which the score has to be updated in the increment count
	 * @param dt
	 */
	public static void updateScore(int dt)
	{
		// setScore runs on the caller's thread, so progress reads see the points at once. Each
		// task sends the whole unsent delta, not only dt, so one successful write can cover
		// several quick calls.
		setScore(dt);
		new CoopCompareAndSetAsynctask().execute(dt);
	}
	
	
	/*
	 * utility functions which start with the private key word and called from with in the CooPBridge
	 */
	private static void writeJsonToFile(String filepath, String plistpath, String imagepath)
	{
		try {
			DebugLogger.LogEvents(TAG, "in write file");
			// Serializes the current CoopConfig singleton, so this must run after the config was
			// built from the fetched JSON.
			String Json = getJsonCoopConfig();
			// Replaces any earlier cache; readFromFileAndBuildConfig reads this file on the next
			// init.
			FileWriter out = new FileWriter(new File(filepath));
			try {
				out.write(Json);
			} finally {
				out.close();
			}
			// Ready only when both the plist and the image were downloaded.
			isFileReady = CoopConfigBuilder.coopDownloader(plistpath, imagepath);
		} catch (Exception e) {
			// A write or download failure leaves isFileReady false, while the config in memory
			// stays present.
			DebugLogger.LogEvents(TAG, "write fail");
			isFileReady = false;
			e.printStackTrace();
		}
	}
	
	/**
	 * Days from today to the end date by day of year. Across a year boundary it adds the length of
	 * the current year: from day 360 of 2023 to day 5 of 2024 gives 5 + 365 - 360 = 10; an end date
	 * in the previous year takes off the length of that year. Returns 0 on a parse failure and goes
	 * negative once the end date has passed.
	 */
	private static int daysBetween() {
		int daysBetween = 0;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
			@SuppressWarnings("deprecation")
			Date endDateOnServer = sdf.parse(CoopConfig.getInstance().getEndDate());
			Calendar endCal = Calendar.getInstance(TimeZone.getDefault());
			endCal.setTime(endDateOnServer);
			Calendar localCalendar = Calendar.getInstance(TimeZone.getDefault());
			int CurrentDayOfYear = localCalendar.get(Calendar.DAY_OF_YEAR);
			int currentYear = localCalendar.get(Calendar.YEAR);
			int endDate = endCal.get(Calendar.DAY_OF_YEAR);
			DebugLogger.LogEvents(TAG, "end day is " + endDate);
			int daysDiff = 365;
			// Gregorian leap-year rule: 2024 and 2000 give 366, 2100 gives 365.
			if ((currentYear % 4 == 0 && currentYear % 100 != 0) || currentYear % 400 == 0)
			{
				daysDiff = 366;
			}
			
			DebugLogger.LogEvents(TAG, "end year:" + endCal.get(Calendar.YEAR));
			DebugLogger.LogEvents(TAG, "the current year is " + currentYear);
			if (endCal.get(Calendar.YEAR) == currentYear)
			{
				daysBetween = endDate - CurrentDayOfYear;
			}
			else if (endCal.get(Calendar.YEAR) > currentYear)
			{
				daysBetween = endDate + daysDiff - CurrentDayOfYear;
			}
			else
			{
				daysBetween = endDate - endCal.getActualMaximum(Calendar.DAY_OF_YEAR) - CurrentDayOfYear;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return daysBetween;
	}
	
	private static void readFromFileAndBuildConfig(String filepath, String plistpath, String imagepath)
	{
		DebugLogger.LogEvents(TAG, "inside read from file and builconfig");
		File jsonFile = new File(filepath);
		File plist = new File(plistpath);
		File image = new File(imagepath);
		if (!(plist.exists() || image.exists()) )
		{
			localFileReady = false;
			return;
		}
		DebugLogger.LogEvents(TAG, "the file path is " + filepath);
		if (jsonFile.exists()) {
			DebugLogger.LogEvents(TAG, "file exists!!");
			try {
				FileReader in = new FileReader(jsonFile);
				BufferedReader br = new BufferedReader(in);
				try {
					StringBuilder sb = new StringBuilder();
					String line = br.readLine();
					// Lines are joined again with "\n"; the line breaks don't matter to the JSON
					// parse.
					while (line != null) {
						sb.append(line);
						sb.append("\n");
						line = br.readLine();
					}
					CoopConfigBuilder.buildCoopCofigFromString(sb.toString());
				} finally {
					br.close();
				}
				// Set even when the parse failed, because buildCoopCofigFromString catches its own
				// errors; whether the config is usable is left to init's isCoopPresent check.
				localFileReady = true;
			} catch (Exception ex) {
				DebugLogger.LogEvents(TAG, "couldnt read the file properly");
				ex.printStackTrace();
			}
		}
	}
	
	

	private static void setCallBackHandler(CoopCompareNSetCallbacks callback) {
	
		callbacks = callback;
	}
	
	
	
	private static void getCoopUserBackToState() {
		
		SharedPreferences pref = activity.getSharedPreferences("localCache", Context.MODE_PRIVATE);
		// Missing keys default to "0", so with no saved state all three counters start at zero.
		CoopUser.getInstance().setTournamentDataServer(pref.getString("TournamentDataServer", Integer.toString(0)));
		CoopUser.getInstance().setUnUpdatedDataOfUser(pref.getString("UnUpdatedDataOfUser", Integer.toString(0)));
		CoopUser.getInstance().setUserData(pref.getString("UserData", Integer.toString(0)));
	}
	
	private static void flushData()
	{
		
		SharedPreferences pref = activity.getSharedPreferences("localCache", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		
		String value = Integer.toString(0);
		edit.putString("TournamentDataServer", value);
		edit.putString("UnUpdatedDataOfUser", value);
		edit.putString("UserData", value);
		CoopUser.getInstance().setUserData(value);
		CoopUser.getInstance().setUnUpdatedDataOfUser(value);
		
		edit.commit();
	}
	
	private static String getJsonCoopConfig() {
		Gson gson = new Gson();
		// The JSON keys are CoopConfig's field names, which is what buildCoopCofigFromString reads
		// back from the cache file.
		String value = gson.toJson(CoopConfig.getInstance());
		DebugLogger.LogEvents(TAG, "the json to be writtern: " + value);
		return value;
	}
	
	/**
	 * A static synchronized method locks CoopBridge.class, the same lock compareNSetCount takes
	 * while settling a write, so a delta can't land between its read and its update of the unsent
	 * count. Example: user 20, unsent 5, total 100 and Score 3 give 23, 8 and 103.
	 */
	private static synchronized void setScore(int Score) {
	
		
		int presentCount = Integer.parseInt(CoopUser.getInstance().getUserData());
		int FinalCountForUser = presentCount + Score;
		int FinalCountForGame = Integer.parseInt(CoopUser.getInstance().getTournamentDataServer()) + Score;
		int FinalCountCachedUserData = Integer.parseInt(CoopUser.getInstance().getUnUpdatedDataOfUser()) + Score;
		CoopUser.getInstance().setUserData(Integer.toString(FinalCountForUser));
		CoopUser.getInstance().setUnUpdatedDataOfUser(Integer.toString(FinalCountCachedUserData));
		CoopUser.getInstance().setTournamentDataServer(Integer.toString(FinalCountForGame));
		
		
		
	}
	
	private static boolean getValueOnServer() {
	
		
		GametournamentApi gametournament = new GametournamentApi();
		gametournament.setBasePath("https://prod-web.example/api");
		// With no present config there is no key to read, so this returns false without a network
		// call.
		if (CoopConfig.getInstance().isPresent()) {
			try {
				String key = getKey();
				DebugLogger.LogEvents(TAG, "the key is " + key);
				KeyValueModel model = gametournament.get(key);
				String result = model.getResult();
				// A non-null result marks a reply; the counter itself comes from the bytevalue
				// field as Base64 encoded text.
				if (result != null)
				{
					DebugLogger.LogEvents(TAG, "the value on get server is  " + result);
					try {
						result = model.getBytevalue();
						result = new String(Base64.decode(result, Base64.DEFAULT));
						DebugLogger.LogEvents(TAG, "the value got form server :" + result);
						if (result != null)
						{
							// This is a side effect that init and compareNSetCount read; on any
							// false return the previous value stays.
							CoopBridge.valueOnServer = result;
							return true;
						}
					} catch (Exception ex) {
						DebugLogger.LogEvents(TAG, "didnt get the value value right or couldnt decode it");
						ex.printStackTrace();
						return false;
					}
				}
			} catch (Exception e1) {
				DebugLogger.LogEvents(TAG, "failed to getValue from Server in getValueOnServer");
				e1.printStackTrace();
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Runs on the task's background thread, and so do the callbacks; UI work in them must be
	 * posted to the main thread.
	 */
	protected static void compareNSetCount(int dt) {
	
		
		if (CoopConfig.getInstance().isPresent()) {
			SharedPreferences pref = activity.getSharedPreferences("localCache", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			GametournamentApi gameTournament = new GametournamentApi();
			gameTournament.setBasePath("https://prod-web.example/api");
			getValueOnServer();
			// expected is whatever valueOnServer holds after the fetch; the write succeeds only if
			// the server still holds that value.
			String expected = valueOnServer;
			// With no value or no network nothing is sent. The counters are saved so that the
			// unsent delta survives a restart, where init adds it to the server value.
			if (expected == null || !NetConnection.haveNetworkConnection(activity)) {
				DebugLogger.LogEvents(TAG, "the value got from the server was null for game data");
				
				edit.putString("TournamentDataServer", CoopUser.getInstance().getTournamentDataServer());
				edit.putString("UnUpdatedDataOfUser", CoopUser.getInstance().getUnUpdatedDataOfUser());
				edit.putString("UserData", CoopUser.getInstance().getUserData());
				edit.commit();
				callbacks.onFailure(errorCode.No_Internet);
				return;
			}
			try {
				int SentDelta = Integer.parseInt(CoopUser.getInstance().getUnUpdatedDataOfUser());
				// Example: the server holds 100 and 5 points are unsent, so the request asks for
				// 105.
				int ValueToUpdate = Integer.parseInt(expected) + SentDelta;
				DebugLogger.LogEvents(TAG, "the values goin in for compare and set is " + getKey() + "," + expected + "," + Integer.toString(ValueToUpdate));
				KeyValueModel model = gameTournament.compareset(getKey(), expected, Integer.toString(ValueToUpdate));
				// Any other result, such as the counter having changed in between, keeps the delta
				// unsent for a later try.
				if (model.getResult().equalsIgnoreCase("STORE_CAS_WRITE_OK")) {
					DebugLogger.LogEvents(TAG, "the model result is " + model.getResult());
					// The delta sent is now on the server, so it is taken off the unsent delta; what
					// updateScore added meanwhile stays unsent, on top of the total that was written.
					synchronized (CoopBridge.class) {
						// Example: 5 were sent and updateScore added 3 meanwhile, so unsent is 8 -
						// 5 = 3 and the total becomes 105 + 3 = 108.
						int Unsent = Integer.parseInt(CoopUser.getInstance().getUnUpdatedDataOfUser()) - SentDelta;
						CoopUser.getInstance().setUnUpdatedDataOfUser(Integer.toString(Unsent));
						CoopUser.getInstance().setTournamentDataServer(Integer.toString(ValueToUpdate + Unsent));
					}
					valueOnServer = Integer.toString(0);
					edit.putString("TournamentDataServer", CoopUser.getInstance().getTournamentDataServer());
					edit.putString("UnUpdatedDataOfUser", CoopUser.getInstance().getUnUpdatedDataOfUser());
					edit.putString("UserData", CoopUser.getInstance().getUserData());
					edit.commit();
					callbacks.onSucess(model);
				} else {
					DebugLogger.LogEvents(TAG, "failing because " + model.getResult());
					edit.putString("TournamentDataServer", CoopUser.getInstance().getTournamentDataServer());
					edit.putString("UnUpdatedDataOfUser", CoopUser.getInstance().getUnUpdatedDataOfUser());
					edit.putString("UserData", CoopUser.getInstance().getUserData());
					valueOnServer = Integer.toString(0);
					edit.commit();
					callbacks.onFailure(errorCode.Compare_setFail);
				}
				CoopUpdateUserData.setUserData(CoopConfig.getInstance().getId(), CoopUser.getInstance().getUserData(), activity);
			} catch (ApiException ex) {
				DebugLogger.LogEvents(TAG, "compare and set fail in compareNSetCount");
				ex.printStackTrace();
				edit.putString("TournamentDataServer", CoopUser.getInstance().getTournamentDataServer());
				edit.putString("UnUpdatedDataOfUser", CoopUser.getInstance().getUnUpdatedDataOfUser());
				edit.putString("UserData", CoopUser.getInstance().getUserData());
				edit.commit();
				callbacks.onFailure(errorCode.Compare_setFail);
			}
		}
	
	}
	
}
