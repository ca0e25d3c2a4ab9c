/*
 * Runs in the background: it downloads a JSON list of ad networks and finds the first network
 * whose name appears in the given referrer string. It then renames the referrer's parameters to
 * that network's names and sends an HTTP GET to the network's callback URL. doInBackground passes
 * its first argument to processAdnetwork, which gets the config text from getAdNetworksConfig. The
 * static status flag is set true after a callback request and false when any exception occurs.
 */
package com.tms.zenmevel;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

class ADNetworkInformer extends AsyncTask<String, Integer, Double>
{
	private static  boolean status = false;
	private static  final String baseUrl = "http://adconfig.example/common/networks.json"; 


	@Override
	protected Double doInBackground(String... params) {
		processAdnetwork(params[0]);
		return null;
	}


	/**
	 * Expects an object whose "AdNetworks" value is a string holding a JSON array. Each entry
	 * carries name, CallbackUrl, AdditionalParams, and InputParams and OutputParams as strings
	 * holding JSON arrays. When the download fails the config is an empty string, the JSONObject
	 * constructor throws, and nothing is sent.
	 */
	public static void processAdnetwork(String ref) 
	{
	   try {
		   String AdNetworksJsonString = getAdNetworksConfig();
		   String networks_json_string = new JSONObject(AdNetworksJsonString).getString("AdNetworks");
		   Log.d("AD", networks_json_string+ref);
		   JSONArray networks = new JSONArray(networks_json_string);
		   for (int j = 0; j < networks.length(); j++)
		   {
			   JSONObject AdNetwork = networks.getJSONObject(j);
			   Log.d("AD", AdNetwork.getString("name"));
			   String  CallbackUrl = null;
			   // Matching is a plain substring test, so the referrer "utm_source=foo&x=1" matches
			   // a network named "foo".
			   if (ref.contains(AdNetwork.getString("name")))
			   {
				   CallbackUrl= AdNetwork.getString("CallbackUrl");
				   String callbackParams  = ref;
				   JSONArray inputParams = new JSONArray(AdNetwork.getString("InputParams"));
				   JSONArray outputParams = new JSONArray(AdNetwork.getString("OutputParams"));
				   // A network whose lists differ in length is skipped, and the loop goes on to
				   // later entries.
				   if(inputParams.length() == outputParams.length())
				   {
					   // map the referrer's parameter names to the network's callback names
					   for(int i = 0; i < inputParams.length(); i++)
					   {
						   // String.replace rewrites every occurrence, one pair at a time in list
						   // order: InputParams ["utm_source"] with OutputParams ["src"] turns
						   // "utm_source=foo" into "src=foo". A later pair can also rewrite text
						   // produced by an earlier one.
						   callbackParams  = callbackParams.replace(inputParams.getString(i), outputParams.getString(i));   
					   }
					   // The final URL is CallbackUrl, then the rewritten referrer, then
					   // AdditionalParams, joined with no separator added.
					   CallbackUrl += callbackParams;
					   CallbackUrl += AdNetwork.getString("AdditionalParams");
					   Log.d("AD", CallbackUrl);
					   HttpClient Client = new DefaultHttpClient();
					   HttpGet httpget = new HttpGet(CallbackUrl);
					   ResponseHandler<String> responseHandler = new BasicResponseHandler();
					   // BasicResponseHandler throws on a status of 300 or more, which sends
					   // control to the catch and leaves status false.
					   Client.execute(httpget, responseHandler);
					   Client.getConnectionManager().shutdown();
					   
					   status  = true;
					  // Only the first matching network with equal-length lists gets a callback.
					  break;
				   }
			   }
		   }
		   
		}

		   catch(Exception e)
			 {
			  status = false;
			        e.printStackTrace();
			     }
	}
	
	
	/**
	 * Exceptions are caught here, so on a non-200 status or an I/O failure this returns an empty
	 * string. Otherwise it returns the body lines joined without newlines.
	 */
	public static String getAdNetworksConfig()
	{
		StringBuilder builder = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(baseUrl);
		try{
			HttpResponse response = client.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if(statusCode == 200){
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				while((line = reader.readLine()) != null){
					builder.append(line);
				}
			}else{
				Log.e("AD","Failed to download AdNetrowk Config");
			}
		} catch (ClientProtocolException e){
			e.printStackTrace();
		} catch (IOException e){
			e.printStackTrace();
		} finally {
			// The finally block shuts down the connection manager on every path, including when an
			// exception is thrown.
			client.getConnectionManager().shutdown();
		}
		return builder.toString();
	}
	

}
