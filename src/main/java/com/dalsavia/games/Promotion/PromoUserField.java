/*
 * Describes one user field by game id, BSB id and field name, and turns a list of them into a JSON
 * array. PromoUserFieldStatus uses the same three keys plus value.
 */
package com.dalsavia.games.Promotion;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PromoUserField {

    @SerializedName("gameId")
    String gameId;
    @SerializedName("bsbId")
    String bsbId;
    @SerializedName("field")
    String field;

    public PromoUserField(String gameId, String bsbId, String field){
        this.gameId = gameId;
        this.bsbId = bsbId;
        this.field =field;
    }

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



    /**
     * Each element becomes an object with the keys gameId, bsbId and field, kept in list order. A
     * failure is printed and yields null.
     */
    static String getJsonListdata(List<PromoUserField> guFieldKeys) {
        try {
            return new Gson().toJson (guFieldKeys);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

}
