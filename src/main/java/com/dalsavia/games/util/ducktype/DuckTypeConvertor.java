/*
 * Turns text into the most specific value it can, and turns values back into text, choosing a
 * converter by type. Parsing walks classMap in insertion order, calls each target's static
 * valueOf(String) and keeps the first non-null result. Formatting picks a converter class from the
 * value's type and calls its static valueOf(Object). The collection and array converters call both
 * public methods for every element, so nested text and values recurse.
 */
package com.dalsavia.games.util.ducktype;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DuckTypeConvertor {
  
  /**
   * Insertion order is the order parsing tries targets, so integer types come before floating
   * point and Character comes after every numeric type. Formatting looks up the keys; parsing
   * calls the values.
   */
  private static Map<Class<?>, Class<?>> classMap = new LinkedHashMap<Class<?>, Class<?>>();
  static {
    classMap.put(int.class, Integer.class);
    classMap.put(byte.class, Byte.class);
    classMap.put(short.class, Short.class);
    classMap.put(long.class, Long.class);
    classMap.put(BigInteger.class, BigInteger.class);
    classMap.put(float.class, Float.class);
    classMap.put(double.class, Double.class);
    classMap.put(BigDecimal.class, BigDecimal.class);
    classMap.put(boolean.class, Boolean.class);
    classMap.put(char.class, Character.class);
    classMap.put(Date.class, DateConverter.class);
    classMap.put(Set.class, SetConvertor.class);
    classMap.put(Map.class, MapConvertor.class);
    classMap.put(List.class, ListConvertor.class);
    classMap.put(Iterable.class, IterableConvertor.class);
    classMap.put(String.class, String.class);
  }

  private static Object valueOf(String value, Class<?> destClass) {
    if(value == null || "".equals(value) || "null".equalsIgnoreCase(value)) {
      return null;
    }
    
    if(destClass.isPrimitive()) {
      destClass = classMap.get(destClass);
    }
    
    // Float takes only text with a decimal point and fewer than 8 characters, so "2.5" becomes
    // Float while "1234567.5" (9 characters) is left for Double. Double also accepts an exponent
    // but needs fewer than 16 characters, and longer decimals fall to BigDecimal.
    if(destClass.equals(Float.class)) {
      if(value.indexOf('.') < 0) {
        return null;
      }
      if(value.length() >= 8) {
        return null;
      }
    }
    
    if(destClass.equals(Double.class)) {
      if(value.indexOf('.') < 0 && value.toLowerCase().indexOf('e') < 0) {
        return null;
      }
      if(value.length() >= 16) {
        return null;
      }
    }
    
    if(destClass.equals(Boolean.class)) {
      if(!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
        return null;
      }
    }
    
    if(destClass.equals(BigDecimal.class)) {
      if(value.indexOf('.') < 0) {
        return null;
      }
      BigDecimal big;
      try {
        big = new BigDecimal(value);
      } catch(Exception e) {
        return null;
      }
      return big;
    }
    
    if(destClass.equals(BigInteger.class)) {
      BigInteger big;
      try {
        big = new BigInteger(value);
      } catch(Exception e) {
        return null;
      }
      return big;
    }
    
    if(destClass.equals(Character.class)) {
      if(value.length() == 1) {
        return value.charAt(0);
      } else {
        return null;
      }
    }
    
    // Other targets use their own valueOf(String) by reflection. A parse failure such as
    // Integer.valueOf("2.5") arrives as InvocationTargetException and ends in null, so the caller
    // tries the next target.
    try {
      Method method = destClass.getMethod("valueOf", String.class);
      int modifiers = method.getModifiers();
      if(!Modifier.isStatic(modifiers) || !Modifier.isPublic(modifiers)) {
        return value;
      }
      return method.invoke(null, value);
    } catch(NoSuchMethodException e) {
    } catch(IllegalArgumentException e) {
    } catch (IllegalAccessException e) {
    } catch (InvocationTargetException e) {
    }
    
    return null;
  }

  public static Object valueOf(String value) {
    if(value == null || "".equals(value) || "null".equalsIgnoreCase(value)) {
      return null;
    }
    
    Object newValue;
    
    for(Class<?> source : classMap.keySet()) {
      Class<?> target = classMap.get(source);
      newValue = valueOf(value, target);
      // The identity test treats the unchanged string, which a non-public or non-static valueOf
      // hands back, as a refusal. For example "true" is refused by every numeric target and taken
      // by Boolean, while "abc" passes every target and is returned as is.
      if(newValue != null && newValue != value) {
        return newValue;
      }
    }
    
    return value;
  }
  
  public static String valueOf(Object value) {
    if(value == null) {
      return "null";
    }
    // Empty and "null" strings format as "null", matching how parsing reads both back as null.
    if(value instanceof String && ("".equals(value) || "null".equals(value))) {
      return "null";
    }
    
    Class<?> srcClass = value.getClass();
    if(value instanceof Set) {
      srcClass = Set.class;
    }
    if(value instanceof Map) {
      srcClass = Map.class;
    }
    if(value instanceof List) {
      srcClass = List.class;
    }
    // This test runs last, so every Set and List ends up mapped to IterableConvertor, which passes
    // sets on to SetConvertor. A Map is not Iterable and keeps MapConvertor.
    if(value instanceof Iterable) {
      srcClass = Iterable.class;
    }
    // Keys are primitives, not wrappers, so boxed numbers, booleans, characters and empty arrays
    // get null here and fall to toString.
    Class<?> destClass = classMap.get(srcClass);
    
    // Array.get only succeeds for non-empty arrays
    try {
      Array.get(value, 0);
      destClass = ArraysConvertor.class;
    } catch(Exception e) {
    }
    if(value instanceof Date || value instanceof Calendar) {
      srcClass = Date.class;
      destClass = DateConverter.class;
    }
    
    // String, BigInteger and BigDecimal map to themselves, so they also go to toString, as does
    // any value whose reflective call throws.
    if(destClass != null && destClass != srcClass) {
      try {
        Method method = destClass.getMethod("valueOf", Object.class);
        int modifiers = method.getModifiers();
        if(!Modifier.isStatic(modifiers) || !Modifier.isPublic(modifiers)) {
          return String.valueOf(value);
        }
        return (String)method.invoke(null, value);
      } catch(Exception e) {
      }
    }
    
    return value.toString();
  }
}
