/*
 * Parses a JSON string into a result type and a map of string parameters, and can write the same
 * two fields back out as JSON. The constructor reads the integer type as an index into
 * HandleUrlResultType's declaration order, while toJSONString writes getValue(); the two match
 * because each constant's value equals its position. If parsing fails partway, the object keeps
 * the error type and any parameters read before the failure.
 */
package com.cydefen.sdk;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HandleUrlResult
{
    private static final String           TAG                      = "tango.sdk.Session";
    private static String                 keyHandleUrlType         = "handle_url_result_type";
    private static String                 keySdkParameters         = "sdk_parameters";
    /**
     * Stays HANDLE_URL_RESULT_ERROR when the JSON cannot be parsed or lacks the type key.
     */
    private HandleUrlResultType           handleUrlResultType      = HandleUrlResultType.HANDLE_URL_RESULT_ERROR;
    private Map<String, String>           sdkParameters            = new HashMap<String, String>();

    public HandleUrlResult(String jsonResult)
    {

        try
        {
            JSONObject result = new JSONObject(jsonResult);

            // The number is used as an array index, so 2 gives HANDLE_URL_RESULT_USER_URL; only 0
            // to 3 map to a constant.
            this.handleUrlResultType = HandleUrlResultType.values()[result.getInt(HandleUrlResult.keyHandleUrlType)];

            JSONObject parameterResult = result.getJSONObject(HandleUrlResult.keySdkParameters);
            Iterator<String> iterator = parameterResult.keys();
            while(iterator.hasNext()){
            	String key = iterator.next();
            	this.sdkParameters.put(key,parameterResult.getString(key));
            }

        }
        catch(JSONException jsonException)
        {
            // Parameters already copied before the failing key remain in the map.
            Log.e(HandleUrlResult.TAG, "Cannot parse the json result");
        }
    }

    public HandleUrlResultType getHandleUrlResultType()
    {
        return this.handleUrlResultType;
    }

    public Map<String, String> getSdkParameters()
    {
        // Returns the field itself, so a caller's changes to the map also show up in a later
        // toJSONString.
        return this.sdkParameters;
    }

    public String toJSONString()
    {
        String jsonString = "";

        JSONObject result = new JSONObject();
        try
        {
            result.put(HandleUrlResult.keyHandleUrlType, this.handleUrlResultType.getValue());
            result.put(HandleUrlResult.keySdkParameters, new JSONObject(this.sdkParameters));
            jsonString = result.toString();
        }
        catch(JSONException jsonException)
        {
            // On failure jsonString stays empty, so the method returns "".
            ;
        }

        return jsonString;

    }
}
