/*
 * Holds one user field with its value, read from a JSON array whose objects use the keys gameId,
 * bsbId, field and value. It shares the first three keys with PromoUserField.
 */
package com.dalsavia.games.Promotion;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class PromoUserFieldStatus {

    @SerializedName("gameId")
    String gameId;
    @SerializedName("bsbId")
    String bsbId;
    @SerializedName("field")
    String field;
    @SerializedName("value")
    String value;

    String getGameId() {
        return gameId;
    }

    void setGameId(String gameId) {
        this.gameId = gameId;
    }

    String getBsbId() {
        return bsbId;
    }

    void setBsbId(String bsbId) {
        this.bsbId = bsbId;
    }

    String getField() {
        return field;
    }

    void setField(String field) {
        this.field = field;
    }

    String getValue() {
        return value;
    }

    void setValue(String value) {
        this.value = value;
    }


    static List<PromoUserFieldStatus> getJsonListdata(String jsonSting) {
        List<PromoUserFieldStatus> ttrGuFieldsStatus;
        try {
            // The anonymous TypeToken subclass keeps the List element type that erasure would
            // drop, so Gson builds PromoUserFieldStatus objects rather than maps.
            Type listType = new TypeToken<List<PromoUserFieldStatus>>() {
            }.getType();
            ttrGuFieldsStatus = new Gson().fromJson (jsonSting, listType);
            // If fromJson yields null, this size call throws and the catch returns null, the same
            // result malformed JSON gives, so callers must check for null.
            Log.d("PromoUserFieldStatus", "ttrGuFieldsStatus:"+ttrGuFieldsStatus.size());
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
        return ttrGuFieldsStatus;
    }

}
