/*
 * Fetches the campaign JSON over HTTP, parses it into the shared CoopConfig, and downloads the
 * plist and image files the config points to. setBasePath must be called before builCoopConfig,
 * because hitS3 requests that URL. hitS3 reports success through the static isHitSucess flag,
 * which builCoopConfig checks right after the call. All requests are blocking HttpClient calls, so
 * callers must run off the UI thread, as CoopInitializerAsynctask does.
 */
package com.tms.zenmevel.coop;

import com.google.gson.Gson;
import com.tms.zenmevel.logger.DebugLogger;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class CoopConfigBuilder {

	
	private static String basePath;
	private static final String TAG = "CoopConfigBuilder";
	/**
	 * Every path of hitS3 writes this, so it only has meaning right after that call.
	 */
	private static boolean isHitSucess = false;

	/**
	 * starts a livehit to s3, and once its done yet we parse its contents with gson 
	 * back to its original model representation.
	 * first the hit and then the parse.
	 */
	public static void builCoopConfig() {
		String json = hitS3();
		// On failure the parse is skipped and the previous CoopConfig instance stays.
		if (isHitSucess) {
			DebugLogger.LogEvents(TAG, "the json got from s3:" + json);
			// once the json is returned, we try to build and load the json into
			// the object.
			buildCoopCofigFromString(json);
		}
	}

	public static void setBasePath(String value) {
		basePath = value;
	}

	public static void buildCoopCofigFromString(String json) {
		try {
			DebugLogger.LogEvents(TAG, "inside builCoopCofigFromString with the string json: " + json);
			Gson gson = new Gson();
			// Replaces the singleton. A null result from empty json is recreated by getInstance
			// as an empty config that is not marked present.
			CoopConfig config = gson.fromJson(json, CoopConfig.class);
			CoopConfig.instance = config;
			CoopConfig.getInstance().setPresent(config != null);
			DebugLogger.LogEvents(TAG, "what gson formed: " + CoopConfig.getInstance().toString());
		} catch (Exception e) {
			DebugLogger.LogEvents(TAG, "something went wrong while trying to read the json");
			e.printStackTrace();
		}
	}

	public static boolean coopDownloader(String plistpath, String imagepath) {
		// Both downloads are tried even if the first fails, since each runs before the results are
		// combined.
		boolean plistWritten = downloadAndWriteFiles(plistpath, CoopConfig.getInstance().getPlistUrl());
		boolean imageWritten = downloadAndWriteFiles(imagepath, CoopConfig.getInstance().getSpriteUrl());
		return (plistWritten && imageWritten);
	}

	private static boolean downloadAndWriteFiles(String filepath, String baseurl) {
		DebugLogger.LogEvents(TAG, "the file path for is" + filepath);
		HttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(baseurl);
		try {
			HttpResponse response = client.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			// Only status 200 counts; any other status returns false without creating the file.
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				InputStream inputStream = entity.getContent();
				try {
					byte[] buffer = new byte[8 * 1024];
					// The file is created or truncated only after a 200 reply, then filled in 8 KB
					// chunks until read returns -1.
					OutputStream output = new FileOutputStream(filepath);
					try {
						int bytesRead = 0;
						while ((bytesRead = inputStream.read(buffer)) != -1) {
							output.write(buffer, 0, bytesRead);
						}
					} finally {
						output.close();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					return false;
				}
			} else {
				DebugLogger.LogEvents(TAG, "failed to get the file from S3");
				return false;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Shuts the connection manager down on every path, including the early returns.
			client.getConnectionManager().shutdown();
		}
		return true;
	}

	private static String hitS3() {
		StringBuilder builder = new StringBuilder();

		HttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(basePath);
		try {
			HttpResponse response = client.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == 200) {
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
					// Lines are joined without separators; the JSON parse doesn't depend on them.
					builder.append(line);
				}
				isHitSucess = true;
			} else {
				DebugLogger.LogEvents(TAG, "failed to fetch the json from S3");
				isHitSucess = false;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			isHitSucess = false;
		} catch (IOException e) {
			e.printStackTrace();
			isHitSucess = false;
		} finally {
			client.getConnectionManager().shutdown();
		}
		// On failure this may be empty or partial, so callers go by isHitSucess and not by the
		// text.
		return builder.toString();

	}
}
