/*
 * Keeps GCM registration state in static fields and shared preferences, so a caller can register
 * the device once per project and app version and hear about the id through one listener.
 * RegisterClient must run first, because it sets the gcm client and preferences that background
 * registration and UnregisterClient read. A stored id for the current project and version is
 * reused at once. Otherwise an AsyncTask registers over the network, stores the id and notifies
 * the listener, retrying after a wait on IOException.
 */
package com.obberel.libwindpix.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.EventListener;

/**
 * Static helper to enable push registration and get the registration id
 */
public final class Gcm {

    public static String registerId;
    public static GoogleCloudMessaging gcm;
    public static String projectId;
    public static SharedPreferences preferences;
    public static String GCM_PREFERENCES_KEY = "GCM_PREFERENCES";
    public static String REGISTERID_PREF_KEY = "GCM_REGISTERID_PREF_KEY";
    /**
     * Holds the same string as REGISTERID_PREF_KEY, so the saved class name sits under the bare
     * key while registration ids sit under that key plus project id and version.
     */
    public static String APPNAME_PREF_KEY = "GCM_REGISTERID_PREF_KEY";
    /**
     * Milliseconds the background task sleeps after a failed registration before trying again,
     * that is three minutes.
     */
    public static long WAIT_TIME_TOREPEATCLIENTREGISTER = 180000;

    /**
     * Only one listener is kept; adding another replaces it, and removeGcmListener clears it
     * whatever is passed.
     */
    private static GcmListener Listener;
    private static String TAG = "Obberel";

    public static void addGcmListener(GcmListener L) {
        Listener = L;
    }

    public static void removeGcmListener(GcmListener L) {
        Listener = null;
    }


    public static void RegisterClient(final Context context, String newProjectId) {
        projectId = newProjectId;
        if (gcm == null) {
            gcm = GoogleCloudMessaging.getInstance(context);
        }
        if (preferences == null) {
            preferences = context.getSharedPreferences(GCM_PREFERENCES_KEY,
                    Context.MODE_PRIVATE);
        }

        //save the application name
        if (!preferences.contains(APPNAME_PREF_KEY)) {
            // Stores the class of the context given here, such as the calling activity, only the
            // first time; getAppClassName later loads it with Class.forName.
            preferences.edit().putString(APPNAME_PREF_KEY, context.getClass().getName()).commit();
        }
        //check if the app already have a registration token
        if (preferences.contains(REGISTERID_PREF_KEY + projectId
                + getAppVersion(context))) {
            // The key joins prefix, project id and version code, e.g. the prefix + "1234" + 7
            // gives "GCM_REGISTERID_PREF_KEY12347". A new app version or project id therefore
            // finds no entry and registers again.
            registerId = preferences.getString(REGISTERID_PREF_KEY + projectId
                    + getAppVersion(context), "");
            // Here the listener is called on the caller's thread, but after a background
            // registration it runs on the worker thread.
            notifyRegister();

        } else {
            //register in background
            registerInBackground(context);
        }

    }

    public static void UnregisterClient() {
        if (gcm != null) {
            try {
                gcm.unregister();
                // The ids stored by RegisterClient are void now, so the next one registers anew.
                registerId = null;
                SharedPreferences.Editor editor = preferences.edit();
                // Removes every per-project id entry; the equals check spares the class name,
                // whose whole key is the shared prefix.
                for (String key : preferences.getAll().keySet())
                    if (key.startsWith(REGISTERID_PREF_KEY) && !key.equals(APPNAME_PREF_KEY))
                        editor.remove(key);
                editor.commit();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    public static Class<?> getAppClassName(Context context) {
        Class<?> className = null;

        if (preferences == null) {
            preferences = context.getSharedPreferences(GCM_PREFERENCES_KEY,
                    Context.MODE_PRIVATE);
        }

        if (preferences.contains(APPNAME_PREF_KEY)) {
            String clsName = preferences.getString(APPNAME_PREF_KEY, null);
            if (clsName != null) {
                try {
                    Log.d(TAG, clsName);
                    className = Class.forName(clsName);
                } catch (ClassNotFoundException e) {

                    e.printStackTrace();
                }
            } else {
                Log.e("libpush", "Class not found in preferences");
            }

        }

        // Null when no name was saved or the class cannot be loaded.
        return className;
    }

    private static void notifyRegister() {
        Log.d(TAG, "Device registered");
        if (Listener != null) {
            Listener.onRegisterDevice(registerId);
        }
    }

    private static void registerInBackground(final Context context) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(final Void... params) {
                String msg = "";

                try {
                    // Runs off the main thread because register blocks on the network; gcm and
                    // preferences must already be set by RegisterClient.
                    registerId = gcm.register(projectId);
                    preferences.edit()
                            .putString(REGISTERID_PREF_KEY + projectId + getAppVersion(context),
                                    registerId).commit();
                    notifyRegister();
                    msg = "Device registered, registration ID=" + registerId;
                } catch (final IOException ex) {
                    msg = "Error :" + ex.getMessage();
                    ex.printStackTrace();
                    try {
                        // Sleeps on the worker thread itself, then starts a fresh task; an
                        // interrupt cancels this task and ends the retries.
                        Thread.sleep(WAIT_TIME_TOREPEATCLIENTREGISTER);
                        registerInBackground(context);
                    } catch (InterruptedException e) {
                        cancel(true);
                        e.printStackTrace();
                    }

                }
                return msg;
            }

            @Override
            protected void onPostExecute(final String msg) {
            }
        }.execute(null, null, null);
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            return 1;
        }
    }

    public interface GcmListener extends EventListener {
        void onRegisterDevice(String registerId);
    }
}
