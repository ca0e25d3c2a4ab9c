package com.dalsavia.games.util.ducktype;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Reads and writes dates as "yyyy-MM-dd HH:mm:ss", the form StatsObject asks for. Text that is
 * not a whole date in that form gives null.
 */
public class DateConverter {

  private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

  public static Date valueOf(String value) {
    SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
    format.setLenient(false);
    ParsePosition position = new ParsePosition(0);
    Date date = format.parse(value, position);
    if(date == null || position.getIndex() != value.length()) {
      return null;
    }
    return date;
  }

  public static String valueOf(Object value) {
    if(value instanceof Calendar) {
      value = ((Calendar)value).getTime();
    }
    if(!(value instanceof Date)) {
      return null;
    }
    return new SimpleDateFormat(DATE_FORMAT, Locale.US).format((Date)value);
  }

}
