/*
 * Stores key-value rows for several data tables in one SQLite file through a single process-wide
 * helper, and schedules a repeating background sync service. Callers get the helper from
 * getInstance and then insert, read, update or delete keys by passing a DataTable, whose name
 * becomes the table name. SQL text comes from Query. Values flagged as encrypted pass through
 * StorageEncryptionUtil on write, and getAll, getKey and multiGetKeys decrypt them by checking the
 * row's encrypt column. Rows written through insertKey, and through insertBulk for tables other
 * than GAME_COMMON, carry a dirty flag; getDirtyAll and the updateDirtyBit methods run Query's
 * dirty statements against those tables.
 */
package com.dalsavia.games.storage;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalsavia.games.social.util.ConfigReader;
import com.dalsavia.games.social.util.Logger;
import com.dalsavia.games.storage.Query.QueryType;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * This is database controller to handle storage related queries
 */
public class DBController extends SQLiteOpenHelper {

	private static final String TAG = "DBCONTROLLER";
	private static final String DB_FILE_NAME = "androidsqlite.db";
	/**
	 * Encrypt-column value that marks a stored value as ciphertext; bulk encrypted inserts write
	 * it, and the read methods compare against it.
	 */
	private static final int IS_ENCRYPT = 1;
	/**
	 * Column positions in rows returned by Query's select statements: key first, value second,
	 * encrypt flag fifth. They stay correct only while those queries keep that column order.
	 */
	private static final int COL_INDEX_KEY = 0; 
	private static final int COL_INDEX_VALUE = 1;
	private static final int COL_INDEX_IS_ENCRYPT = 4;
	/**
	 * Static, so the alarm is scheduled at most once per process no matter how often syncSetup is
	 * called; nothing here resets it.
	 */
	private static Boolean isSyncSetup = false;

	private Context applicationcontext;
	/**
	 * Last database handle opened by a method that assigns it; every caller of the singleton
	 * overwrites and shares it.
	 */
	private SQLiteDatabase mDatabase;

	private static volatile DBController dbController = null;

	/**
	 * Synchronized so two threads cannot each build a helper; the first caller's context is kept
	 * and contexts passed later are ignored.
	 */
	public static synchronized DBController getInstance(Context applicationcontext) {
		if(dbController!=null) {
			return dbController;
		}
		Logger.logi(TAG, "Creating new DB Controller  Cuurent Thread Id : "+Thread.currentThread().getId());
		dbController = new DBController(applicationcontext);
		return dbController;
	}

	/**
	 * Version 1 is passed, so onUpgrade runs only after this number is raised; the null factory
	 * means default cursors.
	 */
	private DBController(Context applicationcontext) {
		super(applicationcontext, DB_FILE_NAME, null, 1);
		this.applicationcontext = applicationcontext;
	}

	/**
	 * This is sync setup initial setup for sync service
	 * @param basepath base path
	 */
	public void syncSetup(String basepath) {
		if(!isSyncSetup) {
			AlarmManager alarmManager = (AlarmManager) applicationcontext.getSystemService(Context.ALARM_SERVICE);
			// The start time is the current hour with minutes, seconds and milliseconds zeroed,
			// e.g. 14:37:12.500 becomes 14:00:00.000. That moment is already past, so the first
			// run is due at once.
			Calendar calendar = Calendar.getInstance();

			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);

			Intent msgIntent = new Intent(applicationcontext.getApplicationContext(), SyncService.class);
			msgIntent.putExtra("basepath", basepath);

			// FLAG_CANCEL_CURRENT replaces any pending intent matching this service intent, so the
			// alarm carries the basepath given in this call.
			PendingIntent pendingIntent = PendingIntent.getService(applicationcontext.getApplicationContext(),0, msgIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			// RTC does not wake the device; the repeat interval in milliseconds is read from the
			// BGS_service_time_interval config entry.
			alarmManager.setInexactRepeating(AlarmManager.RTC, calendar.getTime().getTime(), ConfigReader.getLong(applicationcontext.getApplicationContext(),"BGS_service_time_interval"), pendingIntent);
			isSyncSetup = true;
		}
	}

	/**
	 * This is use to stop the service
	 */
	public void syncstop() {
		// Stops a running service instance only; the repeating alarm set in syncSetup stays
		// scheduled.
		Intent mIntent = new Intent(applicationcontext, SyncService.class);
		applicationcontext.stopService(mIntent);
	}

