/*
 * Parses text such as "{1=true;x=2.5}" into a LinkedHashMap that keeps entry order, typing each
 * key and value with DuckTypeConvertor. Formatting writes a map back in the same form: entries
 * joined by ";" with no spaces.
 */
package com.dalsavia.games.util.ducktype;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapConvertor {
  
  public static Map<?, ?> valueOf(String value) {
    String s = value.trim();
    if(s.startsWith("{") && s.endsWith("}")) {
      String s1 = s.substring(1, s.length()-1).trim();
      Map<Object, Object> retMap = new LinkedHashMap<Object, Object>();
      if(s1 == null || s1.equals("")) {
        return retMap;
      }
      String[] ss = s1.split(";");
      for(String s2 : ss) {
        // A pair that is not split into exactly two parts by "=", like "a" or "a=b=c", is dropped;
        // a repeated key keeps its last value.
        String[] keyValue = s2.split("=");
        if(keyValue != null && keyValue.length == 2) {
          retMap.put(DuckTypeConvertor.valueOf(keyValue[0].trim()), 
              DuckTypeConvertor.valueOf(keyValue[1].trim()));
        }
      }
      return retMap;
    }
    return null;
  }
  
  public static String valueOf(Object value) {
    // Anything other than a Map, including null, gives null rather than text.
    if(!(value instanceof Map)) {
      return null;
    }
    Map<?, ?> mvalue = (Map<?, ?>)value;
    StringBuilder result = new StringBuilder();
    boolean appended = false;
    result.append("{");
    for(Object elkey : mvalue.keySet()) {
      Object elvalue = mvalue.get(elkey);
      if(appended) {
        result.append(";");
      }
      result.append(DuckTypeConvertor.valueOf(elkey));
      result.append("=");
      result.append(DuckTypeConvertor.valueOf(elvalue));
      appended = true;
    }
    result.append("}");
    return result.toString();
  }

}
