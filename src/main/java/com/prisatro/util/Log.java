/*
 * Routes log messages, tagged with a numeric module id and a bit-valued severity, either to native
 * Tango logging or to the Android system log. Every v/d/i/w/e overload funnels into
 * logTangoOrSystem, which reads the shared m_useTangoLogs flag set by setUseTangoLogs. The flag
 * starts false, so output goes to Android until it is switched. String-tag overloads prepend the
 * tag and use the tango_client module id, and Throwable overloads append the stack trace.
 */
package com.prisatro.util;

import static android.util.Log.ASSERT;
import static android.util.Log.DEBUG;
import static android.util.Log.ERROR;
import static android.util.Log.INFO;
import static android.util.Log.VERBOSE;
import static android.util.Log.WARN;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Log extends LogModule {
    /**
     * The severities are distinct powers of two, and severity2androidPriority maps each one to an
     * Android priority.
     */
    public static final int trace = 1;
    public static final int debug = 2;
    public static final int info = 4;
    public static final int warn = 8;
    public static final int error = 16;
    public static final int fatal = 32;

    /**
     * The native library behind this method must be loaded before any call, or the call throws
     * UnsatisfiedLinkError.
     */
    public static native void log(int severity, int moduleId, String info);

    public static native boolean addWriter(String absFileName);
    public static native boolean gzCompressFile(String fileName, String suffix, int level);
    public static native boolean removeWriter(String absFileName);

    /* In case Tango logs are not available we use android logs.*/
    private static boolean m_useTangoLogs = false;

    /**
     * Returns 1 whatever happens; the value carries no byte count or status.
     */
    public static int v(int id, String msg) {
        logTangoOrSystem(trace, id, msg);
        return 1;
    }

    public static int d(int id, String msg) {
        logTangoOrSystem(debug, id, msg);
        return 1;
    }

    public static int i(int id, String msg) {
        logTangoOrSystem(info, id, msg);
        return 1;
    }

    public static int w(int id, String msg) {
        logTangoOrSystem(warn, id, msg);
        return 1;
    }

    public static int e(int id, String msg) {
        logTangoOrSystem(error, id, msg);
        return 1;
    }

    public static int v(int id, String msg, Throwable tr) {
        logTangoOrSystem(trace, id, addExceptionInfo(msg, tr).toString());
        return 1;
    }

    public static int d(int id, String msg, Throwable tr) {
        logTangoOrSystem(debug, id, addExceptionInfo(msg, tr).toString());
        return 1;
    }

    public static int i(int id, String msg, Throwable tr) {
        logTangoOrSystem(info, id, addExceptionInfo(msg, tr).toString());
        return 1;
    }

    public static int w(int id, String msg, Throwable tr) {
        logTangoOrSystem(warn, id, addExceptionInfo(msg, tr).toString());
        return 1;
    }

    public static int e(int id, String msg, Throwable tr) {
        logTangoOrSystem(error, id, addExceptionInfo(msg, tr).toString());
        return 1;
    }

    /**
     * For example, i("Net", "up") logs "Net : up" under tango_client, which in Android mode prints
     * as "moduleId: <id> : Net : up".
     */
    public static int v(String tag, String msg) {
        return v(tango_client, (tag + " : ") + msg);
    }

    public static int d(String tag, String msg) {
        return d(tango_client, (tag + " : ") + msg);
    }

    public static int i(String tag, String msg) {
        return i(tango_client, (tag + " : ") + msg);
    }

    public static int w(String tag, String msg) {
        return w(tango_client, (tag + " : ") + msg);
    }

    public static int e(String tag, String msg) {
        return e(tango_client, (tag + " : ") + msg);
    }
    
    public static int v(String tag, String msg, Throwable tr) {
        return v(tango_client, (tag + " : ") + msg, tr);
    }

    public static int d(String tag, String msg, Throwable tr) {
        return d(tango_client, (tag + " : ") + msg, tr);
    }

    public static int i(String tag, String msg, Throwable tr) {
        return i(tango_client, (tag + " : ") + msg, tr);
    }

    public static int w(String tag, String msg, Throwable tr) {
        return w(tango_client, (tag + " : ") + msg, tr);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return e(tango_client, (tag + " : ") + msg, tr);
    }
    
    /**
     * A null msg or a null tr is skipped, so both null give an empty builder; the trace follows
     * msg directly with no separator.
     */
    protected static StringBuilder addExceptionInfo(String msg, Throwable tr) {
        StringBuilder sb = new StringBuilder();
        if(msg != null) {
            sb.append(msg);
        }
        if (tr != null) {
            StringWriter writer = new StringWriter();
            PrintWriter pw = new PrintWriter(writer);
            tr.printStackTrace(pw);
            String s = writer.toString();
            pw.close();
            sb.append(s);
        }

        return sb;
    }

    /**
     * Goes straight to native logging at info severity, bypassing the m_useTangoLogs check.
     */
    public static void log(int moduleId, String msg) {
        log(info, moduleId, msg);
    }

    /**
     * Switches every later message between native and Android output.
     */
    public static void setUseTangoLogs(boolean useTangoLogs) {
        m_useTangoLogs = useTangoLogs;
    }

    private static void logTangoOrSystem(int severity, int moduleId, String msg) {
        if (m_useTangoLogs) {
            log(severity, moduleId, msg);
        } else {
            int priority = severity2androidPriority(severity);
            // Android mode always uses the tag "Tango" and puts the module id in the text instead.
            AndroidUtilLogUnhider.println(priority, "Tango", "moduleId: " + moduleId + " : " +  msg);
        }
    }

    private static int severity2androidPriority(int severity) {
        // Any value outside the six constants, including combined bits such as 3, falls through
        // the switch and maps to ERROR.
        int res = ERROR;

        switch (severity) {
        case trace:
            res = VERBOSE;
            break;
        case debug:
            res = DEBUG;
            break;
        case info:
            res = INFO;
            break;
        case warn:
            res = WARN;
            break;
        case error:    
            res = ERROR;
            break;
        case fatal:
            res = ASSERT;
            break;
        }

        return res;
    }
}
