/*
 * Builds request URLs and converts between JSON and objects for API clients. invokeAPI turns query
 * parameters into a query string, hands body and headers to a fresh NetworkHandler, and dispatches
 * on the method name. The static helpers use the shared mapper from JsonUtil and wrap every
 * failure in an ApiException.
 */
package com.wordnik.swagger;

import android.util.Log;

import com.fasterxml.jackson.databind.JavaType;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiInvoker {
  public final static String TAG = "APIINVOKER";
  private static ApiInvoker INSTANCE = new ApiInvoker();
  private Map<String, String> defaultHeaderMap = new HashMap<String, String>();

  // Singleton pattern
  public static ApiInvoker getInstance() {
    return INSTANCE;
  }

  public void addDefaultHeader(String key, String value) {
    defaultHeaderMap.put(key, value);
  }

  /**
   * A null input is returned as null instead of being encoded.
   */
  public String escapeString(String str) {

    if(str != null)
      return URLEncoder.encode(str);
    else
      return str;
  }

  public static Object deserialize(String json, String containerType, Class cls) throws ApiException  {
    try{
      Log.v(TAG, "Deserializing: "+json);
	 String parsedJson = json;
      // For "List" the mapper gets a collection type with cls as its element type, so
      // "[{...},{...}]" becomes a List of cls instances.
      if("List".equals(containerType)) {

        JavaType typeInfo = JsonUtil.getJsonMapper().getTypeFactory().constructCollectionType(List.class, cls);
        List response = JsonUtil.getJsonMapper().readValue(parsedJson, typeInfo);
        return response;
      }
      else if(String.class.equals(cls)) {
        // Strip the surrounding quotes of a JSON string
    		if(parsedJson!=null &&parsedJson.startsWith("\"") && parsedJson.endsWith("\"") && parsedJson.length()>1)
    		 return parsedJson.substring(1, parsedJson.length() -1);
    	return parsedJson;
    	
      }
      else {
        return JsonUtil.getJsonMapper().readValue(parsedJson, cls);
      }
    }
    catch (Exception e) {
      throw new ApiException(500, e.getMessage());
    }
  }

  public static String serialize(Object obj) throws ApiException {
	try{
    	if (obj != null){
		return JsonUtil.getJsonMapper().writeValueAsString(obj);
	  	}
    	else {
    		return null;
    	}
    }
    catch (Exception e) {
      throw new ApiException(500, e.getMessage());
    }
  }
  
  /**
   * Only Map objects are encoded; anything else, including null, yields null. Entries with a null
   * key or value are skipped, and Count tracks written pairs so "&" goes only between them:
   * {name="a b", id=3} gives "name=a+b&id=3", in the map's iteration order.
   */
  public static String serializeURLEncoded(Object obj) throws ApiException {
  	    
		try {
			Map<String,String> params = new HashMap<String,String>();
  	    	if (obj != null && obj instanceof Map){
  	    		StringBuilder ret=new StringBuilder();
  	    		Map<?, ?> mobj = (Map<?, ?>) obj;
  	    		int Count=0;
  	    		for(Object key: mobj.keySet()){
  	    			//Checking for null values 
  	    			Object value = mobj.get(key);
  	    			if(key!=null && value!=null){
  	    			//For more than one parameter send "&" between parameters
  	    			if(Count>=1)
  	    			ret.append("&");
  	    			ret.append(URLEncoder.encode(key.toString(), "UTF-8"));
  	    			ret.append("=");
  	    	        ret.append(URLEncoder.encode(value.toString(), "UTF-8"));
  	    	        params.put(key.toString(), value.toString());
  	    	        Count++;
  	    			}
  	    		}
  	            return ret.toString();
  	    	}else
  	    		return null;
  	    }catch (Exception e) {
  	      throw new ApiException(500, e.getMessage());
  	    }
  	  }
  

  public String invokeAPI(String host, String path, String method, Map<String, String> queryParams, Object body, Map<String, String> headerParams) throws ApiException {
    StringBuilder b = new StringBuilder();

    // queryParams must not be null. Entries with null values are skipped; the first kept pair gets
    // "?" and later ones "&", so {a=1, b=null, c="x y"} yields "?a=1&c=x+y".
    for(String key : queryParams.keySet()) {
      String value = queryParams.get(key);
      if (value != null){
        if(b.toString().length() == 0)
          b.append("?");
        else
          b.append("&");
        b.append(escapeString(key)).append("=").append(escapeString(value));
      }
    }
    String querystring = b.toString();

    // Define the implementation to make the request
    NetworkHandler netHandle = new NetworkHandler();
    // Pass the body, header and query params
    netHandle.setBody(body);
    netHandle.setHeaderParams(headerParams);
    netHandle.setQueryParams(queryParams);
    String url = host + path + querystring;

    try {
      Log.v(TAG, host+path+querystring);
      String response = null;
      if("GET".equals(method)){
        response = netHandle.doGet(url);
      }
      else if("POST".equals(method)) {
        response = netHandle.doPost(url);
      }
      else if("PUT".equals(method)) {
        response = netHandle.doPut(url);
      }
      else if("DELETE".equals(method)) {
        response = netHandle.doDelete(url);
      }
      else{
        // Thrown inside the try, so the catch below rethrows it with code 700 like any network
        // failure.
        throw new ApiException(500, "unknown method type " + method);
      }
      return response;
    }
    catch (Exception e) {
      // HTTP status errors and connection failures from NetworkHandler arrive here as IOExceptions
      // and are reported with code 700 and their message.
      throw new ApiException(700, e.getMessage());
    }
  }
}
