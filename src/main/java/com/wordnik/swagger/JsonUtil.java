/*
 * Holds one statically configured Jackson mapper that ApiInvoker uses for all serialization and
 * parsing. It ignores unknown JSON properties and writes dates as text instead of timestamps.
 */
package com.wordnik.swagger;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public class JsonUtil {
  public static ObjectMapper mapper;

  static {
    mapper = new ObjectMapper();
    mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    mapper.setSerializationInclusion(JsonInclude.Include.NON_DEFAULT);
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    // Each inclusion call replaces the previous one, so NON_EMPTY is the setting in effect.
    mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
  }

  public static ObjectMapper getJsonMapper() {
    return mapper;
  }
}
