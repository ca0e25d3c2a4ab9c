/*
 * Parses square-bracketed, comma-separated text into an ArrayList of duck-typed elements, and
 * formats lists through IterableConvertor.
 */
package com.dalsavia.games.util.ducktype;

import java.util.ArrayList;
import java.util.List;

public class ListConvertor {
  
  public static List<?> valueOf(String value) {
    // The outer text is not trimmed, unlike in the map and set parsers, so a leading space gives
    // null. Empty brackets give an empty list.
    if(value.startsWith("[") && value.endsWith("]")) {
      String s = value.substring(1, value.length()-1).trim();
      List<Object> retList = new ArrayList<Object>();
      if(s == null || s.equals("")) {
        return retList;
      }
      String[] elements = s.split(",");
      for(String element : elements) {
        retList.add(DuckTypeConvertor.valueOf(element.trim()));
      }
      return retList;
    }
    return null;
  }
  
  public static String valueOf(Object value) {
    return IterableConvertor.valueOf(value);
  }

}
