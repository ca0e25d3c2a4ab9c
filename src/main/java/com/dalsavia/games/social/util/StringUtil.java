package com.dalsavia.games.social.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility methods for String handling
 * 
 */
public class StringUtil {

    /**
     * Strings longer than 128 characters keep 63 characters from each end around "..". For a
     * 200-character input the result is 63 + 2 + 63 = 128 characters.
     */
    public static String summarize(String value) {
        if (value == null) {
            return value;    
        }
        if (value.length() > 128) {
            return value.substring(0, 63) + ".." + value.substring(value.length() - 63);
        } else {
            return value;
        }
    }
    
    /**
     * Joins an array of strings into a string (like Perl's join, or PHP's implode)
     * @param del Delimitter to use between strings
     * @param listString Array of strings
     * @return Joined string
     */
    public static String join(char del, List<String> listString) {
        if (listString == null) {
            return null;
        }
        
        if (listString.isEmpty()) {
            return "";
        }
        
        StringBuilder joinedString = new StringBuilder();
        // Null elements are appended as the text "null".
        for (String str:listString) {
            joinedString.append(str).append(del);
        }
        
        // Drops the one trailing delimiter; the non-empty check above keeps the length at least 1.
        return joinedString.toString().substring(0, joinedString.toString().length() - 1);
    }
    
    /**
     * Joins an array of strings into a string (like Perl's join, or PHP's implode)
     * @param del Delimitter to use between strings
     * @param arrString Array of strings
     * @return Joined string
     */
    public static String join(char del, String[] arrString) {
        if (arrString == null) {
            return null;
        }
        
        if (arrString.length == 0) {
            return "";
        }
        
        StringBuilder joinedString = new StringBuilder();
        for (String str:arrString) {
            joinedString.append(str).append(del);
        }
        
        return joinedString.toString().substring(0, joinedString.toString().length() - 1);
    }
    
	/**
	 * Unlike join, a null list throws NullPointerException here instead of returning null.
	 */
	public static String implodeArray(List<String> builderstring, String glueString)
	{
		
		String output = "";
		if (builderstring.size() > 0)
		{
			StringBuilder sb = new StringBuilder();
			sb.append(builderstring.get(0));
			for (int i=1; i<builderstring.size(); i++) {
				sb.append(glueString);            
				sb.append(builderstring.get(i));
			}
			output = sb.toString();

		}

		return output;
	}
	
	public static String implodeArray(ArrayList<HashMap<String, String>> builderstring, String glueString)
	{
		
		String output = "";
		if (builderstring.size() > 0)
		{
			StringBuilder sb = new StringBuilder();
			// The glue goes before every value, so a non-empty result always starts with the glue.
			// Map entry order follows HashMap iteration and is not fixed.
			for (HashMap<String, String> map : builderstring) {
				for (Map.Entry<String, String> mapEntry : map.entrySet()){
				    sb.append(glueString);            
				    sb.append(mapEntry.getValue());
				}
			}
			output = sb.toString();
		}

		return output;
	}
}
