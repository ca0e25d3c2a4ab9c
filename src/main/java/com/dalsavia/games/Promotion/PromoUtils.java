/*
 * Collects static helpers for the promotion code: checking whether a package has a launcher entry,
 * testing today against a start/end date window, hashing the app's signing certificate, splitting
 * a query string, reading the SIM country, building and storing a combined device id, and sending
 * a blocking form POST. initDeviceID writes the device id string to shared preferences, and
 * getDeviceId can only return it once something has been stored there. Checked exceptions are
 * printed and turned into false or null, except in splitQuery, which declares its own.
 */
package com.dalsavia.games.Promotion;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.dalsavia.games.social.util.DeviceId;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class PromoUtils {

    static String TTRPreferences="TTRPreferences";
    static String TTRReferrer="TTRReferrer";
    public static String TTR_TAG ="TMG_";
    public static String TTROTP_SETTINGS ="TTROTP_SETTINGS";
    public static String TTROTP_VALID ="TTROTP_VALID";
    public static String TTROTP_MSISDN ="TTROTP_MSISDN";
    public static String TTROTP_GEO="TTROTP_GEO";
    public static String TTROTP_CITY="TTROTP_CITY";
    public static String TTROTP_NW="TTROTP_NW";
    public static String TTROTP_SIMTYPE="TTROTP_SIMTYPE";

    public static String TTRSMS_VALID="TTRSMS_VALID";
    public static String TTRSMS_NAME="TTRSMS_NAME";
    final static String FREE_SMS_LEFT = "messagesleft";
    final static String ACTVITTY_RWARDED = "rewarded";
    final static String APP_VERSION = "version";

    static String DATE_FORMAT="dd/MM/yyyy";

    /**
     * Used both as the shared preferences file name and as the key inside that file.
     */
    static String TTR_DEVICEID="DEVICE_ID";

    /**
     * Each constant's text ends in "|" and is prepended to the raw id in initDeviceID, e.g. MAC
     * plus "aa" gives "MAC|aa".
     */
    public enum DeviceidType{
        IMEI("IMEI|"),
        MAC("MAC|"),
        ANDROID("ANDROID|");

        private final String text;

        DeviceidType(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public enum RefererSourceType{
        TMG_INVITE("TMG_INVITE"),
        TMG_UPDATE("TMG_UPDATE"),
        TMG_INSTALL("TMG_INSTALL");
        private final String text;

        RefererSourceType(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * A package counts as installed only if it has a launch intent, so an installed package with
     * no launcher activity returns false.
     */
    static boolean isAppInstalled(Context ctx,String packageName) {
        Intent mIntent = ctx.getPackageManager().getLaunchIntentForPackage(packageName);
        if (mIntent != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This function validates two dates (end/start) with current date
     * @return Boolean. true only if current date is between end and start date
     */
    static Boolean validateDates(String format, String startDate, String endDate){
        SimpleDateFormat df = new SimpleDateFormat(format);
        // UTC is applied both to parsing and to formatting now, so the day boundary is UTC
        // midnight rather than the device's local midnight.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date sDate;
        Date eDate;
        Date currentDate;

        try {
            sDate = df.parse(startDate);
            eDate = df.parse(endDate);
            // Formatting now and parsing it back drops whatever the format does not hold. With
            // "dd/MM/yyyy" that is the time of day, so today at any hour equals a bound of today,
            // which makes both bounds inclusive.
            currentDate = df.parse(df.format(new Date()));

            Log.d("PromoUtils","currentDate"+currentDate.toString()+"sDate"+ sDate.toString()+ "eDate" + eDate.toString());
            Log.d("PromoUtils", "currentDate.compareTo(eDate)"+currentDate.compareTo(eDate) + "currentDate.compareTo(sDate)" + currentDate.compareTo(sDate));
                // Date.compareTo returns -1, 0 or 1, so this test means start <= now <= end. An
                // unparsable date lands in the catch and returns false.
                if(currentDate.compareTo(eDate)!=1 && currentDate.compareTo(sDate)!=-1){
                    return true;
                }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the Base64 SHA-1 digest of the first signing certificate, with the newlines that
     * Base64.DEFAULT inserts removed so the key fits on one line. No signatures or a lookup
     * failure gives null.
     */
    static String generateKey(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 
                    PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures.length != 0) {
                Signature signature = signatures[0];
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                final String key = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                return key.replace("\n", "");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Keys are URL-decoded but values are returned raw. A pair with no "=" (a bare flag or an empty
     * segment) is a key with an empty value. With duplicate keys the last value wins, while the
     * first occurrence keeps its insertion order.
     */
    public static Map<String, String> splitQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> query_pairs = new LinkedHashMap<String, String>();
        // & is not a regex metacharacter, so split cuts on each literal &, and a null query throws
        // NullPointerException. Example: "a%20b=c%20d&x=1=2&f" gives {"a b":"c%20d", "x":"1=2",
        // "f":""}, with each value running from the first = to the end.
        String[] pairs = query.split(PromoTokens.ANDSTRING);
        for (String pair : pairs) {
            if (!pair.contains(PromoTokens.EQUAL)) {
                pair += PromoTokens.EQUAL;
            }
            int idx = pair.indexOf(PromoTokens.EQUAL);
            query_pairs.put(URLDecoder.decode(pair.substring(0, idx), PromoTokens.UTF8), pair.substring(idx + 1));
        }
        return query_pairs;
    }

    //Get Device Geo from Telephone Manager
    static String getTTRGeoCode(Context ctx){
        TelephonyManager teleMgr =(TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
        if(teleMgr !=null){
            String countryISOCode= teleMgr.getSimCountryIso();
            if(countryISOCode !=null && !countryISOCode.isEmpty()){
                // Upper-cased, so e.g. "in" becomes "IN". A missing manager or an empty ISO code
                // gives "NA".
                return countryISOCode.toUpperCase();
            }
        }
        return "NA";
    }


    /**
     * Gathers MAC, IMEI and Android ids in that order, skipping null or empty ones, and stores
     * them as List.toString text such as "[MAC|x, IMEI|y]".
     */
    public static void initDeviceID(Context ctx){
        DeviceId devId = new DeviceId(ctx);
        List<String> devIdList =new ArrayList<>();
        String devID = devId.getMacId();

        if(devID!=null && !devID.isEmpty()){
            devIdList.add(DeviceidType.MAC+devID);
        }

        devID = devId.getImeiNumber();
        if(devID!=null && !devID.isEmpty()){
            devIdList.add(DeviceidType.IMEI+devID);
        }

        devID = devId.getAndroidId();
        if(devID!=null && !devID.isEmpty()){
            devIdList.add(DeviceidType.ANDROID+devID);
        }

        // When no id is found nothing is written, so a value stored earlier stays. commit writes
        // synchronously before returning.
        if(devIdList !=null && devIdList.size() > 0) {
            SharedPreferences settings = ctx.getApplicationContext().getSharedPreferences(TTR_DEVICEID, Context.MODE_PRIVATE);
            if (settings != null) {
                String deviceIds = devIdList.toString();
                Log.d("PromoUtils", "device id init:" + deviceIds);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(TTR_DEVICEID, deviceIds);
                editor.commit();
            }
        }
    }

    /**
     * Returns the bracketed string written by initDeviceID, or null if it has never stored one.
     */
    public static String getDeviceId(Context ctx){
        SharedPreferences settings = ctx.getApplicationContext().getSharedPreferences(TTR_DEVICEID, Context.MODE_PRIVATE);
        if(settings!=null){
            return settings.getString(TTR_DEVICEID,null);
        }
        return null;
    }


    /**
     * Blocks until the response is read, so on Android it must run off the main thread. The pairs
     * are sent UTF-8 form-encoded, and the body is returned only for status 200. Null arguments,
     * any other status or an I/O failure give null.
     */
    static String executePostCall(String url, List<NameValuePair> nameValuePairs ,String contentType ){
        if(url==null || nameValuePairs ==null){
            return null;
        }

        HttpClient Client = new DefaultHttpClient();
        try {
            HttpPost httpPost = new HttpPost (url);
            httpPost.setHeader("Accept" ,"application/json" );
            httpPost.setHeader("Content-Type" ,contentType);
            Log.d("PromoAsyncCaller", "valuepair:" + nameValuePairs);

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, PromoTokens.UTF8));
            Log.e("PromoAsyncCaller", "httpPost" + httpPost.getAllHeaders().toString());

            HttpResponse response = Client.execute (httpPost);

            Log.d("PromoAsyncCaller", "Response Code : " + response.getStatusLine().getStatusCode());

            BufferedReader rd = new BufferedReader (
                    new InputStreamReader(response.getEntity().getContent()));

            StringBuffer result = new StringBuffer();
            String line = "";
            // readLine strips line breaks, so a multi-line body comes back joined on one line.
            while ((line = rd.readLine()) != null) {
                result.append(line);
            }
            Log.d("PromoAsyncCaller", result.toString());
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                return result.toString();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }catch (ClientProtocolException e) {
            e.printStackTrace();
        }catch (IllegalStateException e) {
            e.printStackTrace();
        }catch (IOException e) {
            e.printStackTrace();
        } finally {
            // releases the connection and with it the response's stream
            Client.getConnectionManager().shutdown();
        }
        return null;
    }


    /**
     * Converts each element with toString, e.g. [1, true] gives ["1", "true"]. A null list or a
     * null element throws NullPointerException.
     */
    static List<String> ensureListDataType(List list) {
        List<String> list2 = new ArrayList<String>();
        for (Object obj : list)
            list2.add(obj.toString());

        return list2;

    }



}
