/*
 * Builds and parses user network ids of the form "networkId|userId" and user data keys of the form
 * "U_" plus such an id, and picks ids out of alias lists by their network. Every method is static
 * and keeps no state, so the parse methods simply reverse the builders.
 */
package com.dalsavia.games.social.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class UserKey {

    private static final String NETWORK_KEY_SEPARATOR = "|";
    private static final String NETWORK_KEY_SEPARATOR_REGEX = "\\|";
    private static final String USER_DATA_KEY_PREFIX = "U_";
    private static final String CANONICAL_NETWORK_ID = "BSB";
    
    /**
     * Splits on a literal pipe, so "BSB|42" gives "42". The id must contain a pipe, or index 1 is
     * out of range.
     */
    public static String getUserIdFromUserNid(String userNid) {
        String[] tokens = userNid.split(NETWORK_KEY_SEPARATOR_REGEX);
        return tokens[1];
    }
    
    public static String getNetworkIdFromUserNid(String userNid) {
        String[] tokens = userNid.split(NETWORK_KEY_SEPARATOR_REGEX);
        return tokens[0];
    }
    
    /**
     * The network comes first, so getNetworkIdFromUserNid and getUserIdFromUserNid take this
     * result back apart.
     */
    public static String getUserNidFromUserId(String userId, String networkId) {
        return networkId + NETWORK_KEY_SEPARATOR + userId;
    }
    
    public static String getUserDataKeyFromUserNid(String userNid) {
        return USER_DATA_KEY_PREFIX + userNid;
    }
    
    public static boolean isUserKeyBelongsTo(String nid, String networkId) {
        // The separator is part of the test, so network "BSB" does not match a nid of "BSBX".
        if (nid != null && nid.startsWith(networkId + NETWORK_KEY_SEPARATOR)) {
            return true;
        }
        
        return false;
    }
    
    public static String getUserNidFromAliases(List<String> aliases, String networkId) {
        String userNid = null;
        if (aliases == null || aliases.isEmpty()) {
            return userNid;
        }
        
        // the last alias of the network wins
        for (String nid:aliases) {
            if (nid != null && nid.startsWith(networkId + NETWORK_KEY_SEPARATOR)) {
                userNid = nid;
            }    
        }

        return userNid;
    }
    
    /**
     * The test here is the bare "BSB" prefix with no separator, unlike the network checks above.
     * Matches keep their list order, and an empty or null list gives an empty list.
     */
    public static List<String> getCanonicalIdsFromAliases(List<String> aliases) {
        List<String> canonicalIds = new ArrayList<String>();
        if (aliases == null || aliases.isEmpty()) {
            return canonicalIds;
        }
        
        for (String nid:aliases) {
            if (nid != null && nid.startsWith(CANONICAL_NETWORK_ID)) {
                canonicalIds.add(nid);
            }    
        }

        return canonicalIds;
    }
    
    public static String getUserNidFromUserDataKey(String userDataKey){
      String userNid = null;
      if(StringUtils.isBlank(userDataKey)){
          return userNid;
      }
      // For "U_BSB|7.score", splitting on "U_" gives "" and "BSB|7.score". The text before the
      // first dot is then "BSB|7".
      userNid = userDataKey.split(USER_DATA_KEY_PREFIX)[1].split("\\.")[0];
      return userNid;
    }
    
}
