/*
 * Talks to the push server as a single shared client. Each public call builds a JSON body, and
 * ServerRequest joins the endpoint to the base URL and posts it through
 * ClientConnection.POST_JSON. getInfo and forceSendUserInfo pass only responses whose "res" is
 * true to OnSuccess, and send the server's "message" to OnError otherwise. sendUserInfo throttles
 * peer/add by the lastUserUpdate timestamp, deferring calls on the main looper until that time has
 * passed.
 */
package com.obberel.libwindpix;

import android.os.Handler;
import android.os.Looper;

import java.sql.Timestamp;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responsible to connect to and exchange data with the push server
 *
 */

public class ServerProtocol {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    static ServerProtocol Instance = null;
    /**
     * Public, so it can be changed after creation; ServerRequest reads it on every request.
     */
    public String URL = "https://api.pushservice.example";
    /**
     * Earliest time at which the next peer/add may be sent immediately; null until the first send.
     */
    Timestamp lastUserUpdate;

    public static ServerProtocol getInstance(){
        if (Instance == null){
            Instance = new ServerProtocol();
            // The development URL is chosen only once, when the instance is first created.
            if (!Util.IsAppProduction())
                Instance.URL = "http://dev.api.pushservice.example";
        }
        return Instance;
    }

    /**
     * If a failed response has no "message", getString throws. That exception is only printed, so
     * cb gets neither callback.
     */
    public void getInfo(String appKey, final ClientConnection.CallBack cb){
        JSONObject Data = new JSONObject();
        try {
            Data.put("key", appKey);
            Data.put("os", "Android");
            this.ServerRequest("peer/info", Data, new ClientConnection.CallBack() {
                @Override
                public void OnSuccess(JSONObject Res) {
                    try {
                        if (Res.has("res") && Res.getBoolean("res")) {
                            cb.OnSuccess(Res);
                        }else{
                            cb.OnError(Res.getString("message"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void OnError(String Error) {
                    Obberel.TRACE("Fail to connect to push server: "+Error);
                    cb.OnError(Error);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * cb is passed straight through, so it sees raw responses with no "res" check. If building the
     * body fails, no request is sent.
     */
    public void Unregister(String Token, String appKey, final ClientConnection.CallBack cb){
        JSONObject Data = new JSONObject();
        try {
            Data.put("token",Token);
            Data.put("key",appKey);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        this.ServerRequest("peer/disable", Data, cb);
    }


    /**
     * The message id goes in "id", with the current time in milliseconds since the epoch. The
     * response is only logged.
     */
    public void SendRead(String appKey,String Message){
        Obberel.TRACE("Send Message read "+Message);
        JSONObject Data = new JSONObject();
        try {
            Data.put("key", appKey);
            Data.put("id", Message);
            Data.put("time", System.currentTimeMillis());
            this.ServerRequest("push/read", Data, new ClientConnection.CallBack() {
                @Override
                public void OnSuccess(JSONObject Res) {
                    Obberel.TRACE("Push server response: " + Res.toString());
                }

                @Override
                public void OnError(String Error) {
                    Obberel.TRACE("Fail to connect to push server: " + Error);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Same body as SendRead, sent to push/reply, and the message is not traced before sending.
     */
    public void SendReply(String appKey,String Message){
        JSONObject Data = new JSONObject();
        try {
            Data.put("key", appKey);
            Data.put("id", Message);
            Data.put("time", System.currentTimeMillis());
            this.ServerRequest("push/reply", Data, new ClientConnection.CallBack() {
                @Override
                public void OnSuccess(JSONObject Res) {
                    Obberel.TRACE("Push server response: " + Res.toString());
                }

                @Override
                public void OnError(String Error) {
                    Obberel.TRACE("Fail to connect to push server: " + Error);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends now if nothing was sent yet or the stored time has passed. Otherwise it re-checks
     * after MAX_SEND_USER_INFO_RATE seconds. Example with rate 60: a send at t=0 stores t=60, a
     * call at t=10 re-checks at t=70, finds 60 past, and sends. Each deferred call keeps its own
     * payload and schedules separately.
     */
    public void sendUserInfo(final JSONObject lastUserInfo,final ClientConnection.CallBack cb){
        if (this.lastUserUpdate!=null){
            if (this.lastUserUpdate.compareTo(new Timestamp(Calendar.getInstance().getTime().getTime()))<0){
                this.forceSendUserInfo(lastUserInfo, cb);
            }else{
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    public void run() {
                        sendUserInfoAuto(lastUserInfo, cb);
                    }
                },Obberel.MAX_SEND_USER_INFO_RATE*1000);
            }
        }else{
            this.forceSendUserInfo(lastUserInfo, cb);
        }
    }

    /**
     * If another send has moved lastUserUpdate forward in the meantime, this goes back through
     * sendUserInfo and waits again.
     */
    void sendUserInfoAuto(JSONObject lastUserInfo,ClientConnection.CallBack dCB){
        if (this.lastUserUpdate.compareTo(new Timestamp(Calendar.getInstance().getTime().getTime()))<0){
            this.forceSendUserInfo(lastUserInfo,dCB);
        }else{
            this.sendUserInfo(lastUserInfo,dCB);
        }
    }

    protected void forceSendUserInfo(JSONObject lastUserInfo,final ClientConnection.CallBack dCB){
        this.ServerRequest("peer/add", lastUserInfo, new ClientConnection.CallBack() {
            @Override
            public void OnSuccess(JSONObject Res) {
                try {
                    if (Res.has("res") && Res.getBoolean("res")) {
                        dCB.OnSuccess(Res);
                    }else{
                        dCB.OnError(Res.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void OnError(String Error) {
                Obberel.TRACE("Fail to connect to push server: "+Error);
                dCB.OnError(Error);
            }
        });
        // Set as soon as the request starts, not when it answers, so a failed send still holds
        // back the next one. With rate 30 this is now plus 30000 ms.
        this.lastUserUpdate = new Timestamp(Calendar.getInstance().getTime().getTime() + Obberel.MAX_SEND_USER_INFO_RATE*1000);
    }

    public void ServerRequest(String Url, JSONObject Data, ClientConnection.CallBack cb){
        String url;
        if (this.URL.endsWith("/")) {
            url = this.URL + Url;
        } else {
            url = this.URL + "/" + Url;
        }
        Obberel.TRACE("Sending to " + url + ": " + Data);
        ClientConnection.POST_JSON(url, Data, null, cb);
    }
}
