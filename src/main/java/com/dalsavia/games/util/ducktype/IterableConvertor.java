package com.dalsavia.games.util.ducktype;

import java.util.Map;
import java.util.Set;

/**
 * Parses text by its delimiters: [] as a list, {} as a map (its entries), <> as a set.
 */
public class IterableConvertor {
  
  public static Iterable<?> valueOf(String value) {
    String s = value.trim();
    if(s.startsWith("[") && s.endsWith("]")) {
      return ListConvertor.valueOf(s);
    }
    if(s.startsWith("{") && s.endsWith("}")) {
      // A Map is not Iterable, so the map's entries are returned.
      return MapConvertor.valueOf(s).entrySet();
    }
    if(s.startsWith("<") && s.endsWith(">")) {
      return SetConvertor.valueOf(s);
    }
    return null;
  }
  
  public static String valueOf(Object value) {
    if(value instanceof Map) {
      return MapConvertor.valueOf(value);
    }
    if(value instanceof Set) {
      return SetConvertor.valueOf(value);
    }
    
    // Throws ClassCastException when value is not Iterable.
    Iterable<?> ivalue = (Iterable<?>)value;
    StringBuffer result = new StringBuffer();
    boolean isFirst = true;
    
    result.append("[");
    for(Object element : ivalue) {
      if(isFirst) {
        isFirst = false;
      } else {
        result.append(", ");
      }
      result.append(DuckTypeConvertor.valueOf(element));
    }
    result.append("]");
    
    return result.toString();
  }

}
