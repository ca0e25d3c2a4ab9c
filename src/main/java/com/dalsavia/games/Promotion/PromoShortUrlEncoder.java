/*
 * Shortens a URL on a background thread and hands the result to a
 * PromoSingleton.PromoShortUrlNotifier on the UI thread. doInBackground takes the long URL as its
 * first parameter and asks TinyURL through getTinyUrl. onPostExecute reports success with the
 * short URL when one came back; otherwise it reports failure with the original long URL.
 * getGoogleUrl posts to the Google endpoint instead and parses its JSON reply into GShortResponse.
 */
package com.dalsavia.games.Promotion;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PromoShortUrlEncoder extends AsyncTask<String,Void,Boolean>{
    
    static String G_URL = "https://www.googleapis.com/urlshortener/v1/url";
    static String T_URL = "http://tinyurl.com/api-create.php?url=";
    PromoSingleton.PromoShortUrlNotifier notifier;
    /**
     * Both start empty rather than null, so the checks in onPostExecute hold even when
     * doInBackground returns early.
     */
    private String encodedUrl = "";
    private String longUrl = "";

    public PromoShortUrlEncoder(PromoSingleton.PromoShortUrlNotifier shareHandler) {
        this.notifier = shareHandler;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Only the first parameter is read; a null URL skips the request and ends in failure.
        longUrl = params[0];
        if(longUrl != null) {
            encodedUrl = getTinyUrl(longUrl);
            Log.d("PromoShortUrlEncoder", "encodedUrl:"+encodedUrl);
            if(null != encodedUrl && !encodedUrl.isEmpty())
                return true;
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if(notifier != null) {
            // Decides from encodedUrl itself rather than from result; both rest on the same
            // non-empty test.
            if(null != encodedUrl && !encodedUrl.isEmpty())
                notifier.OnShortCodeDone(true, encodedUrl);
            else
                notifier.OnShortCodeDone(false, longUrl);
        }
    }

    public String getGoogleUrl(String longUrl) {
        String gShortUrl = null;
        String gUrl = "";
        try{
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("longUrl", longUrl));
            Log.e("PromoShortUrlEncoder", "Long URL:"+longUrl);

            // Sends longUrl as a name-value pair with a JSON content type; a null reply leaves
            // gUrl empty.
            gShortUrl = PromoUtils.executePostCall(G_URL, nameValuePairs, "application/json");

            if(gShortUrl != null) {
                JsonReader reader = new JsonReader(new StringReader(gShortUrl));
                // Lenient parsing accepts a reply that is not strict JSON.
                reader.setLenient(true);

                Gson gson = new Gson();
                GShortResponse response=gson.fromJson(reader, GShortResponse.class);

                if(response != null && response.getId() != null && !response.getId().isEmpty()) {
                    gUrl = response.getId();
                    Log.e("PromoShortUrlEncoder", "Shorted URL:"+gUrl);
                }
            }
        } catch(Exception e) {
            Log.e("PromoUtils", "Can not create an google link", e);
        }
        // A literal "Error" in any letter case counts as no result; the return is always a string,
        // empty on failure.
        if(gUrl == null || gUrl.compareToIgnoreCase("Error") == 0)
            gUrl = "";
        return gUrl;
    }

    public String getTinyUrl(String longUrl) {
        String tinyUrl = "";
        String url = "";
        BufferedReader in = null;

        try {
            if(longUrl != null && !longUrl.isEmpty()) {

                // the long URL is passed as a query parameter, so it must be encoded
                url = T_URL + URLEncoder.encode(longUrl, "UTF-8");

                // With URLEncoder, "a b&c" becomes "a+b%26c", so the whole long URL stays one url
                // parameter.
                URL ourl = new URL(url);
                in = new BufferedReader(new InputStreamReader(ourl.openStream()));
                String str;
                // The reply body is the short URL; lines are concatenated without separators, so a
                // trailing newline is dropped.
                while ((str = in.readLine()) != null) {
                    tinyUrl += str;
                }
            }
        } catch(Exception e) {
            Log.e("PromoUtils", "Can not create an tinyurl link", e);
        } finally {
            // closes the stream, also when reading throws
            try {
                if(in != null)
                    in.close();
            } catch(Exception e) {
            }
        }
        // As in getGoogleUrl, an "Error" reply or any exception gives an empty string, never null.
        if(tinyUrl == null || tinyUrl.compareToIgnoreCase("Error") == 0)
            tinyUrl = "";
        return tinyUrl;

    }

    /**
     * Gson target for the shortener's JSON reply; getGoogleUrl reads only id, as the short URL.
     */
    class GShortResponse {
        @SerializedName("kind")
        String kind;
        @SerializedName("id")
        String id;
        @SerializedName("longUrl")
        String longUrl;

        String getKind() {
            return kind;
        }
        void setKind(String kind) {
            this.kind = kind;
        }
        String getId() {
            return id;
        }
        void setId(String id) {
            this.id = id;
        }
        String getLongUrl() {
            return longUrl;
        }
        void setLongUrl(String longUrl) {
            this.longUrl = longUrl;
        }
    }
}
