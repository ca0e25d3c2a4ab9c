/*
 * Wraps android.os.Process thread priority calls so callers get a status value instead of an
 * IllegalArgumentException: setPriority returns false and getPriority returns Integer.MAX_VALUE,
 * each after logging the failing tid and the caller's thread.
 */
package com.prisatro.osutil;

import com.prisatro.util.Log;

public class OSUtilWrapper
{
  static final String TAG = "OSUtilWrapper";
  
  public static boolean setPriority(int tid, int prio)
  {
	boolean result;
	try { 
		android.os.Process.setThreadPriority(tid, prio);
		result = true;
	} catch(IllegalArgumentException e) 
	{
		Log.e(TAG, "Failed setting priority for thread tid=" + tid + " prio=" + prio + " called from thread id " + Thread.currentThread().getId() + " thread name " + Thread.currentThread().getName());
		result = false;
	}
	
	return result;
  }
  
  public static int getPriority(int tid)
  {
	int prio;
	try {
		prio = android.os.Process.getThreadPriority(tid);
	} catch(IllegalArgumentException e) 
	{
		// Integer.MAX_VALUE lies far outside the range of Android thread priorities, so a caller
		// can tell it apart from a real value.
		prio = Integer.MAX_VALUE;
		Log.e(TAG, "Failed getting priority for thread tid=" + tid + " prio=" + prio + " called from thread id " + Thread.currentThread().getId() + " thread name " + Thread.currentThread().getName());
	}
	
	return prio;
  }
}
