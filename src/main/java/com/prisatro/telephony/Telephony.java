/*
 * Keeps one Telephony instance registered for call and service state changes and forwards each
 * call-state change, mapped to a small int, to native code. It also sends SMS: sendSms_ stores the
 * callback under a serial number together with a random code, sends the text with a pending
 * broadcast carrying both, and the receiver built in updateContext matches the returned serial and
 * code to the stored entry before calling the callback once and removing it. updateContext must
 * run before any send; until then sendSms reports 622 to the callback. sendSmsFromNative passes
 * the outcome back to native code through onSmsSentNative.
 */
package com.prisatro.telephony;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.prisatro.corefacade.coremanagement.CoreManager;
import com.prisatro.corefacade.logger.KeyValueCollection;
import com.prisatro.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Telephony extends PhoneStateListener {
    private static final String TAG = "com.prisatro.telephony.Telephony";

    private static final String ACTION_SMS_SENT = "com.prisatro.app.SMS_SENT_ACTION";
    private static final String EXTRA_SERIAL = "com.prisatro.app.SMS_SERIAL";
    private static final String EXTRA_CODE = "com.prisatro.app.SMS_CODE";

    /**
     * Created once by the first successful updateContext and kept afterwards; later calls only
     * swap its context and re-register the receivers.
     */
    private static Telephony s_self;
    private static TelephonyManager s_telephonyManager;
    /**
     * Built together with s_self and registered on the current context for the SMS sent action; it
     * passes the broadcast's result code on to onReceiveSmsSend.
     */
    private static BroadcastReceiver s_smsReceiver;
    private static int s_callState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Starts out of service, so isServiceAvailable returns false until the first service state
     * callback arrives.
     */
    private static int s_serviceState = ServiceState.STATE_OUT_OF_SERVICE;

    private Context m_context;
    /**
     * Next serial to hand out; it is also the PendingIntent request code, so each send gets its
     * own PendingIntent instead of FLAG_UPDATE_CURRENT replacing the extras of a pending one.
     */
    private int m_smsSerial = 0;
    /**
     * Pending sends keyed by serial and guarded by the s_self lock; an entry is removed only when
     * a result with a matching code arrives.
     */
    private Map<Integer, SmsEntry> m_smsEntries = new HashMap<Integer, SmsEntry>();

    public synchronized static void updateContext(Context context) {
        if (context == null) {
            Log.e(TAG, "FATAL: updateContext(context = null)");
            return;
        }

        s_telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (s_telephonyManager == null) {
            Log.e(TAG, "FATAL: getSystemService() = null");
            return;
        }
        if (s_self == null) {
            s_self = new Telephony();

            s_smsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    s_self.onReceiveSmsSend(context, intent, getResultCode());
                }
            };
        }

        // Unregisters from the previous context before registering with the new one, so the
        // receiver is not left registered on the old context.
        if (s_self.m_context != null) {
            s_self.m_context.unregisterReceiver(s_smsReceiver);
        }

        s_self.m_context = context;
        context.registerReceiver(s_smsReceiver, new IntentFilter(ACTION_SMS_SENT));
        // Seeds the call state before listening so getTangoState has a current value before the
        // first callback.
        s_callState = s_telephonyManager.getCallState();
        s_telephonyManager.listen(s_self, PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SERVICE_STATE);
        Log.v(TAG, "in updateContext(), phone listener is registered");
    }

    /**
     * Stores the new state in the static field and then passes its mapped value to native code.
     */
    public synchronized void onCallStateChanged(int state, String incomingNumber) {
        s_callState = state;
        onStateChanged();
        super.onCallStateChanged(state, incomingNumber);
    }
    
    @Override
    public synchronized void onServiceStateChanged(ServiceState serviceState) {
        s_serviceState = serviceState.getState();
        super.onServiceStateChanged(serviceState);
    }

    // Maps an Android call state to the state value passed to native code.
    private static int callState2TangoState(int callState) {
        int state = 0;

        switch (callState) {
        case TelephonyManager.CALL_STATE_IDLE:
            state = 0;
            break;
        case TelephonyManager.CALL_STATE_RINGING:
            state = 2;
            break;
        case TelephonyManager.CALL_STATE_OFFHOOK:
            state = 3;
            break;
        // Any other value maps to 0, the same as idle.
        default:
            state = 0;
        }

        return state;
    }

    /**
     * Reads the static s_callState that onCallStateChanged has just set.
     */
    private void onStateChanged() {
        Log.v(TAG, "in onStateChanged(), call state is " + s_callState);
        onStateChangedNative(callState2TangoState(s_callState));
    }

    /**
     * Returns the mapped value of s_callState as last recorded; for example, a ringing phone gives
     * 2 and an off-hook phone gives 3.
     */
    public synchronized static int getTangoState() {
        int callState = s_callState;
        if (s_telephonyManager != null) {
            s_telephonyManager.getCallState();
        }
        Log.v(TAG, "in getTangoState(), call state is " + callState);
        return callState2TangoState(callState);
    }

    /**
     * Never throws to the caller: an exception while sending logs a send_sms_exception event and
     * reports 714 to the callback, and a missing instance logs null_s_self and reports 622; in
     * both paths the callback must not be null.
     */
    public static void sendSms(final String number, final String text, final SmsCallback callback) {
        if (s_self != null) {
            try {
                s_self.sendSms_(number, text, callback);
            } catch (Exception e) {
                KeyValueCollection kv = KeyValueCollection.create();
                if (kv != null) {
                    kv.add("atm_event_type", "send_sms_exception");
                    kv.add("receiver_number", number);
                    kv.add("exception", e.toString());
                    CoreManager.getService().getCoreLogger().logUIEvent(kv);
                    KeyValueCollection.destroy(kv);
                }
                callback.onSmsSent(714, number);
            }
        } else {
            KeyValueCollection kv = KeyValueCollection.create();
            if (kv != null) {
                kv.add("atm_event_type", "null_s_self");
                kv.add("receiver_number", number);
                CoreManager.getService().getCoreLogger().logUIEvent(kv);
                KeyValueCollection.destroy(kv);
            }
            callback.onSmsSent(622, number);
        }
    }

    /**
     * Uses the same divideMessage split as sendSms_, so a true result means the send goes out as
     * more than one part.
     */
    public static boolean willMessageSpanMultipleSMS(String message) {
        SmsManager smsManager = SmsManager.getDefault();
        ArrayList<String> smsParts = smsManager.divideMessage(message);
        return smsParts.size() > 1;
    }

    /**
     * The callback calls into native code through s_self; in the 622 path s_self is null, so native
     * code is not called and the failure stays in the null_s_self event that sendSms logs.
     */
    public static void sendSmsFromNative(final String number, final String text, final int nativeSerial) {
        Log.v(TAG, "in sendSMSFromNative(), number is:" + number + " message: " + text + ", serial is " + nativeSerial);
        sendSms(number, text, new SmsCallback() {
            @Override
            public void onSmsSent(int resultCode, String phoneNumber) {
                // Any code other than Activity.RESULT_OK counts as failure, including the 714 from
                // sendSms; the raw code is still passed on.
                boolean succeeded = resultCode == Activity.RESULT_OK;
                if (s_self != null) {
                    s_self.onSmsSentNative(nativeSerial, succeeded, resultCode, phoneNumber);
                }
            }
        });
    }

    /**
     * Reads the state from the last onServiceStateChanged without taking a lock.
     */
    public static boolean isServiceAvailable() {
        return s_serviceState == ServiceState.STATE_IN_SERVICE;
    }

    /**
     * Private, so updateContext is the only place that creates an instance.
     */
    private Telephony() {}

    /**
     * Adds the network kind, dBm and ASU of the first cell reported, only for LTE, GSM or CDMA
     * cells; any other cell type, an empty list or an API level below 17 adds nothing.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void getSignalStrength(KeyValueCollection kv) {
    	
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }

        List<CellInfo> cellInfoList = s_telephonyManager.getAllCellInfo();
        if (null == cellInfoList || cellInfoList.size() == 0) {
            return;
        }

        CellInfo cellInfo = cellInfoList.get(0);
        if (cellInfo instanceof CellInfoLte) {
            kv.add("network", "lte");
            kv.add("dbm", Integer.toString(((CellInfoLte) cellInfo).getCellSignalStrength().getDbm()));
            kv.add("asu", Integer.toString(((CellInfoLte) cellInfo).getCellSignalStrength().getAsuLevel()));
        } else if (cellInfo instanceof CellInfoGsm) {
            kv.add("network", "gsm");
            kv.add("dbm", Integer.toString(((CellInfoGsm) cellInfo).getCellSignalStrength().getDbm()));
            kv.add("asu", Integer.toString(((CellInfoGsm) cellInfo).getCellSignalStrength().getAsuLevel()));
        } else if (cellInfo instanceof CellInfoCdma) {
            kv.add("network", "cdma");
            kv.add("dbm", Integer.toString(((CellInfoCdma) cellInfo).getCellSignalStrength().getDbm()));
            kv.add("asu", Integer.toString(((CellInfoCdma) cellInfo).getCellSignalStrength().getAsuLevel()));
        }
    }

    /**
     * Registers the pending entry before sending, so a result broadcast that arrives quickly still
     * finds it; the telemetry event is logged after the send has been handed to SmsManager.
     */
    private void sendSms_(final String number, final String text, final Telephony.SmsCallback callback) {
        Log.v(TAG, "in sendSMS(), number is:" + number + " message: " + text);
        int serial;
        int code;
        // Taking the serial and storing the entry under one lock gives concurrent senders distinct
        // serials and makes the entry visible to the receiver's thread.
        synchronized (s_self) {
            serial = m_smsSerial;
            ++m_smsSerial;

            code = new SecureRandom().nextInt(); // Random security code.
            SmsEntry entry = new SmsEntry();
            entry.securityCode = code;
            entry.phoneNumber = number;
            entry.callback = callback;
            m_smsEntries.put(serial, entry);
        }

        Intent intent = new Intent(ACTION_SMS_SENT);
        intent.putExtra(EXTRA_SERIAL, serial);
        // The code travels in the broadcast and must match on return, so a result carrying a known
        // serial but a different code is ignored.
        intent.putExtra(EXTRA_CODE, code);

        SmsManager smsManager = SmsManager.getDefault();
        ArrayList<String> smsParts = smsManager.divideMessage(text);

        ArrayList<PendingIntent> pendingIntentList = new ArrayList<PendingIntent>();
        pendingIntentList.add(PendingIntent.getBroadcast(m_context, serial, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        Log.v(TAG, "in sendSMS(), sending to number:" + number + " message: " + text + ", serial: " + serial + ", code " + code);
        // Passing null for the delivery intents means no delivery reports are requested; only the
        // sent result is handled.
        smsManager.sendMultipartTextMessage(number, null, smsParts, pendingIntentList, null);

        KeyValueCollection kv = KeyValueCollection.create();
        if (kv != null) {
            kv.add("atm_event_type", "telephony_send_sms");
            kv.add("receiver_number", number);
            kv.add("unique_id", Integer.toString(code));
            kv.add("call_state", Integer.toString(s_telephonyManager.getCallState()));
            kv.add("data_activity", Integer.toString(s_telephonyManager.getDataActivity()));
            kv.add("data_state", Integer.toString(s_telephonyManager.getDataState()));
            kv.add("sim_state", Integer.toString(s_telephonyManager.getSimState()));
            kv.add("roam", Boolean.toString(s_telephonyManager.isNetworkRoaming()));
            kv.add("msg_parts", Integer.toString(smsParts.size()));
            getSignalStrength(kv);
            CoreManager.getService().getCoreLogger().logUIEvent(kv);
            KeyValueCollection.destroy(kv);
        }
    }

    /**
     * resultCode is the broadcast's getResultCode; a missing serial or code extra reads as -1.
     */
    private void onReceiveSmsSend(final Context context, final Intent intent, final int resultCode) {
        int serial = intent.getIntExtra(EXTRA_SERIAL, -1);
        int securityCode = intent.getIntExtra(EXTRA_CODE, -1);

        // Default used when the broadcast has no errorCode extra, so the log shows this fixed
        // value in that case.
        final int not_error_code = 195948557;
        int errorCode = intent.getIntExtra("errorCode", not_error_code);

        KeyValueCollection kv = KeyValueCollection.create();
        if (kv != null) {
            kv.add("atm_event_type", "telephony_sms_result_handler");
            kv.add("unique_id", Integer.toString(securityCode));
            kv.add("result_code", Integer.toString(resultCode));
            CoreManager.getService().getCoreLogger().logUIEvent(kv);
            KeyValueCollection.destroy(kv);
        }

        String kv_string = "";
        // An intent may come without extras, and an extra may be null; both are logged as they are.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String a_key : extras.keySet()) {
                kv_string += a_key;
                kv_string += ":";
                kv_string += String.valueOf(extras.get(a_key));
                kv_string += ";";
            }
        }

        Log.v(TAG, "in onReceiveSmsSend(), serial is:" + serial + ", result is: " + resultCode + " error code:" + errorCode
                + " bundle size:" + (extras != null ? extras.size() : 0) + " kv: " + kv_string);
        
        SmsEntry entry = null;
        synchronized (s_self) {
            entry = m_smsEntries.get(serial);
            // A mismatch leaves the stored entry in the map, so a later broadcast with the right
            // code can still complete it.
            if (entry != null && entry.securityCode != securityCode) {
                Log.w(TAG, "SMS security code mismatched.  Expected: " + entry.securityCode + ", actual " + securityCode);
                entry = null;
            }

            if (entry != null) {
                m_smsEntries.remove(serial);
            }
        }

        // The callback runs after the lock is released, so a slow callback does not hold up other
        // sends or results.
        if (entry != null) {
            if (entry.callback != null) {
                Log.v(TAG, "callback result code:" + resultCode + " phone number: " + entry.phoneNumber);
                entry.callback.onSmsSent(resultCode, entry.phoneNumber);
            }
        }
    }

    /**
     * Inner class holding what onReceiveSmsSend needs to check and answer one pending send.
     */
    private class SmsEntry {
        int securityCode;
        String phoneNumber;
        SmsCallback callback;
    }

    /**
     * Receives the serial that native code passed to sendSmsFromNative, not the Java serial used
     * as the map key.
     */
    private native void onSmsSentNative(int serial, boolean result, int resultCode, String phoneNumber);

    /**
     * Receives the value from callState2TangoState: 0 for idle or unknown, 2 for ringing, 3 for
     * off-hook.
     */
    public native void onStateChangedNative(int newState);

    /**
     * result is the sent broadcast's result code, Activity.RESULT_OK on success, or 622 or 714
     * when sendSms fails before any broadcast.
     */
    public interface SmsCallback {
        void onSmsSent(int result, String phoneNumber);
    }
}
