/*
 * Copies Leanplum variable file streams to paths under the app's data directory, each on a new
 * thread. When the fifth copy finishes, zenmevel.callToFileCallBack is called. currentCount is
 * shared across these threads and guarded by countSemaphore.
 */
package com.tms.zenmevel;

import com.leanplum.Var;
import com.tms.zenmevel.logger.DebugLogger;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Semaphore;

public class LeanPlumFiles {
	public static final String TAG = "LeanplumFiles";
	/**
	 * The callback fires only when the count equals exactly 5, so a sixth write does not fire it
	 * again. A write that throws never increments the count, so if one of the five fails the
	 * callback does not fire.
	 */
	public static final int MaxCount = 5;
	public static int currentCount = 0;
	public static Semaphore countSemaphore = new Semaphore(1);
	
	public static void writeFiles(final Var stream,final String filepath)
	{
		Thread th = new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				byte[] buffer = new byte[8192];
		        int bytesRead;
		        boolean last = false;
		        InputStream input = stream.stream();
				try 
				{
					// filepath is appended directly to dataDir, so it has to begin with a path
					// separator.
					OutputStream output = new FileOutputStream(zenmevel.getActivity().getApplicationInfo().dataDir+filepath);
					try
					{
				        while ((bytesRead = input.read(buffer)) != -1) 
				        {
				            output.write(buffer, 0, bytesRead);
				        }
					} finally
					{
				        output.close();
				        input.close();
					}
			
					// Incrementing and comparing under the semaphore means only one thread can see
					// the count reach MaxCount.
					try {
						countSemaphore.acquire();
						currentCount = currentCount + 1;
						last = currentCount == MaxCount;
						countSemaphore.release(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					DebugLogger.LogEvents(TAG, "the file has be writtern ->"+filepath);
				} catch (FileNotFoundException e) 
				{
					e.printStackTrace();
				} catch (IOException e) 
				{
					e.printStackTrace();
				}
				
				// The callback runs on the writer thread, after the semaphore has been released.
				if(last)
					zenmevel.callToFileCallBack();
			}
			
		});
		th.start();
	}
}
