/*
 * Loads a game's promotion action list. It fetches the config text through PromoApi at the base
 * path from PromoSingleton and parses it with Gson into PromoData.
 */
package com.dalsavia.games.Promotion;

import android.util.Log;

import com.dalsavia.games.client.PromoApi;
import com.google.gson.Gson;

public class PromoInitializer {

    /*
    fetchTTRActions: Fetches the list of TTRActions from server
    @param gameId contain gameId string
    @return TTR actions
    */
    PromoData fetchTTRActions(String gameId) {
        Gson gson = new Gson();
        try {
            PromoApi pa = new PromoApi ();
            pa.setBasePath(PromoSingleton.getBasePath());
            Log.e("PromoInitializer", "getBasePath: " + PromoSingleton.getBasePath());
            // cachedConfig receives the game id unencrypted, unlike the ids in the activity
            // requests.
            String jsonSting = pa.cachedConfig(gameId);
            Log.e("PromoInitializer", "jsonString: "+ jsonSting);
            // The method returns null when the config text is null, or when the fetch or the JSON
            // parse throws, so callers must check the result before use.
            if (jsonSting != null) {
                PromoData obj = gson.fromJson(jsonSting, PromoData.class);
                Log.e("PromoInitializer", "jsonSting:" + jsonSting);
                return obj;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
