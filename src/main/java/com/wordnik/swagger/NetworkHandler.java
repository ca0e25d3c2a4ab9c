/*
 * Executes HTTP requests for ApiInvoker with a new Apache HttpClient per call. Callers first store
 * body and headers through the setters, then call doGet or doPost. Both copy the stored headers
 * onto the request, execute it, and pass the response to getResponseBody, which returns the text
 * of a 200 reply or throws for any other status. PUT and DELETE return null without sending
 * anything.
 */
package com.wordnik.swagger;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class NetworkHandler {

  private final String TAG = "NETWORKHANDLER";
  private Map<String, String> queryParams = null;
  private Map<String,String> headerParams = null;
  private Object body = null;


  /**
   *  Copies the header params onto the request
   *
   * @param request
   * @return
   */
  private HttpRequest setHeader(HttpRequest request){

    // headerParams must be set and non-null before any request, since it is iterated directly.
    for(String key: headerParams.keySet()){
      request.setHeader(key, headerParams.get(key));
    }
    // Returns the same request object, which callers cast back to its concrete type.
    return request;
  }

  private String getResponseBody(HttpResponse response) throws IOException {
    String returned=null;
    // A null response yields null rather than an exception.
    if(response!=null){
    StatusLine mStatus = response.getStatusLine();
    // Any status other than 200 is thrown as an HttpResponseException.
    if (mStatus .getStatusCode()==HttpStatus.SC_OK) {
      InputStream is;
          is = response.getEntity().getContent();
          BufferedInputStream bis= new BufferedInputStream(is,4096);
          // InputStreamReader without a charset decodes with the platform default encoding.
          BufferedReader reader = new BufferedReader(new InputStreamReader(bis));
          StringBuffer buf = new StringBuffer();
          String line;
          // readLine drops line terminators, so a multi-line body comes back joined, e.g.
          // "{\n\"a\":1\n}" becomes "{\"a\":1}".
          while((line=reader.readLine()) != null)
        	  buf.append(line);
          returned= buf.toString();
      } else {
        // The message combines code and reason, e.g. "404 Not Found"; HttpResponseException is an
        // IOException, so ApiInvoker reports it with code 700.
        throw new HttpResponseException(mStatus.getStatusCode(), mStatus.getStatusCode() + " " + mStatus.getReasonPhrase());
      }
    }
    return returned;
  }

  String doPost(String URL) throws IOException {
    HttpPost request;
    request = new HttpPost(URL);

    // Stored headers are copied first, so the fixed Accept header set next replaces any Accept
    // value the caller supplied.
    request = (HttpPost) setHeader(request);
    request.setHeader("Accept", "application/json");

    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    // A null body sends the POST with no entity.
    if(body!=null){
    // A Map body is sent as form fields; a null value becomes a field with a null value rather
    // than being dropped.
    if(body instanceof Map) {
      // For form params
    	request.setHeader("Content-Type", "application/x-www-form-urlencoded");
        Map<?, ?> mobj = (Map<?, ?>) body;
        for(Object key: mobj.keySet()){
        	String value=null;
        	Object objValue = mobj.get(key);
        	if(objValue!=null)
        		value=objValue.toString();
            nameValuePairs.add(new BasicNameValuePair(key.toString(), value));
        }
        try {
          request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        } catch (UnsupportedEncodingException e1) {
          e1.printStackTrace();
        }
    }
    else{
      // String as body and also objects
      try {
        request.setHeader("Content-Type", "application/json");
        // serialize is called twice, once for logging and once for the entity; if it fails, the
        // ApiException is caught below and the request is not sent.
        Log.i(TAG,ApiInvoker.serialize(body));
        StringEntity requestEntity = new StringEntity(ApiInvoker.serialize(body),"UTF-8");
        request.setEntity(requestEntity);
      } catch (UnsupportedEncodingException e1) {
        e1.printStackTrace();
      } catch (ApiException e) {
        e.printStackTrace();
        // Rethrown as IOException, which ApiInvoker.invokeAPI reports with code 700.
        throw new IOException(e.getMessage());
      }
    }
    }

    HttpClient client = new DefaultHttpClient();
   	try {
   		return getResponseBody(client.execute(request));	
    } catch (ClientProtocolException e) {
      e.printStackTrace();
      throw e;
    } catch (IOException e) {
      e.printStackTrace();
      throw e;
    }finally {
      // Runs whether the request succeeded or threw, so each call's client releases its
      // connections before returning.
      if (client instanceof AndroidHttpClient) {
       ((AndroidHttpClient) client).close();
      } else {
        client.getConnectionManager().shutdown();
      }
    }
  }

  String doGet(String URL) throws IOException {
    HttpGet request = new HttpGet(URL);

    request = (HttpGet) setHeader(request);
    // As in doPost, these fixed headers are set after the copied ones and replace caller values
    // with the same names.
    request.setHeader("Content-Type", "application/json");
    request.setHeader("Accept", "application/json");

    HttpClient client = new DefaultHttpClient();
    try {
      return getResponseBody(client.execute(request));
    } catch (ClientProtocolException e) {
      e.printStackTrace();
      throw e;
    } catch (IOException e) {
      e.printStackTrace();
      throw e;
    }finally {
      if (client instanceof AndroidHttpClient) {
       ((AndroidHttpClient) client).close();
      } else {
        client.getConnectionManager().shutdown();
      }
    }
  }

  String doPut(String URL) {
    // PUT is not implemented
    return null;
  }

  String doDelete(String URL) {
    // DELETE is not implemented
    return null;
  }


  public Map<String, String> getQueryParams() {
    return queryParams;
  }

  public void setQueryParams(Map<String, String> queryParams) {
    this.queryParams = queryParams;
  }


  public Map<String, String> getHeaderParams() {
    return headerParams;
  }

  public void setHeaderParams(Map<String, String> headerParams) {
    this.headerParams = headerParams;
  }

  public Object getBody() {
    return body;
  }

  public void setBody(Object body) {
    this.body = body;
  }
}
