/*
 * Bridges a WebView page and native code in both directions. Native code pushes data by storing it
 * in fields and then loading a URL on the UI thread. Once this object is registered as the page's
 * JavaScript interface, the page pulls those fields through the @JavascriptInterface getters and
 * reports events through jsFnCall, which forwards them to the PromoUiEventHandler. The constructor
 * hands the instance to PromoSingleton as its TTRUiLinker, and the two onTTRUIDataEvent overloads
 * are the entry points that set data and load a page.
 */
package com.dalsavia.games.Promotion;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class PromoUILinker implements PromoSingleton.TTRUiLinker {
    String TAG="PromoUILinker";

    PromoUiEventHandler handler;
    Activity activity;
    WebView webView ;
    private String jsData;
    private String jsResponseData;
    String jsGameId;
    String phoneNumber;

    //Interface can be updated if extra variables required
    interface  PromoUiEventHandler{
        public void onTTREvent(final String type, String data,Activity activity,Integer rewardQuantity);

    }

    public PromoUILinker(PromoUiEventHandler handler, Activity activity, WebView webView, String gameId){
        this.handler=handler;
        this.activity=activity;
        this.webView = webView;
        jsGameId = gameId;
        PromoSingleton.getInstance().attachTTRUIListener(this);
    }


    // Js event to get back android data
    @JavascriptInterface
    public void jsFnCall(String type,String data,int rewardQuantity) {
        if(handler !=null){
            handler.onTTREvent(type,data,activity,rewardQuantity);
        }
    }

    @JavascriptInterface
    public String getJsData() {
        Log.d(TAG, "getJsData:" + jsData);
        return jsData;
    }

    public void setJsData(String data){
        this.jsData = data;
    }

    public void javaFnCall(final String webUrl, String data){
        Log.d("PromoUILinker","javaFnCall");
        //Run webview on main thread
        setJsData(data);
        if(!activity.isFinishing() ){
            activity.runOnUiThread(new Runnable(){
            public void run() {
                webView.loadUrl(webUrl);
            }});
        }
    }

    @JavascriptInterface
    public String getJsResponseData() {
        return jsResponseData;
    }
    void setJsResponseData(String jsData){
        this.jsResponseData = jsData;
    }

    @JavascriptInterface
    public String getJsGameId() {
        return jsGameId;
    }
    void setJsGameId(String gameId){
        this.jsGameId = gameId;
    }

    @JavascriptInterface
    public String getJsPhoneNumber() {
        return phoneNumber;
    }

    void setJsPhoneNumber(String number){
        this.phoneNumber = number;
    }

    @JavascriptInterface
    public int getJsFreeSMS() {
        Log.d(TAG, "getJsFreeSMS:" + PromoSingleton.getInstance().getMaxFreeSMS());
        return PromoSingleton.getInstance().getMaxFreeSMS();
    }


    // Callbacks from UI call
    @Override
    public void onTTRUIDataEvent(String data, String weburl) {
        // Clears any response left by an earlier OTP call, so the new page cannot read stale data
        // through getJsResponseData.
        setJsResponseData(null);
        javaFnCall(weburl, data);
    }

    @Override
    public void onTTRUIDataEvent(String data, String weburl, String otpData) {
        setJsResponseData(otpData);
        javaFnCall(weburl,data);
    }

}
