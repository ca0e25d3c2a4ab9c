/*
 * Builds namespaced keys: game 7, bsb 3 and name "score" give "GU_7_3.score" for user-game data
 * and "G_7.score" for game-common data.
 */
package com.dalsavia.games.storage;

public class StorageKeyUtil {
    public static String getUserGameStorageKey(String gameId, String bsbId, String keyName){
        return "GU" + "_" + gameId + "_" + bsbId + "." + keyName;
    }
    public static String getGameCommonStorageKey(String gameId, String keyName){
        return "G" + "_" + gameId + "." + keyName;
    }


}
