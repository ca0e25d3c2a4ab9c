/*
 * Prepares an install report for a referrer string. The constructor takes the first signing
 * certificate, SHA-1 hashes it, Base64-encodes the hash and drops the last character. It then
 * hashes that text again with sha1 into hex, and also reads ANDROID_ID. doInBackground URL-encodes
 * and then Base64-encodes the referrer, and sets it with these values as form parameters on a
 * NetworkHandler.
 */
package com.tms.zenmevel;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.wordnik.swagger.NetworkHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

class PlatformAdTracker extends AsyncTask<String, Integer, Double>
{
	private static  boolean status = false;
	private static  final String callbackURL = "http://192.168.0.93:8000/api/installactivity/install"; 
	private Context pContext = null;
	private String  appSignature = "";
	private String android_id = ""; 
	
    public PlatformAdTracker(Context pContext)
    {
      this.pContext = pContext;
      appSignature = getAppSignature();
      // Base64.DEFAULT ends its output with a newline, which this strips: a 20-byte digest gives
      // 28 characters plus the newline. An empty signature makes substring(0, -1) throw, and
      // construction fails.
      appSignature = appSignature.substring(0,appSignature.length()-1);
      try {
		// sha1 catches NoSuchAlgorithmException itself and returns "", so this catch sees only
		// other runtime exceptions.
		appSignature = sha1(appSignature);
    } catch (Exception e) 
      {
		// keep the unhashed signature
	}
    android_id = Settings.Secure.getString(this.pContext.getContentResolver(),
            Settings.Secure.ANDROID_ID); 
      Log.v("AdRef", "SignatureIs: " + appSignature);
	}
	
	public static final String sha1(String s) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA1");
			// getBytes uses the platform's default charset.
			digest.update(s.getBytes());
			byte[] messageDigest = digest.digest();

		    StringBuffer hexString = new StringBuffer();
		    for (int i=0;i<messageDigest.length;i++)
		        hexString.append(Integer.toString((0xFF & messageDigest[i]) + 256,16).substring(1));
		        return  hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
       
		return "";
    }
	
	public String getAppSignature()
	{
		PackageInfo pInfo;
		String signature = "";
		try
		{
			pInfo = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(),PackageManager.GET_SIGNATURES);
	        Signature[] signatures = pInfo.signatures; 
	        // Only the first signature is used when the package has more than one.
	        if (signatures.length==0) 
	        { 
	        	return "";
	        } 
	        Signature sig = signatures[0]; 
	        MessageDigest md = MessageDigest.getInstance("SHA"); 
	        md.update(sig.toByteArray()); 
	        signature = Base64.encodeToString(md.digest(), Base64.DEFAULT);
	    } catch (PackageManager.NameNotFoundException e)
	    {
	    	e.printStackTrace();
	    } catch (NoSuchAlgorithmException e)
	    {
	    	e.printStackTrace();
	    }
		return signature;
	}
	
	@Override
	protected Double doInBackground(String... params) {
				
		try 
		{
			String encodedReferrerString = URLEncoder.encode(params[0],"utf-8");
			// Base64.DEFAULT inserts line breaks, wrapping at 76 characters and ending with a
			// newline.
			byte[] refererUrl = Base64.encode(encodedReferrerString.getBytes(), Base64.DEFAULT);
			Map<String, String> queryParams = new HashMap<String, String>();
			Map<String, String> headerParams = new HashMap<String, String>();
			Map<String, Object> formParams = new HashMap<String, Object>();
			NetworkHandler netHandle = new NetworkHandler();
			formParams.put("api_key", "special-key");
			formParams.put("senderGameId", "2");
			formParams.put("senderGameKey", appSignature);
			formParams.put("senderDeviceId", android_id);
			// The referrer goes in as a byte array rather than a String, which the Object-valued
			// form map allows.
			formParams.put("refererUrl", refererUrl);
			netHandle.setBody(formParams);
			netHandle.setHeaderParams(headerParams);
			netHandle.setQueryParams(queryParams);
			
			Log.v("AdRef", "Hitting: "+callbackURL);
                       
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

}
