/*
 * Keeps one shared client that loads its configuration from persisted settings, registers the
 * device for push messages, reports a device profile to a server and watches beacon regions,
 * passing each event to a single static delegate. The first getInstance call must supply an
 * Activity, because the constructor, the lifecycle callbacks and every UI-thread hop use the
 * static activity and context fields. registerDevice looks up a project id if none is stored and
 * starts RegistrationIntentService, while onRegisterDevice stores a received token and calls
 * setDeviceData. The profile in lastUserInfo is persisted, rewritten on beacon enter and leave,
 * and resent to the server. Server replies may carry beacon regions, which are held until the
 * bound BeaconService connects.
 */
package com.obberel.libwindpix;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.iid.InstanceID;
import com.obberel.libwindpix.beacon.BeaconRegion;
import com.obberel.libwindpix.beacon.BeaconService;
import com.obberel.libwindpix.beacon.BeaconsFilter;
import com.obberel.libwindpix.gcm.RegistrationIntentService;

import java.io.IOException;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Obberel
{
    static final String OBBEREL_VERSION = "1.8";

    /**
     * Callbacks raised for host code; for beacon events, major and minor are the region's values,
     * and ObberelUnity treats negative ones as absent.
     */
    public interface ObberelDelegate {
        void onRegisterDevice(String deviceToken);
        void onFailToRegisterDevice(String error);
        void onReceiveRemoteNotification(String message, Bundle info, Boolean AppIsRunning);
        void onEnterBeaconRegion(String UUID, int major, int minor);
        void onLeaveBeaconRegion(String UUID, int major, int minor);
        void onDeepLink(String Link);
    }

    /**
     * Only one delegate is kept, so assigning it replaces any earlier one, as ObberelUnity does
     * over the queuing delegate set by ObberelUnityActivity.
     */
    public static ObberelDelegate delegate;

    static final int MAX_SEND_USER_INFO_RATE = 10;

    Settings settings;
    BeaconService beaconService;
    ServiceConnection ServiceCon;
    /**
     * Regions requested before BeaconService has connected; only the latest list is kept, and it
     * is replayed once on connection.
     */
    String[] lastRegionsMonitor;
    /**
     * Set by the first getInstance call only; later calls with another Activity leave it
     * unchanged.
     */
    static Activity activity;
    static Context context;

    /**
     * Both flags are updated by lifecycle callbacks for every activity of the application, and
     * AppIsForeground is passed to the delegate as the AppIsRunning flag.
     */
    public static Boolean AppIsCreated = false;
    public static Boolean AppIsForeground = false;

    //Current info
    String appKey;
    String projectId;
    String token;
    /**
     * Device profile last built or loaded from settings; null until one of these supplies it.
     */
    JSONObject lastUserInfo;

    //singleton implementation
    private static Obberel instance = null;

    ServerProtocol Server;

    /**
     * The static activity is set before the constructor runs because the constructor reads it
     * rather than a parameter. A non-null appKey that differs from the current one is persisted
     * and applied to an existing instance; settings is null when Play services were unavailable at
     * construction, so the key is then ignored.
     */
    static public Obberel getInstance(String appKey, Activity activity)
    {
        if (Obberel.activity == null) {
            Obberel.activity = activity;
            context = activity.getApplicationContext();
        }


        if (instance == null) {
            instance = new Obberel(appKey);
        }

        if ((appKey != null) && (instance.settings != null) && (!appKey.equals(instance.appKey))) {
            instance.settings.SetString("appKey", appKey);
            instance.appKey = appKey;
        }

        return instance;
    }

    static public void start(String appKey, Activity activity)
    {
        Obberel.getInstance(appKey, activity);
    }

    /**
     * Server is null when construction stopped at the Play services check, so the override is
     * skipped then; otherwise a different URL is saved so later launches reuse it.
     */
    static public void startWithServer(String server, String appKey, Activity activity)
    {
        Obberel.getInstance(appKey, activity);
        if ((instance.Server != null) && (!instance.Server.URL.equals(server)))
        {
            instance.settings.SetString("serverURL", server);
            instance.Server.URL = server;
        }
    }


    /**
     * Assigns instance itself, so static methods see it even when the constructor is called
     * directly. If Play services are unavailable it only shows the platform's error dialog and
     * leaves Server, settings and the beacon service unset.
     */
    public Obberel(String AppKey)
    {
        // Runs first because it decides whether the TRACE output below is logged at all.
        Util.ProcessIsAppProduction(activity);

        LOG("Obberel " + OBBEREL_VERSION);
        instance = this;

        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS) {
            ERROR("Google play services unnavailable");

            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity), activity, 1);
            dialog.show();
        }
        else {
            Server = ServerProtocol.getInstance();
            SetDefaultSettings();

            // Written before the reads below so a passed key wins over the stored one; a null key
            // keeps whatever was stored.
            if (AppKey != null)
                settings.SetString("appKey", AppKey);

            Server.URL      = settings.GetString("serverURL");
            appKey          = settings.GetString("appKey");
            lastUserInfo    = settings.GetJson("lastUserInfo");
            token           = settings.GetString("token");
            projectId       = settings.GetString("projectId");

            TRACE("Loaded configuration: ");
            TRACE("serverURL " + Server.URL);
            TRACE("appKey "  + appKey);
            TRACE("lastUserInfo "   + lastUserInfo);
            TRACE("token " + token);
            TRACE("projectId " + projectId);


            AppIsCreated = true;
            activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    AppIsCreated = true;
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    AppIsForeground = false;
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    AppIsForeground = true;
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    AppIsForeground = false;
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    AppIsForeground = false;
                    AppIsCreated = false;
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    AppIsCreated = false;
                }
            });

            // Handles a notification that launched the activity, since its extras arrive on the
            // start intent rather than through onNewIntent.
            onNewIntent(activity.getIntent());
            StartBeaconService();
        }
    }


    /**
     * Creates the settings store and seeds a default server URL, chosen by Util.IsAppProduction,
     * and a default app key, both with 1 as the extra argument; the constructor reads values only
     * after this.
     */
    void SetDefaultSettings()
    {
        settings = new Settings(context, "com.obberel");
        settings.SetString("serverURL", Util.IsAppProduction() ?"https://api.push-service.example" : "http://dev.api.push-service.example", 1);
        settings.SetString("appKey", "XXXXXXXXXXXXXXXXXXXX", 1);

        settings.UpgradeVersion(1);
    }

    /**
     * Only intents carrying an ObberelBundle extra are treated as notifications, and instance must
     * already exist.
     */
    public static void onNewIntent(Intent intent)
    {
        TRACE("onNewIntent");
        if (intent.hasExtra("ObberelBundle"))
        {
            final Bundle Info = intent.getBundleExtra("ObberelBundle");
            instance.onReceiveRemoteNotification(Info);
        }
    }

    /**
     * A cached token skips registration and replays onRegisterDevice. Without a project id,
     * whether stored as null or as the string "null", it is first fetched from the server and
     * saved; the registration service is started only once a project id is known.
     */
    public static void registerDevice()
    {
        TRACE("Registering device...");
        if (instance.token == null) {
            //Start push registration
            if ((instance.projectId == null) || (instance.projectId.equals("null")))
            {
                TRACE("finding projectid...");
                instance.Server.getInfo(instance.appKey, new ClientConnection.CallBack() {
                    @Override
                    public void OnSuccess(JSONObject Res) {
                        try {
                            TRACE(Res.toString());

                            if ((!Res.has("projectId")) || (Res.getString("projectId") == null) || (Res.getString("projectId").equals("null")))
                                TRACE("Cannot start push registration, configure it in Obberel backoffice");
                            else {
                                TRACE("Registering device with project "+Res.getString("projectId")+"...");

                                instance.projectId = Res.getString("projectId");
                                instance.settings.SetString("projectId", instance.projectId);
                                activity.startService(new Intent(context, RegistrationIntentService.class));
                            }

                            // Beacon regions in the reply are applied even when no project id came
                            // back.
                            if (Res.has("listenBeaconRegions"))
                                instance.listenBeaconRegions(Res.getJSONArray("listenBeaconRegions"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void OnError(String Error) {
                        if (delegate != null)
                            delegate.onFailToRegisterDevice(Error);
                    }
                });
            }
            else
            {
                activity.startService(new Intent(context, RegistrationIntentService.class));
            }
        }
        else
            onRegisterDevice(instance.token);
    }

    /**
     * The token is copied before clearing so the server unregister call can still name it; because
     * the local token is cleared first, a later registerDevice starts a new registration even if
     * deleteToken throws.
     */
    public static void unregisterDevice()
    {
        TRACE("Unregistering device...");
        final String Token = instance.token;

        instance.token = null;
        instance.settings.Remove("token");

        InstanceID instanceID = InstanceID.getInstance(activity);
        try {
            instanceID.deleteToken(instance.projectId, "GCM");
        } catch (IOException e) {
            e.printStackTrace();
        }

        //Delete registration ID off backoffice
        instance.Server.Unregister(Token, instance.appKey, null);
    }

    /**
     * Runs on the UI thread, then ends with setDeviceData(null) so the stored profile is refreshed
     * with the new token and, now that a token exists, sent to the server.
     */
    public static void onRegisterDevice(final String deviceToken)
    {
        //Need in main thread
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                 instance.settings.SetString("token", deviceToken);
                 instance.token = deviceToken;

                 TRACE("receive token: " + deviceToken);

                 //if Event subscriber
                 if (delegate != null)
                    delegate.onRegisterDevice(deviceToken);

                setDeviceData(null);
            }
        });

    }

    /**
     * Only clears the cached token; the delegate is not called here.
     */
    static public void onFailRegisterDevice(String Error)
    {
        TRACE("Can not redister device "+Error);
        instance.token = null;
    }

    /**
     * The message extra must be JSON text with an alert field; if it is missing or unparsable, the
     * read receipt and delegate call are skipped, yet the url, iurl, img and deep extras below are
     * still handled.
     */
    public void onReceiveRemoteNotification(final Bundle Info)
    {
        //Need in main thread
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TRACE("onReceiveRemoteNotification " + Info.toString());

                try {
                    JSONObject Mess = new JSONObject(Info.getString("message", ""));
                    Obberel.this.sendMessageRead(Info.getString("id"));

                    //Call event subcribers
                    if (delegate != null)
                        delegate.onReceiveRemoteNotification(Mess.getString("alert"), Info, AppIsForeground);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                //If this url include in data add show it
                if (Info.containsKey("url"))
                    OpenURL(Info.getString("url"));
                if (Info.containsKey("iurl"))
                    OpenInternalURL(Info.getString("iurl"));
                if (Info.containsKey("img"))
                    OpenImage(Info.getString("img"));
                if (Info.containsKey("deep") && delegate != null)
                    delegate.onDeepLink(Info.getString("deep"));

            }});
    }

    /**
     * Runs on the UI thread. With null data and no stored profile it builds a full default
     * profile; with data it replaces the profile by the caller's keys prefixed with an underscore;
     * with null data and a stored profile it keeps that profile. In the last two cases only key,
     * token, os and timezone are refreshed, so {"level":3} becomes
     * {"_level":3,"key":…,"token":…,"os":"Android","timezone":…}. The result is persisted, but
     * sent to the server only when a token exists.
     */
    public static void setDeviceData(final JSONObject data)
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TRACE("setDeviceData " + String.valueOf(data));

                if ((data == null) && (instance.lastUserInfo == null)) {
                    instance.lastUserInfo = new JSONObject();
                    TRACE("Set default data");
                    try {
                        instance.lastUserInfo.put("key",        instance.appKey);
                        // An empty string stands for a missing token so the field is present
                        // before registration finishes.
                        instance.lastUserInfo.put("token",      instance.token == null ? "" : instance.token);
                        instance.lastUserInfo.put("os",         "Android");
                        instance.lastUserInfo.put("timezone",   TimeZone.getDefault().getID());
                        instance.lastUserInfo.put("_version",   activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
                        instance.lastUserInfo.put("_language",  context.getResources().getConfiguration().locale.getDisplayName());
                        instance.lastUserInfo.put("_os version",Build.VERSION.RELEASE);
                        instance.lastUserInfo.put("_brand",     Build.BRAND);
                        instance.lastUserInfo.put("_model",     instance.getDeviceModel());

                        Point S = new Point();
                        activity.getWindowManager().getDefaultDisplay().getSize(S);
                        instance.lastUserInfo.put("_width",       S.x);
                        instance.lastUserInfo.put("_height",      S.y);
                        instance.lastUserInfo.put("_ppi",       activity.getResources().getDisplayMetrics().densityDpi);
                        instance.lastUserInfo.put("_tablet",    instance.isTablet());
                    }
                    catch (Exception e) {e.printStackTrace();}
                }
                else
                {
                    try {
                        if (data != null) {
                            instance.lastUserInfo = new JSONObject();
                            TRACE("Set new Data");
                            // An empty object skips the loop, so names(), which is null then, is
                            // never read.
                            for (int i = 0; i < data.length(); i++)
                                instance.lastUserInfo.put("_" + data.names().getString(i), data.get(data.names().getString(i)));
                        }

                        TRACE("Custom data " + instance.lastUserInfo);
                        instance.lastUserInfo.put("key",        instance.appKey);
                        instance.lastUserInfo.put("token",      instance.token == null ? "" : instance.token);
                        instance.lastUserInfo.put("os",         "Android");
                        instance.lastUserInfo.put("timezone",   TimeZone.getDefault().getID());
                    }
                    catch (Exception e) {e.printStackTrace();}
                }

                // Persisted so the constructor can reload this profile on the next launch.
                instance.settings.SetJson("lastUserInfo", instance.lastUserInfo);
                TRACE("Set device data: "+instance.lastUserInfo);

                //Send user info to Obberel backoffice
                if (instance.token != null)
                    instance.SendUserInfo(instance.lastUserInfo);
            }
        });
    }

    void sendMessageRead(String Id)
    {
        Server.SendRead(appKey, Id);
    }

    void sendMessageReply(String Id)
    {
        Server.SendReply(appKey, Id);
    }

    public void OpenInternalURL(String URL)
    {
        InternalWebView Web = new InternalWebView(activity);
        Web.CreateView();
        Web.LoadURL(URL);
    }

    public void OpenURL(String URL)
    {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)));
    }
    /**
     * The img value is used as an id on the server's media path; the full URL is HTML-escaped
     * before going into the img tag.
     */
    public void OpenImage(String URL)
    {
        InternalWebView Web = new InternalWebView(activity);
        Web.CreateView();

        String src = Server.URL+"/push/getmedia/key/"+appKey+"/id/"+URL;
        Web.LoadHTML("<html><body style=\"text-align: center; vertical-align: middle;\"><img src =\""+TextUtils.htmlEncode(src)+"\" /></body></html>");
    }


    /**
     * A JSON error on any entry drops the whole list.
     */
    public void listenBeaconRegions(JSONArray UUIDs)
    {
        try {
            String[] Ar = new String[UUIDs.length()];
            for (int i = 0; i < UUIDs.length(); i++)
                Ar[i] = UUIDs.getString(i);

            listenBeaconRegions(Ar);
        }
        catch (JSONException e) {e.printStackTrace();}
    }

    /**
     * Before the service connects, the list is stored and replaces any earlier pending one.
     */
    public void listenBeaconRegions(String[] UUIDs)
    {
        if (beaconService != null)
            beaconService.listenBeaconRegions(UUIDs);
        else
            lastRegionsMonitor = UUIDs;
    }



    /**
     * The service is both started and bound: starting keeps it running apart from this binding,
     * and binding gives direct access to set its delegate and regions.
     */
    void StartBeaconService()
    {
        TRACE("StartBeaconService");
        ServiceCon = new ServiceConnection(){
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                beaconService = ((BeaconService.ServiceBinder)iBinder).getService();
                beaconService.Delegate = new BeaconsFilter.BeaconFilterDelegate()
                {
                    @Override
                    public void OnLeaveRegion(BeaconRegion Region)
                    {
                        OnLeaveBeaconRegion(Region);
                    }
                    @Override
                    public void OnEnterRegion(BeaconRegion Region)
                    {
                        OnEnterBeaconRegion(Region);
                    }
                };

                // Applied once and cleared so the same list is not replayed on a later connection.
                if (lastRegionsMonitor != null) {
                    beaconService.listenBeaconRegions(lastRegionsMonitor);
                    lastRegionsMonitor = null;
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        };

        Intent intent = new Intent(context, BeaconService.class);
        context.startService(intent);
        context.bindService(intent, ServiceCon, Context.BIND_AUTO_CREATE);
    }

    /**
     * Synchronized because both region callbacks modify the shared lastUserInfo object. The beacon
     * field becomes "i" plus the region's entire UUID, so entering then leaving one region sends
     * two profiles differing only in the "i" or "o" prefix. With no profile yet, only the delegate
     * is notified.
     */
    synchronized void OnEnterBeaconRegion(BeaconRegion Region)
    {
        //Update audience
        if (lastUserInfo != null) {
            try {
                lastUserInfo.put("beacon", "i"+Region.GetEntireUUID());
                SendUserInfo(lastUserInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //Call event subcribers
        if (delegate != null)
            delegate.onEnterBeaconRegion(Region.UUID, Region.Major, Region.Minor);
    }

    /**
     * Mirrors OnEnterBeaconRegion with the "o" prefix.
     */
    synchronized void OnLeaveBeaconRegion(BeaconRegion Region)
    {
        //Update audience
        if (lastUserInfo != null) {
            try {
                lastUserInfo.put("beacon", "o" + Region.GetEntireUUID());
                SendUserInfo(lastUserInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //Call event subcribers
        if (delegate != null)
            delegate.onLeaveBeaconRegion(Region.UUID, Region.Major, Region.Minor);
    }

    /**
     * Beacon regions in the server's reply are passed to listenBeaconRegions; errors are ignored.
     */
    void SendUserInfo(JSONObject Info)
    {
        Server.sendUserInfo(Info, new ClientConnection.CallBack() {
            @Override
            public void OnSuccess(JSONObject Res) {
                try {
                    if (Res.has("listenBeaconRegions"))
                        listenBeaconRegions(Res.getJSONArray("listenBeaconRegions"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void OnError(String Error) {

            }
        });
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Large and extra-large screen layouts count as tablets; small and normal ones do not.
     */
    public Boolean isTablet() {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String getProjectId()
    {
        return instance.projectId;
    }


    //Logging shortcuts
    public static void LOG(String Message) { Util.LOG(Message); }
    public static void TRACE(String Message) { Util.TRACE(Message); }
    public static void ERROR(String Message) { Util.ERROR(Message); }
}
