/*
 * Uploads locally dirty rows to remote APIs, but only when the device has a network connection and
 * a ping succeeds. onHandleIntent syncs one table named by the storageName extra. When that extra
 * is missing or unknown, it syncs user, game-user, stats and friends in that order, passing the
 * optional basepath extra to each API. User and game-user rows go ten key/value pairs per call
 * through mset, and their keys are then passed to updateDirtyBitKeySet. Stats rows are sent one at
 * a time and deleted once the server accepts them. User tokens and aliases use their own stores,
 * and each network's friends list is stored as a single value.
 */
package com.dalsavia.games.storage;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.dalsavia.games.client.GameuserApi;
import com.dalsavia.games.client.StatsApi;
import com.dalsavia.games.client.UserApi;
import com.dalsavia.games.client.model.MultiStoreResultModel;
import com.dalsavia.games.client.model.StoreResultModel;
import com.dalsavia.games.social.SocialUserAttribute;
import com.dalsavia.games.social.userstorage.UserStorageAliases;
import com.dalsavia.games.social.userstorage.UserStorageToken;
import com.dalsavia.games.social.util.Logger;
import com.dalsavia.games.social.util.NetConnection;
import com.dalsavia.games.social.util.UserKey;
import com.dalsavia.games.util.ducktype.DuckTypeConvertor;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.wordnik.swagger.ApiException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SyncService extends IntentService {
    private final static String TAG = "SYNCSERVICE";
    /**
     * Must equal the ten key/value pairs that mset passes to each API call; padKeysList fills a
     * short batch up to this size.
     */
    private final static int BATCH_SIZE = 10;


    /**
     * Kept as a field, so mset returns the result of the last batch that completed. If no batch
     * completes in a call, this can be a value left from an earlier call.
     */
    private MultiStoreResultModel result;
    String bsbID = null;
    /**
     * These clients are shared across calls. setBasePath runs only for a non-null basepath, so a
     * base path set by one intent stays in effect for later intents that carry none.
     */
    private StatsApi statsApi = new StatsApi();
    private GameuserApi gameUserApi=new GameuserApi();
    private UserApi userApi = new UserApi();
    private DBController mDBController;

    public SyncService() {
        super("DBSyncService");
        mDBController = DBController.getInstance(this);

    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.d(TAG, "Sync Service started");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Sync Service destroyed");
    }


    /**
     * Appends nulls until the size is a multiple of BATCH_SIZE, changing and returning the same
     * list. For example, 3 keys give 3 % 10 = 3, so 7 nulls are added for a size of 10.
     */
    private List<String> padKeysList(List<String> keysList) {
        int numKeys = keysList.size();
        int numOutBatchKeys = numKeys % BATCH_SIZE;
        if (numOutBatchKeys != 0) {
            int numRemainingKeys = BATCH_SIZE - (numOutBatchKeys);
            for (int i = 0; i < numRemainingKeys; i++)
                keysList.add(null);
            return keysList;
        } else
            return keysList;
    }



    /**
     * Collects map keys into KeyList until ten are held, or until the last key is reached and the
     * list is padded with nulls. It then looks up the ten values, with a null value for each null
     * key, and sends them in one call chosen by table. Afterwards it passes the batch to
     * updateDirtyBitKeySet. Tables other than USER and USER_GAME send nothing, but their keys are
     * still passed on.
     */
    private MultiStoreResultModel mset(Map<String, String> map,
                                       DataTable table,String basepath) {
        List<String> KeyList = new ArrayList<String>(BATCH_SIZE);
        if(null !=basepath){userApi.setBasePath(basepath);}
        Logger.logv(TAG, "user List size" + KeyList.size());
        int count = 0;
        int keycount = 0;
        for (String key : map.keySet()) {
            try {
                // count always equals KeyList's size here, because both are reset together, so
                // this is an append.
                KeyList.add(count, key);
                keycount++;
                count++;
                // Reaching the last key pads the list and forces count to BATCH_SIZE so the final
                // partial batch is sent. For example, 23 keys go out as batches of 10, 10, and 3
                // plus 7 nulls.
                if (keycount == map.size()) {
                    KeyList = padKeysList(KeyList);
                    Logger.logv(TAG, "padding happening" + keycount + KeyList.size());
                    count = BATCH_SIZE;
                }
                if (count == BATCH_SIZE) {

                    String k1 = KeyList.get(0);
                    String v1 = k1 == null ? null : map.get(k1);
                    String k2 = KeyList.get(1);
                    String v2 = k2 == null ? null : map.get(k2);
                    String k3 = KeyList.get(2);
                    String v3 = k3 == null ? null : map.get(k3);
                    String k4 = KeyList.get(3);
                    String v4 = k4 == null ? null : map.get(k4);
                    String k5 = KeyList.get(4);
                    String v5 = k5 == null ? null : map.get(k5);
                    String k6 = KeyList.get(5);
                    String v6 = k6 == null ? null : map.get(k6);
                    String k7 = KeyList.get(6);
                    String v7 = k7 == null ? null : map.get(k7);
                    String k8 = KeyList.get(7);
                    String v8 = k8 == null ? null : map.get(k8);
                    String k9 = KeyList.get(8);
                    String v9 = k9 == null ? null : map.get(k9);
                    String k10 = KeyList.get(9);
                    String v10 = k10 == null ? null : map.get(k10);
                    switch (table) {

                        case USER:
                            if(null !=basepath){userApi.setBasePath(basepath);}
                            Logger.logi("Sync Service : ","UserStore"+k1+","+v1+","+k2+","+v2+","+k3+","+v3+","+k4+","+v4+","+k5+","+v5+","+k6+","+v6+","+k7+","+v7+","+k8+","+v8+","+k9+","+v9+","+k10+","+v10);
                            result = userApi.mset(k1, v1, k2, v2, k3, v3, k4, v4,
                                    k5, v5, k6, v6, k7, v7, k8, v8, k9, v9, k10,
                                    v10);
                            break;
                        case USER_GAME:
                            if(null !=basepath){gameUserApi.setBasePath(basepath);}
                            result = gameUserApi.mset(k1, v1, k2, v2, k3, v3, k4, v4, k5, v5, k6, v6, k7, v7,
                                    k8, v8, k9, v9, k10, v10);
                            break;
                        default:
                            break;
                    }
                    count = 0;
                    // The padded list, nulls included, is what updateDirtyBitKeySet receives, and
                    // only after the API call returned without throwing.
                    mDBController.updateDirtyBitKeySet(KeyList, table);
                    // Clearing keeps index count = 0 valid for the next batch's first add.
                    KeyList.clear();
                }
            } catch (ApiException e) {
                e.printStackTrace();
                // A failed batch is dropped: its keys never reach updateDirtyBitKeySet, and the
                // next key starts a new batch.
                count = 0;
                KeyList.clear();
            }
        }
        return result;

    }



    /**
     * Uploads each dirty STATS row on its own. The stored JSON is parsed back into the field map
     * written by StatsStorage.add, and its fields are passed to statsApi.add. Any API or parse
     * failure on one row is logged, and the loop moves on to the next row.
     */
    private MultiStoreResultModel syncStatsStorage(String basepath) {
        Map<String, String> dirtyKeyValueStats;
        MultiStoreResultModel result = null;
        HashMap<String, String> map_stats;
        dirtyKeyValueStats = mDBController.getDirtyAll(DataTable.STATS);
        if (dirtyKeyValueStats != null) {
            if(null !=basepath){statsApi.setBasePath(basepath);}
            for (String key : dirtyKeyValueStats.keySet()) {
                map_stats = new HashMap<String, String>();
                ObjectMapper mapper = new ObjectMapper();
                try {
                    String value = dirtyKeyValueStats.get(key);
                    map_stats = mapper.readValue(value,
                            new TypeReference<HashMap<String, String>>() {
                            });

                    StoreResultModel storeResult = statsApi.add(
                            map_stats.get("domain"), map_stats.get("kingdom"),
                            map_stats.get("phylum"),
                            map_stats.get("classification"),
                            map_stats.get("order"), map_stats.get("family"),
                            map_stats.get("tribe"), map_stats.get("genus"),
                            map_stats.get("species"), map_stats.get("variety"),
                            map_stats.get("form"), map_stats.get("date"));
                    Logger.logv(TAG,storeResult.getResult().toString());
                    // The row is deleted only on this exact result text, so a rejected row stays
                    // for a later run.
                    if (storeResult.getResult().equals("STORE_WRITE_OK")) {
                        mDBController.deleteKey(key, DataTable.STATS);
                    }
                } catch (ApiException e) {
                    e.printStackTrace();
                } catch (JsonParseException e) {
                    e.printStackTrace();
                } catch (JsonMappingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        }
        return result;
    }

    /**
     * Keeps the entries whose whole key matches ".*\." followed by the string form of USER_TOKEN,
     * so the key must end with a dot and that text. The attribute text is used as a regex fragment
     * without escaping.
     */
    private Map<String, String> extractTokensFromUserKeyValue(Map<String, String> userKeyValue) {
        Map<String, String> mapNidTokens = new HashMap<String, String>();

        String pattern = ".*\\." + SocialUserAttribute.USER_TOKEN;
        String key;

        for (Iterator<String> iterKey = userKeyValue.keySet().iterator(); iterKey.hasNext(); ) {
            key = iterKey.next();
            if (key.matches(pattern)) {
                mapNidTokens.put(key, userKeyValue.get(key));
            }
        }

        return mapNidTokens;
    }

    /**
     * Same match as the token extraction, but on the string form of USER_ALIASES.
     */
    private Map<String, String> extractAliasesFromUserKeyValue(Map<String, String> userKeyValue) {
        Map<String, String> mapNidAliases = new HashMap<String, String>();

        String pattern = ".*\\." + SocialUserAttribute.USER_ALIASES;
        String key;

        for (Iterator<String> iterKey = userKeyValue.keySet().iterator(); iterKey.hasNext(); ) {
            key = iterKey.next();
            if (key.matches(pattern)) {
                mapNidAliases.put(key, userKeyValue.get(key));
            }
        }
        return mapNidAliases;
    }

    /**
     * Splits dirty USER rows into token rows, alias rows and the rest. The rest go through mset in
     * batches of ten. Alias and token values are decoded into lists keyed by network id and sent
     * through their own stores.
     */
    private MultiStoreResultModel syncUserStorage(String basepath) {
        Map<String, String> dirtyKeyValueUser;
        Map<String, String> mapNidAliases;
        Map<String, String> mapNidTokens;
        MultiStoreResultModel result = null;

        dirtyKeyValueUser = mDBController.getDirtyAll(DataTable.USER);
        mapNidTokens = extractTokensFromUserKeyValue(dirtyKeyValueUser);
        mapNidAliases = extractAliasesFromUserKeyValue(dirtyKeyValueUser);

        // Removing token and alias keys here keeps them out of the mset upload, since they are
        // sent separately below.
        for (String key : mapNidTokens.keySet()) {
            dirtyKeyValueUser.remove(key);
        }

        for (String key : mapNidAliases.keySet()) {
            dirtyKeyValueUser.remove(key);
        }

        if (!dirtyKeyValueUser.keySet().isEmpty() || dirtyKeyValueUser.size() != 0) {
            result = mset(dirtyKeyValueUser, DataTable.USER,basepath);
        }

        UserStorageAliases userStorageAliases = new UserStorageAliases(basepath);
        UserStorageToken userStorageToken = new UserStorageToken(basepath);

        Map<String, List<String>> mapNidTokensList = new HashMap<String, List<String>>();
        Map<String, List<String>> mapNidAliasesList = new HashMap<String, List<String>>();

        // Each stored alias string is decoded back into a list. If two keys yield the same nid,
        // the later put wins.
        for (String key : mapNidAliases.keySet()) {
            String strAliases = mapNidAliases.get(key);
            List<String> listAliases = (List<String>) DuckTypeConvertor.valueOf(strAliases);
            String nid = UserKey.getUserNidFromUserDataKey(key);
            mapNidAliasesList.put(nid, listAliases);
        }

        for (String key : mapNidTokens.keySet()) {
            String strTokens = mapNidTokens.get(key);
            List<String> listTokens = (List<String>) DuckTypeConvertor.valueOf(strTokens);
            String nid = UserKey.getUserNidFromUserDataKey(key);
            mapNidTokensList.put(nid, listTokens);
        }

        try {
            userStorageAliases.storeAliases(mapNidAliasesList);
            List<String> listKeys = new ArrayList<String>();
            listKeys.addAll(mapNidAliases.keySet());
            // Alias keys are marked only after storeAliases returns without an ApiException.
            mDBController.updateDirtyBitKeySet(listKeys, DataTable.USER);

        } catch (ApiException e) {
            e.printStackTrace();
        }

        try {
            // Tokens are sent even when the alias upload failed, because each store has its own
            // try block.
            userStorageToken.storeTokens(mapNidTokensList);
            List<String> listKeys = new ArrayList<String>();
            listKeys.addAll(mapNidTokens.keySet());
            mDBController.updateDirtyBitKeySet(listKeys, DataTable.USER);
        } catch (ApiException e) {
            e.printStackTrace();
        }


        return result;
    }


    /**
     * Sends every dirty USER_GAME row through mset's USER_GAME branch, and skips mset when there
     * are none.
     */
    private MultiStoreResultModel syncGameUserStorage(String basepath) {
        Map<String, String> dirtyKeyValueUserGame;
        MultiStoreResultModel result = null;
        dirtyKeyValueUserGame = mDBController
                .getDirtyAll(DataTable.USER_GAME);
        if (!dirtyKeyValueUserGame.keySet().isEmpty()
                || dirtyKeyValueUserGame.size() != 0) {
            result = mset(dirtyKeyValueUserGame, DataTable.USER_GAME,basepath);
        }

        return result;
    }

    /**
     * For FB and then G+, when the network has both a friends key list and an nid, the key list is
     * encoded as one string. That string is stored under the user's data key plus "." plus the
     * USER_FRIENDS name. The friends rows are marked only on a STORE_WRITE_OK result.
     */
    private MultiStoreResultModel syncFriendsStorage(String basepath) {
        MultiStoreResultModel result = null;
        String gplusList;
        String userGplusDataKey;
        String fbList;
        String userFBDataKey;
        StoreResultModel resultfb=null;
        List<String> gplusKeyList = mDBController.getFriendsKeys("G+");
        List<String> fbKeyList = mDBController.getFriendsKeys("FB");
        String fbNid = mDBController.getNid("FB");
        String gplusNid = mDBController.getNid("G+");

        if (fbKeyList != null && fbNid != null) {
            fbList = DuckTypeConvertor.valueOf(fbKeyList);
            userFBDataKey = UserKey.getUserDataKeyFromUserNid(fbNid);
            String fbFriendsKey = userFBDataKey + "." + SocialUserAttribute.USER_FRIENDS.getName();
            try {
                resultfb = userApi.set(fbFriendsKey, fbList);
                if (resultfb != null && resultfb.getResult().equals("STORE_WRITE_OK")) {
                    mDBController.updateDirtyBitKeySet(fbKeyList, DataTable.FRIENDS);
                }

            } catch (ApiException e) {
                e.printStackTrace();
            }
        }

        // The G+ upload runs whatever happened to the FB upload.
        if (gplusKeyList != null && gplusNid != null) {
            gplusList = DuckTypeConvertor.valueOf(gplusKeyList);
            userGplusDataKey = UserKey.getUserDataKeyFromUserNid(gplusNid);
            String gplusFriendsKey = userGplusDataKey + "." + SocialUserAttribute.USER_FRIENDS.getName();
            try {
                StoreResultModel resultgplus = userApi.set(gplusFriendsKey, gplusList);
                if (resultgplus.getResult().equals("STORE_WRITE_OK")) {
                    mDBController.updateDirtyBitKeySet(gplusKeyList, DataTable.FRIENDS);
                }
            } catch (ApiException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. Without a connection or a
     * successful ping, the intent is dropped and nothing is synced.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (NetConnection.haveNetworkConnection(this)
                && NetConnection.testPing()) {
            String basepath = intent.getStringExtra("basepath");
            String storageName = intent.getStringExtra("storageName");
            if (storageName != null
                    && storageName.equals(DataTable.USER.toString())) {
                syncUserStorage(basepath);
            } else if (storageName != null
                    && storageName.equals(DataTable.FRIENDS.toString())) {
                syncFriendsStorage(basepath);
            } else if (storageName != null
                    && storageName.equals(DataTable.STATS.toString())) {
                syncStatsStorage(basepath);
            } else if (storageName != null
                    && storageName.equals(DataTable.USER_GAME.toString())) {
                syncGameUserStorage(basepath);
            } else {
                // A missing or unrecognised storageName syncs every table, user first and friends
                // last.
                syncUserStorage(basepath);
                syncGameUserStorage(basepath);
                syncStatsStorage(basepath);
                syncFriendsStorage(basepath);
            }
        } else
            return;
    }
}
