/*
 * Carries an activity id, status and message to the web page as JSON, with Gson writing the fields
 * under the keys aid, status and msg.
 */
package com.dalsavia.games.Promotion;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class PromoUIMessage{
    
    @SerializedName("aid")
    String aid;
    @SerializedName("status")
    String status;
    @SerializedName("msg")
    String msg;

    public PromoUIMessage(String activityId, String status, String message) {
        this.aid = activityId;
        this.status = status;
        this.msg = message;
    }

    String getAid() {
        return aid;
    }

    void setAid(String aid) {
        this.aid = aid;
    }

    String getStatus() {
        return status;
    }

    void setStatus(String status) {
        this.status = status;
    }

    String getMsg() {
        return msg;
    }

    void setMsg(String msg) {
        this.msg = msg;
    }


    /**
     * Produces e.g. {"aid":"a1","status":"ok","msg":"done"}. Gson leaves out null fields by
     * default, and any serialization failure returns null instead of throwing.
     */
    String getJsonData() {
        try {
            return new Gson().toJson (this);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

}
