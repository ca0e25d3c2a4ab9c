/*
 * Appends timestamped lines to one text file on external storage through static writers shared
 * under the class lock. init() opens the file once, toFile() writes only while it is open, and
 * close() releases it. Failures are reported through Log and never thrown to callers.
 */
package com.prisatro.util;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class FileLogger {
    private static FileWriter m_fileStream = null;
    private static BufferedWriter m_out = null;
    private static String TAG = "FileLogger";

    synchronized public static void init() {
        try {
            if (m_fileStream == null) {
                // Passing false truncates earlier contents, so the first init() starts the file
                // empty; later calls do nothing while the stream exists.
                m_fileStream = new FileWriter("/sdcard/networkout.txt", false);
                m_out = new BufferedWriter(m_fileStream);
                Log.i(TAG, "FileLogger created");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to open FileLogger " + e.getMessage() );
        }
    }

    /**
     * close() clears both fields, so a later init() opens the file again and toFile() drops
     * messages until then.
     */
    synchronized public static void close() {
        try {
            if (m_out != null)
                m_out.close();
            if (m_fileStream != null)
                m_fileStream.close();
            Log.i(TAG, "FileLogger closed");
        } catch (Exception e) {
                Log.v(TAG, "Failed to close FileLogger");
        }
        m_out = null;
        m_fileStream = null;
    }

    synchronized public static void toFile(final String sMsg){
        try{
            if (m_out == null){
                return;
            }
            Log.w(TAG, "dump to FileLogger " + sMsg);
            Calendar cal = new GregorianCalendar();
            int hour12 = cal.get(Calendar.HOUR);            // 0..11
            int min = cal.get(Calendar.MINUTE);             // 0..59
            int sec = cal.get(Calendar.SECOND);             // 0..59
            // Fields are not zero-padded and there is no AM/PM marker, so 3:07:09 PM gives the
            // prefix "3:7 9 ".
            String time = Integer.toString(hour12)+ ":" + Integer.toString(min)+ " " + Integer.toString(sec) +  " ";

            m_out.write(time + sMsg);
            m_out.newLine();
            // Flushing after every line puts each message on disk at once, at the cost of one
            // write per call.
            m_out.flush();
        }catch (Exception e){
            Log.w(TAG, "dump to FileLogger error " + e.getMessage());
        }
    }
}
