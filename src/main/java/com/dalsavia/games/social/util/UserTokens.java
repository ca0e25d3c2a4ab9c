/*
 * Stores and looks up tokens as "networkId|keyspaceId|token" strings. getFormattedToken builds
 * one, and getToken finds the first entry that matches a network and app.
 */
package com.dalsavia.games.social.util;

import java.util.List;

public class UserTokens {
    
    private static final String TOKEN_SEPARATOR = "|";
    private static final String TOKEN_SEPARATOR_REGEX = "\\|";
    
    public static String getToken(List<String> tokenList, String networkId,
            String appId) {

        for (String token : tokenList) {
            String[] tokenParts = token.split(TOKEN_SEPARATOR_REGEX);

            if (tokenParts[0].equals(networkId) && tokenParts[1].equals(appId)) {
                
                StringBuilder builder = new StringBuilder();
                // The parts after the second pipe are joined with no separator, so "N|A|x|y"
                // yields "xy".
                for(int i=2; i < tokenParts.length; i++)
                    builder.append(tokenParts[i]);
                
                return builder.toString();
                
            }
        }

        // Reached when no entry matches, including for an empty list.
        return null;

    }
    
    public static String getFormattedToken(String token, String networkId,
            String keyspaceId) {
        return networkId + TOKEN_SEPARATOR + keyspaceId + TOKEN_SEPARATOR
                + token;
    }
}
