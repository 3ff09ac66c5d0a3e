/*
 * Bridges Obberel events into a Unity scene by sending each one, as plain text or JSON text, to
 * the _LibObberel game object through UnityPlayer.UnitySendMessage. The single ObberelUnity makes
 * itself Obberel's delegate when first created; notifications queued before then are replayed by
 * Start or StartWithServer once Obberel has started. Unity code drives it through the public
 * methods, which forward to Obberel's static calls.
 */
package com.obberel.libwindpix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ObberelUnity implements Obberel.ObberelDelegate
{
    //Singleton
    private static ObberelUnity _instance = null;
    /**
     * Taken from UnityPlayer.currentActivity at construction unless already set; ColdStart
     * overrides it.
     */
    private static Activity Unityactivity;

    /**
     * Static so the activity's temporary delegate can fill it before any ObberelUnity exists.
     */
    static ArrayList<RemoteNotification> NotifQueue = new ArrayList<RemoteNotification>();
    protected ObberelUnity()
    {
        if (Unityactivity == null)
            Unityactivity = UnityPlayer.currentActivity;

        // Replacing the delegate here ends the queuing done by ObberelUnityActivity's delegate.
        Obberel.delegate = this;
    }
    public static ObberelUnity getInstance()
    {
        if (_instance == null)
            _instance = new ObberelUnity();
        return _instance;
    }

    public static void EnqueueNewNotification(String message, Bundle info, Boolean AppIsRunning)
    {
        Obberel.TRACE("Queue notification " + message);
        NotifQueue.add(new RemoteNotification(message, info, AppIsRunning));
    }
    /**
     * Replays in arrival order, then clears, so each queued notification is delivered once.
     */
    void SendQueuedNotifications()
    {
        Obberel.TRACE("Send queue "+NotifQueue.size()+" notifications");
        for (RemoteNotification N: NotifQueue)
            onReceiveRemoteNotification(N.message, N.info, N.AppIsRunning);
        NotifQueue.clear();
    }

    /**
     * The instance is created first, then the given activity replaces the one the constructor took
     * from UnityPlayer, before starting with a null key so the stored app key is used.
     */
    public static void ColdStart(Activity act)
    {
        getInstance();
        Unityactivity = act;
        getInstance().Start(null);
    }

    public static void onNewIntent(Intent intent)
    {
        Obberel.onNewIntent(intent);
    }

    public void StartWithServer(String Server, String appKey)
    {
        Obberel.startWithServer(Server, appKey, Unityactivity);
        SendQueuedNotifications();
    }


    public void Start(String appKey)
    {
        Obberel.start(appKey, Unityactivity);
        SendQueuedNotifications();
    }


    public void RegisterDevice()
    {
        Obberel.registerDevice();
    }

    public void UnregisterDevice()
    {
        Obberel.unregisterDevice();
    }

    public void SetDefaultDeviceData()
    {
        Obberel.setDeviceData(null);
    }

    /**
     * Invalid JSON text is logged and nothing is passed on.
     */
    public void SetDeviceData(String Data)
    {
        try {
            JSONObject Json = new JSONObject(Data);
            Obberel.setDeviceData(Json);
        }
        catch (JSONException e) {e.printStackTrace();}
    }

    //Events
    public void onRegisterDevice(String deviceToken)
    {
        UnityPlayer.UnitySendMessage("_LibObberel", "_onRegisterDevice", deviceToken );
    }
    public void onFailToRegisterDevice(String error)
    {
        UnityPlayer.UnitySendMessage("_LibObberel", "_onFailToRegisterDevice", error );
    }
    /**
     * Flattens the Bundle into JSON with JSONObject.wrap so Unity receives message, info and
     * AppIsRunning as one JSON string; a key that fails to convert is skipped.
     */
    public void onReceiveRemoteNotification(String message, Bundle info, Boolean AppIsRunning)
    {
        JSONObject Data = new JSONObject();
        try {
            JSONObject json = new JSONObject();
            Set<String> keys = info.keySet();
            for (String key : keys) {
                try {
                    json.put(key, JSONObject.wrap(info.get(key)));
                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }

            Data.put("message", message);
            Data.put("info", json);
            Data.put("AppIsRunning", AppIsRunning);
            Obberel.TRACE("Send notification to unity: " + Data.toString());

            UnityPlayer.UnitySendMessage("_LibObberel", "_onReceiveRemoteNotification", Data.toString());
        }
        catch (JSONException e) {e.printStackTrace();}
    }
    public void onEnterBeaconRegion(String UUID, int major, int minor)
    {
        JSONObject Data = new JSONObject();
        try {
            Data.put("UUID", UUID);
            // Negative values are left out, so major -1 and minor 4 give {"UUID":…,"Minor":4}.
            if (major >= 0)
                Data.put("Major", major);
            if (minor >= 0)
                Data.put("Minor", minor);

            UnityPlayer.UnitySendMessage("_LibObberel", "_onEnterBeaconRegion",  Data.toString());
        }
        catch (JSONException e) {e.printStackTrace();}
    }
    public void onLeaveBeaconRegion(String UUID, int major, int minor)
    {
        JSONObject Data = new JSONObject();
        try {
            Data.put("UUID", UUID);
            if (major >= 0)
                Data.put("Major", major);
            if (minor >= 0)
                Data.put("Minor", minor);

            UnityPlayer.UnitySendMessage("_LibObberel", "_onLeaveBeaconRegion",  Data.toString());
        }
        catch (JSONException e) {e.printStackTrace();}
    }
    public void onDeepLink(String Link)
    {
        UnityPlayer.UnitySendMessage("_LibObberel", "_onDeepLink", Link);
    }
}
