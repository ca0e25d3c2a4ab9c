/*
 * Converts between bracketed text and arrays. Parsing yields an Object[] whose elements are each
 * typed by DuckTypeConvertor. Formatting writes any primitive or reference array as "[a, b, c]",
 * formatting each element with DuckTypeConvertor. DuckTypeConvertor in turn sends non-empty arrays
 * here when formatting, so nested arrays recurse.
 */
package com.dalsavia.games.util.ducktype;

public class ArraysConvertor {
  
  /**
   * Trims the text, then accepts only text wrapped in square brackets; anything else gives null.
   * The inner text is split on every comma, so no element can itself contain a comma. For example
   * "[1, 2.5, x]" yields Integer 1, Float 2.5 and Character 'x', each taken from the first
   * DuckTypeConvertor target that accepts the trimmed element.
   */
  public static Object[] valueOf(String value) {
    String s = value.trim();
    if(s.startsWith("[") && s.endsWith("]")) {
      String[] elements = s.substring(1, s.length()-1).trim().split(",");
      Object[] retArray = null;
      retArray = new Object[elements.length];
      int index = 0;
      for(String element : elements) {
        retArray[index++] = DuckTypeConvertor.valueOf(element.trim());
      }
      return retArray;
    }
    return null;
  }
  
  /**
   * An array has one runtime type, so at most one branch below matches, and it boxes each element
   * into DuckTypeConvertor.valueOf(Object). A non-array value, including null, matches none and
   * gives "[]". Object[] also covers reference arrays such as String[].
   */
  public static String valueOf(Object value) {
    StringBuffer retVal = new StringBuffer();
    // Every branch shares this flag, so ", " goes before each element but the first.
    boolean isFirst = true;
    
    retVal.append("[");
    if(value instanceof int[]) {
      int[] avalue = (int[])value;
      for(int ael : avalue) {
        if(isFirst) {
          isFirst = false;
        } else {
          retVal.append(", ");
        }
        retVal.append(DuckTypeConvertor.valueOf(ael));
      }
    }
    if(value instanceof long[]) {
      long[] avalue = (long[])value;
      for(long ael : avalue) {
        if(isFirst) {
          isFirst = false;
        } else {
          retVal.append(", ");
        }
        retVal.append(DuckTypeConvertor.valueOf(ael));
      }
    }
    if(value instanceof float[]) {
      float[] avalue = (float[])value;
      for(float ael : avalue) {
        if(isFirst) {
          isFirst = false;
        } else {
          retVal.append(", ");
        }
        retVal.append(DuckTypeConvertor.valueOf(ael));
      }
    }
    if(value instanceof double[]) {
      double[] avalue = (double[])value;
      for(double ael : avalue) {
        if(isFirst) {
          isFirst = false;
        } else {
          retVal.append(", ");
        }
        retVal.append(DuckTypeConvertor.valueOf(ael));
      }
    }
    if(value instanceof byte[]) {
      byte[] avalue = (byte[])value;
      for(byte ael : avalue) {
        if(isFirst) {
          isFirst = false;
        } else {
          retVal.append(", ");
        }
        retVal.append(DuckTypeConvertor.valueOf(ael));
      }
    }
    if(value instanceof short[]) {
      short[] avalue = (short[])value;
      for(short ael : avalue) {
        if(isFirst) {
          isFirst = false;
        } else {
          retVal.append(", ");
        }
        retVal.append(DuckTypeConvertor.valueOf(ael));
      }
    }
    if(value instanceof boolean[]) {
      boolean[] avalue = (boolean[])value;
      for(boolean ael : avalue) {
        if(isFirst) {
          isFirst = false;
        } else {
          retVal.append(", ");
        }
        retVal.append(DuckTypeConvertor.valueOf(ael));
      }
    }
    if(value instanceof char[]) {
      char[] avalue = (char[])value;
      for(char ael : avalue) {
        if(isFirst) {
          isFirst = false;
        } else {
          retVal.append(", ");
        }
        retVal.append(DuckTypeConvertor.valueOf(ael));
      }
    }
    if(value instanceof Object[]) {
      Object[] avalue = (Object[])value;
      for(Object ael : avalue) {
        if(isFirst) {
          isFirst = false;
        } else {
          retVal.append(", ");
        }
        retVal.append(DuckTypeConvertor.valueOf(ael));
      }
    }
    retVal.append("]");
    
    return retVal.toString();
  }

}