	/**
	 * SQLiteOpenHelper calls this the first time the file is opened, and it builds all five
	 * tables.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		/* This method creates all default table at the time of create */
		database.execSQL(Query.CREATE_USER_GAME_TABLE);
		database.execSQL(Query.CREATE_GAME_COMMON_TABLE);
		database.execSQL(Query.CREATE_USER_TABLE);
		database.execSQL(Query.CREATE_STATS_TABLE);
		database.execSQL(Query.CREATE_FRIENDS_TABLE);
	}

	/**
	 * Runs when the constructor's version is higher than the stored one; all five tables are
	 * dropped rather than migrated, so their rows are lost before onCreate rebuilds them.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int version_old, int current_version) {
		/* This method drop all previous tables and call onCreate */
		database.execSQL(Query.DROP_GAME_COMMON_TABLE);
		database.execSQL(Query.DROP_STATS_TABLE);
		database.execSQL(Query.DROP_USER_GAME_TABLE);
		database.execSQL(Query.DROP_USER_TABLE);
		database.execSQL(Query.DROP_FRIENDS_TABLE);
		onCreate(database);
	}

	/**
	 * This function creates ContentValues to be inserted or updated
	 * @param key
	 * @param value
	 * @param is_dirty
	 * @param is_encrypted
	 * @return ContentValues model
	 */
	private ContentValues createContentValues(String key, String value, boolean is_dirty, boolean is_encrypted) {
		final ContentValues contentValues = new ContentValues();
		StorageEncryptionUtil ec = null;        	
		// The plaintext is replaced by its ciphertext before storing, and the stored is_encrypted
		// flag tells the readers to decrypt it.
		if(is_encrypted) {
			ec = new StorageEncryptionUtil();
			value = ec.encrypt(value);
		}

		contentValues.put(LocalStorageColumns.LS_COL_KEY.toString(), key);
		contentValues.put(LocalStorageColumns.LS_COL_VALUE.toString(), value);
		// SQLite stores these booleans as the integers 1 and 0.
		contentValues.put(LocalStorageColumns.LS_COL_IS_DIRTY.toString(), is_dirty);
		contentValues.put(LocalStorageColumns.LS_COL_IS_ENCYPT.toString(), is_encrypted);

		return contentValues;		
	}

	/**
	 * This function createBulkContentValues by map of key and values
	 * @param keyvaluesMap
	 * @param is_dirty
	 * @param is_encrypted
	 * @return list of contentValues
	 */
	private List<ContentValues> createBulkContentValues(Map<String, String> keyvaluesMap, int is_dirty, boolean is_encrypted) {
		final Iterator<Map.Entry<String, String>> values = keyvaluesMap.entrySet().iterator();
		// A single encryption helper is reused for every entry in the map.
		StorageEncryptionUtil ec = new StorageEncryptionUtil();
		List<ContentValues> cl = new ArrayList<ContentValues>();

		while (values.hasNext()) {
			final ContentValues contentValues = new ContentValues();
			Map.Entry<String, String> pair = values.next();
			if(pair!=null && StringUtils.isNotEmpty(pair.getKey())) {
				if(is_encrypted) {
					contentValues.put(LocalStorageColumns.LS_COL_KEY.toString(),pair.getKey());
					contentValues.put(LocalStorageColumns.LS_COL_VALUE.toString(),ec.encrypt(pair.getValue()));
					contentValues.put(LocalStorageColumns.LS_COL_IS_DIRTY.toString(),is_dirty);
					contentValues.put(LocalStorageColumns.LS_COL_IS_ENCYPT.toString(),IS_ENCRYPT);
				} else {
					contentValues.put(LocalStorageColumns.LS_COL_KEY.toString(),pair.getKey());
					contentValues.put(LocalStorageColumns.LS_COL_VALUE.toString(),pair.getValue());
					contentValues.put(LocalStorageColumns.LS_COL_IS_DIRTY.toString(),is_dirty);
				}
			}
			cl.add(contentValues);
		}
		return cl;
	}

	/**
	 * Function to insert bulk keyvalue pair in respective tables
	 * @param keyvaluesMap
	 * @param tableName
	 * @param is_encrypted
	 * @return success
	 */
	public boolean insertBulk(Map<String, String> keyvaluesMap, DataTable tableName, boolean is_encrypted)
	{
		mDatabase = this.getWritableDatabase();
		long rowId = 0;
		boolean returnVal = true;
		List<ContentValues> values = null;

		// GAME_COMMON rows are written with dirty 0 and all other tables with dirty 1; for
		// example, a USER bulk insert marks every row dirty.
		if(tableName.equals(DataTable.GAME_COMMON)) {
			values = createBulkContentValues(keyvaluesMap, 0, is_encrypted); // dirty is false 
		} else {
			values = createBulkContentValues(keyvaluesMap, 1, is_encrypted);
		}

		int numContentValues = values.size();
		Logger.logd(TAG, "Size of content Values : " +numContentValues);
		Logger.logd(TAG, "Content Values : "+values.toString());

		Iterator<ContentValues> itr = values.iterator();
		// Each row is inserted on its own, without a transaction. A failed row (insert returns -1)
		// makes the result false, but the loop continues, so rows before and after it stay
		// inserted.
		while(itr != null && itr.hasNext()) {
			ContentValues v = itr.next();
			Logger.logi(TAG, "Insert : "+v.toString());
			rowId = mDatabase.insert(tableName.toString(), null, v);
			if(rowId == -1) {
				returnVal = false;
			}

		}
		return returnVal;
	}

	/**
	 * This function inserts key and value. The data remain in the device and the flag 
	 * for dirty data will be set to true.
	 * @param key
	 * @param value
	 * @param tableName
	 * @param is_encrypted
	 * @return success
	 * @throws StorageException if key is null
	 */
	public boolean insertKey(String key,String value,DataTable tableName, boolean is_encrypted) throws StorageException {
		// A null key is rejected up front, while a null value is stored as given.
		if(key==null) {
			throw new StorageException("Key can not be null");
		}
		boolean isInserted = false;
		int count = 1;
		mDatabase = this.getWritableDatabase();
		try {
			ContentValues v = createContentValues(key, value, true, is_encrypted);
			// Creation time is stored in epoch milliseconds alongside the key.
			v.put("created_on", System.currentTimeMillis());
			// Allows at most two attempts: count starts at 1, a failure raises it, and the loop
			// ends when it reaches 3. After a failure the database is reopened; if it is closed,
			// the thrown StorageException is caught by the outer catch and the method returns
			// false.
			do {
				try {
					// insertOrThrow raises an exception on any SQL error instead of returning -1,
					// which lets the retry loop see failures.
					mDatabase.insertOrThrow(tableName.toString(), null, v);
					Logger.logi(TAG,"Success Insert "
							+ tableName.toString()
							+ " Thread:  "
							+ Thread.currentThread().getId());
					isInserted =true;
				} catch (Exception e) {
					Logger.loge(TAG,"Fail Insert count: " + count + " "
							+ Thread.currentThread().getId());
					Logger.loge(TAG,"Failure Reason: " + e.getMessage());
					count++;

					mDatabase = this.getWritableDatabase();
					if (!mDatabase.isOpen()) {
						throw new StorageException("Database not open");
					}
				}
			} while (!isInserted && count < 3);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mDatabase != null) {
				if (mDatabase.isOpen()) {
				}
			}
		}
		return isInserted;
	}

	/**
	 * This call to dirty function return all the dirty data
	 * @param tableName
	 * @return data
	 */
	public Map<String, String> getDirtyAll(DataTable tableName) {
		// Values are returned exactly as stored, so encrypted values stay ciphertext here, unlike
		// getAll. If keys repeat, the later row overwrites the earlier one.
		Map<String, String> keyValueMap = new HashMap<String, String>();

		String selectQuery = Query.getQuery(QueryType.GET_DIRTY_ALL,tableName,null);

		SQLiteDatabase database = this.getWritableDatabase();
		Cursor cursor = database.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				String key = cursor.getString(COL_INDEX_KEY);
				String value = cursor.getString(COL_INDEX_VALUE);
				keyValueMap.put(key, value);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return keyValueMap;
	}

	/**
	 * Updates a single key's dirty bit
	 * @param key
	 * @param tableName
	 */
	public void updateDirtyBit(String key,DataTable tableName) {
		SQLiteDatabase database = this.getWritableDatabase();
		String updateQuery = Query.getQuery(QueryType.DIRTY_UPDATE, tableName, key);
		// The key goes to Query and is also bound as the statement argument.
		database.execSQL(updateQuery, new Object[] { key });				
	}

	/**
	 * Updates the dirty bit of a set of keys
	 * @param keySet
	 * @param tableName
	 */
	public void updateDirtyBitKeySet(List<String> keySet, DataTable tableName) {
		SQLiteDatabase database = this.getWritableDatabase();
		// Builds one placeholder per key, e.g. three keys give "?,?,?", which Query places into
		// the statement. The keys themselves are bound as arguments, not written into the SQL.
		String csKeys = StringUtils.repeat("?", ",", keySet.size());
		String updateQuery = Query.getQuery(QueryType.DIRTY_UPDATE_KEYS, tableName, csKeys);
		database.execSQL(updateQuery, keySet.toArray());	
	}

	/**
	 * Deletes a single key from the table, retrying on failure
	 * @param key
	 * @param tableName
	 */
	public void deleteKey(String key,DataTable tableName) {
		// Retries like insertKey, with at most two attempts, and stops early if the reopened
		// database is closed. Failures are only printed and nothing is returned, so callers cannot
		// tell whether the key was removed.
		boolean deleted = false;
		int count = 1;
		try {
			
			SQLiteDatabase database = this.getWritableDatabase();
			do {
				try {
					String updateQuery = Query.getQuery(QueryType.DELETE, tableName, key);
					database.execSQL(updateQuery, new Object[] { key });
					deleted =true;
				} catch (Exception e) {
					count++;
					database = this.getWritableDatabase();			
				}	
			}while(!deleted && count < 3 && database.isOpen());
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes multiple keys from the table
	 * @param keySet
	 * @param tableName
	 */
	public void multiDeleteKey(List<String> keySet, DataTable tableName) {
		SQLiteDatabase database = this.getWritableDatabase();
		String csKeys = StringUtils.repeat("?", ",", keySet.size());
		String deleteQuery = Query.getQuery(QueryType.MULTI_DELETE, tableName, csKeys);
		database.execSQL(deleteQuery, keySet.toArray());

	}

	/**
	 * This is a call to retrieve all the keys-value pair
	 * @param tableName
	 * @return Map
	 */
	public Map<String, String> getAll(DataTable tableName) {			
		Map<String, String> keyValueMap = new HashMap<String, String>();			
		String selectQuery = Query.getQuery(QueryType.GET_ALL,tableName,null);
		SQLiteDatabase database = this.getWritableDatabase();
		Cursor cursor = database.rawQuery(selectQuery, null);

		// Each row is decrypted only when its encrypt column equals IS_ENCRYPT; other values pass
		// through unchanged.
		if (cursor.moveToFirst()) {
			do {
				StorageEncryptionUtil ec = new StorageEncryptionUtil();
				String key = cursor.getString(COL_INDEX_KEY);
				String value = "";
				if(cursor.getInt(COL_INDEX_IS_ENCRYPT) == IS_ENCRYPT) {
					value = ec.decrypt(cursor.getString(COL_INDEX_VALUE));
				} else {
					value = cursor.getString(COL_INDEX_VALUE);
				}
				keyValueMap.put(key, value);			
			} while (cursor.moveToNext());
		}
		cursor.close();
		return keyValueMap;
	}

	/**
	 * This call retrieve single key value
	 * @param key
	 * @param tableName
	 * @return value
	 */
	public String getKey(String key, DataTable tableName) {
		// Stays null when no row matches, so callers can tell a missing key from an empty value;
		// if several rows match, the last one read wins.
		String retValue = null;
		String selectQuery = Query.getQuery(QueryType.GET_KEY,tableName,key);
		mDatabase = this.getWritableDatabase();
		Cursor cursor = mDatabase.rawQuery(selectQuery, new String[] { key });
		if (cursor.moveToFirst()) {
			do {
				String value = "";
				if(cursor.getInt(COL_INDEX_IS_ENCRYPT) == IS_ENCRYPT) {
					StorageEncryptionUtil ec = new StorageEncryptionUtil();					
					value = ec.decrypt(cursor.getString(COL_INDEX_VALUE));
				} else {
					value = cursor.getString(COL_INDEX_VALUE);
				}

				retValue = value;			
			} while (cursor.moveToNext());
		}	
		cursor.close();
		return retValue;
	}

	/**
	 * This call bulk retrieves key value pair and returns in form of map
	 * @param keySet
	 * @param tableName
	 * @return map
	 */
	public Map<String, String> multiGetKeys(List<String> keySet, DataTable tableName) {			
		Map<String, String> keyValueMap = new HashMap<String, String>();			
		String csKeys = StringUtils.repeat("?", ",", keySet.size());

		String selectQuery =  Query.getQuery(QueryType.GET_MULTI_KEY, tableName, csKeys);
		mDatabase = this.getWritableDatabase();
		// Keys with no row are simply absent from the returned map.
		Cursor cursor = mDatabase.rawQuery(selectQuery, keySet.toArray(new String[keySet.size()]));
		StorageEncryptionUtil ec = new StorageEncryptionUtil();
		if (cursor.moveToFirst()) {
			do {
				String key= cursor.getString(COL_INDEX_KEY);
				String value = "";
				if(cursor.getInt(COL_INDEX_IS_ENCRYPT) == IS_ENCRYPT) {
					value = ec.decrypt(cursor.getString(COL_INDEX_VALUE));
					keyValueMap.put(key, value);
				} else {
					value = cursor.getString(COL_INDEX_VALUE);
					keyValueMap.put(key, value);
				}
			} while (cursor.moveToNext());
		}	
		cursor.close();
		return keyValueMap;
	}

    /**
     * Only GAME_COMMON is dropped and recreated, which empties every row in it, dirty ones
     * included. The other table values reach the default and do nothing.
     */
    public void reCreateTable(DataTable tableName) {
    	mDatabase = this.getWritableDatabase();
        switch(tableName) {
            case GAME_COMMON:
            	mDatabase.execSQL(Query.DROP_GAME_COMMON_TABLE);
            	mDatabase.execSQL(Query.CREATE_GAME_COMMON_TABLE);
                break;
            case USER_GAME :
            case STATS :
            case USER:
            case FRIENDS:
            default:
                break;
        }
    }

	/**
	 * Returns null both when Query gives no statement and when no row matches. The value column is
	 * read by name, and the last matching row wins.
	 */
	public String getNid(String networkType) {
		String query = Query.getQuery(QueryType.GET_NID, DataTable.USER, networkType);
		if(query == null) return null;
		mDatabase = this.getWritableDatabase();
		Cursor cursor = mDatabase.rawQuery(query, new String[] { networkType });
		String retValue = null;
		if (cursor.moveToFirst()) {
			do {
				retValue = cursor.getString(cursor.getColumnIndex("value")); 
			} while(cursor.moveToNext());
		}
		cursor.close();		
		return retValue;
	}
	
	/**
	 * Returns an empty list, never null, when Query gives no statement or no rows match.
	 */
	public List<String>  getFriendsKeys(String networkType) {

		String query = Query.getQuery(QueryType.GET_FRIENDS_KEYS, DataTable.FRIENDS, networkType);
		if(query == null) return new ArrayList<String>();
		mDatabase = this.getReadableDatabase();
		Cursor cursor = mDatabase.rawQuery(query, new String[] { networkType });		
		List<String> friendsIdList = new ArrayList<String>();
		if (cursor.moveToFirst()) {
			do {
				String id = cursor.getString(cursor.getColumnIndex("key")); 		
				friendsIdList.add(id);
			} while(cursor.moveToNext());
		}
		cursor.close();
		return friendsIdList;

	}
	/**
	 * Size in bytes of the main database file at the path SQLite reports.
	 */
	private long getDBSize() {
		mDatabase = this.getWritableDatabase();
		File dbFile = new File(mDatabase.getPath());
		return dbFile.length();
	}

	/**
	 * True only when the file is strictly below the configured BGS_maximum_disk_size; e.g. a limit
	 * of 1000 with a 1000-byte file gives false.
	 */
	public boolean isSpaceAvailable() {
		long currentSize = getDBSize();
		return currentSize < ConfigReader.getLong(applicationcontext, "BGS_maximum_disk_size")? true:false;
	}
	
	
	
	public List<String>  getFriendsValues(List<String> nidList) {
		List<String> friendsValue = new ArrayList<String>();
		String csKeys = StringUtils.repeat("?", ",", nidList.size());
		String query = Query.getQuery(QueryType.GET_FRIENDS_VALUES, DataTable.FRIENDS, csKeys);
		Logger.logi(TAG,query);
		if(query == null) return friendsValue;
		mDatabase = this.getReadableDatabase();
		Cursor cursor = mDatabase.rawQuery(query, nidList.toArray(new String[nidList.size()]));		
		
		if (cursor.moveToFirst()) {
			do {
				// Rows with a null value are skipped, so the returned list can be shorter than
				// nidList.
				String value = cursor.getString(cursor.getColumnIndex("value"));
				if(value!=null)
					friendsValue.add(value);
			} while(cursor.moveToNext());
		}
		cursor.close();
		return friendsValue;
	}

}
