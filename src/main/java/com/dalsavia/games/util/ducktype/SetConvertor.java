/*
 * Parses angle-bracketed, colon-separated text such as "<1:x:true>" into a HashSet of duck-typed
 * elements, and writes sets back in that form.
 */
package com.dalsavia.games.util.ducktype;

import java.util.HashSet;
import java.util.Set;

public class SetConvertor {
  
  public static Set<?> valueOf(String value) {
    String s = value.trim();
    if(s.startsWith("<") && s.endsWith(">")) {
      String s1 = s.substring(1, s.length()-1).trim();
      // A HashSet drops duplicate values and does not keep input order, so formatting may list
      // elements in another order.
      Set<Object> retSet = new HashSet<Object>();
      if(s1 == null || s1.equals("")) {
        return retSet;
      }
      String[] elements = s1.split(":");
      for(String element : elements) {
        retSet.add(DuckTypeConvertor.valueOf(element.trim()));
      }
      return retSet;
    }
    return null;
  }
  
  public static String valueOf(Object value) {
    // Any non-Set value, including null, gives null.
    if(!(value instanceof Set)) {
      return null;
    }
    Set<?> svalue = (Set<?>)value;
    StringBuilder result = new StringBuilder();
    boolean appended = false;
    result.append("<");
    for(Object element : svalue) {
      if(appended) {
        result.append(":");
      }
      result.append(DuckTypeConvertor.valueOf(element));
      appended = true;
    }
    result.append(">");
    return result.toString();
  }

}
