/*
 * Decides where app files, cache and persistent storage live and passes the three paths to native
 * code via setDirs. The storage directory is chosen once, preferring external storage when
 * mounted, and is recorded with its type in SharedPreferences, so later launches reuse it. The
 * cache directory is recomputed on every call and falls back to internal cache. When the recorded
 * type is external, updateContext also registers a receiver that kills the process if that
 * volume's mount state changes from what it was at registration.
 */
package com.prisatro.localstorage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.prisatro.util.Log;

import java.io.File;

public class LocalStorage {
    private final static String PREFERENCE_FILE_NAME = "LocalStorage";
    private final static String PREF_STORAGE_DIR = "storage_dir";
    private final static String PREF_STORAGE_TYPE = "storage_type";
	private final static String STORAGE_TYPE_EXTERNAL = "external";
	private final static String STORAGE_TYPE_INTERNAL = "internal";
	
    /**
     * Returns false, without calling native code or registering anything, when getFilesDir is
     * null. Otherwise it resolves the cache directory before the storage directory and registers
     * the receiver last, because registerKiller reads the storage type that getStorageDir may have
     * just written.
     */
    public static boolean updateContext(Context c) {
    	if (c.getFilesDir() == null)
    		return false;
    	
    	String filesDir = c.getFilesDir().getAbsolutePath(); 
        String cacheDir = getCacheDir(c);
        String storageDir = getStorageDir(c);
        Log.v("Tango", "Storage:" + storageDir);
        setDirs(filesDir, cacheDir, storageDir);
        registerKiller(c);
        return true;
    }
    
    /**
     * The first call picks a directory, creating it on pre-API-8 devices, and stores both path and
     * type with commit. Later calls return the saved path as is, even if external storage is now
     * unmounted, and only recreate the directory if it is missing.
     */
    public static String getStorageDir(Context c) {
    	SharedPreferences pref = c.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE); 
    	String storageDir = pref.getString(PREF_STORAGE_DIR, null);
    	
    	if (storageDir == null) {
    		boolean useExternalStorage = false;
    		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
    				File externalStorageDir = c.getExternalFilesDir("storage");
    				if (externalStorageDir != null) {
    					storageDir = externalStorageDir.getAbsolutePath();
    					useExternalStorage = true;
    				}
    			} else {
                    String s = getStorageDirOnLowLevelPhone(c);
                    File file = new File(s);
                    if (!file.exists()) {
                    	file.mkdirs();
                    }
                    if (file.isDirectory() && file.exists()) {
                    	storageDir = file.getAbsolutePath();
                    	useExternalStorage = true;
                    }
    			}
    		}
    		// Reached when media is not mounted or no usable external directory was obtained; the
    		// type is then recorded as internal.
    		if (storageDir == null) {
    			File internalStorageDir = c.getDir("storage", Context.MODE_PRIVATE);
    			storageDir = internalStorageDir.getAbsolutePath();
    		}
    		
    		String storageType = useExternalStorage ? STORAGE_TYPE_EXTERNAL : STORAGE_TYPE_INTERNAL;
    		// Write storage preferences to file
    		pref.edit().putString(PREF_STORAGE_DIR, storageDir).putString(PREF_STORAGE_TYPE, storageType).commit();
    	} else {
    		// Make sure output directory exists
    		File file = new File(storageDir);
    		if (!file.exists()) {
    			file.mkdirs();
    		}
    	}

    	return storageDir;
    }

    private static String getStorageDirOnLowLevelPhone(Context c) {
        return "/sdcard/Android/data/"+c.getPackageName()+"/files/storage/";
    }

    /**
     * Starts as an empty string, so the fallback to the internal cache directory triggers whenever
     * no external path was assigned.
     */
    public static String getCacheDir(Context c) {
        String cacheDir = new String();
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				File externalCacheDir = c.getExternalCacheDir();
                if (externalCacheDir != null) {
                	cacheDir = externalCacheDir.getAbsolutePath();
                }
            } else {
				String s = getStorageDirOnLowLevelPhone(c) + "/appdata/";
				File file = new File(s);
                if (!file.exists()) {
                	file.mkdirs();
                }
                if (file.isDirectory() && file.exists()) {
                	cacheDir = file.getAbsolutePath();
                }
            }
        }
        if (cacheDir == null || cacheDir.equals("")) {
	    	cacheDir = c.getCacheDir().getAbsolutePath();
        }
    	return cacheDir;
    }
    
	/**
	 * Acts only when the recorded type is external and no receiver is held yet. The mount state
	 * and storage path are captured at registration. The process is killed when a media event's
	 * path is a prefix of the storage path and the current mount state differs from the captured
	 * one. For example, with storage under /mnt/sdcard, a startup state of mounted and an unmount
	 * event for /mnt/sdcard, 432 is true.
	 */
	private static void registerKiller(final Context c) {
    	SharedPreferences pref = c.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
    	
        //only kill the app in case we are using external storage
        String storageType = pref.getString(PREF_STORAGE_TYPE, null);
        
        if (STORAGE_TYPE_EXTERNAL.equals(storageType) && mExternalStorageReceiver == null) {
        	final boolean mountedOnStartup = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
            final String storageDir = pref.getString(PREF_STORAGE_DIR, null);
            mExternalStorageReceiver = new BroadcastReceiver() {
        		@Override
                public void onReceive(Context context, Intent intent) {    	            
                	final boolean nowMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                	Uri itemUri = intent.getData();
                	String mediaPath = (itemUri != null) ? itemUri.getPath() : null;
                	if (mediaPath != null && storageDir.startsWith(mediaPath) && nowMounted != mountedOnStartup) {
                        Log.d("Tango", "External storage status changed, killing ourselfs.");
                        android.os.Process.killProcess(android.os.Process.myPid());
                    } 
                }
            };
            
        	IntentFilter filter = new IntentFilter();
        	// Media broadcasts carry file: URIs, and once a data scheme is added the filter
        	// matches only intents with that scheme.
        	filter.addDataScheme("file");
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            // The receiver is held in a static field and registered once, on the first
            // external-storage call.
            c.registerReceiver(mExternalStorageReceiver, filter); 
        }
	}
	
	public static boolean isUsingExternalStorage(Context c) {
    	SharedPreferences pref = c.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE); 
    	String storageType = pref.getString(PREF_STORAGE_TYPE, null);
    	return STORAGE_TYPE_EXTERNAL.equals(storageType);
    }
	
	/**
	 * Non-null once registered, so later updateContext calls do not register a second receiver.
	 */
	private static BroadcastReceiver mExternalStorageReceiver = null;
	/**
	 * Implemented in native code; receives absolute paths for files, cache and storage.
	 */
	private static native void setDirs(String filesDir, String cacheDir, String storageDir);
}
