/*
 * Handles intents carrying a GCM payload: it sorts them by message type, logs send errors and
 * deletions, and turns an ordinary message into a local notification. The "message" extra is
 * parsed as JSON and its "alert" field becomes the text. The app label becomes the title, and a
 * number derived from both becomes the notification id. Notifications.ShowNotification then posts
 * it, targeting the class that Gcm.getAppClassName returns. The wake lock taken by
 * GcmBroadcastReceiver is released after every branch.
 */
package com.obberel.libwindpix.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.obberel.libwindpix.notification.Notifications;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMNotificationIntentService  extends IntentService {

    public static final String GCM_MESSAGE_KEY = "message";
    private static String TAG = "Obberel";
    public static final String NOTIFICATION_SOUND_KEY = "sound";
    public static final String NOTIFICATION_MESSAGE_KEY = "alert";
    public static final String NOTIFICATION_BADGES_KEY = "badge";

    public GCMNotificationIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The isEmpty check below decides whether any type handling happens; an empty bundle goes
        // straight to releasing the wake lock.
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
        /*
         * Filter messages based on message type. Since it is likely that
         * GCM will be extended in the future with new message types, just
         * ignore any message types you're not interested in, or that you
         * don't recognize.
         */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {

                Log.e(TAG, "error:" + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {

                Log.w(TAG, "unexpected message type MESSAGE_TYPE_DELETED ");
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {


                Log.d(TAG, extras.toString());

                if (extras.containsKey(GCM_MESSAGE_KEY)) {

                    try {
                        // The extra must be JSON object text with a string "alert" field; a
                        // missing or malformed one throws JSONException and no notification is
                        // posted.
                        JSONObject jObject = new JSONObject(extras.getString(GCM_MESSAGE_KEY));
                        String title = getAppLabel(getApplicationContext());
                        String msg = jObject.getString(NOTIFICATION_MESSAGE_KEY);
                        Bundle b = new Bundle();
                        // The same title and message always give the same id, so a repeated push
                        // replaces the earlier notification instead of adding another.
                        b.putInt(Notifications.ID, getUniqueNumberString(title + msg));
                        b.putString(Notifications.TITLE, title);
                        b.putString(Notifications.MESSAGE, msg);
                        Notifications.ShowNotification(getApplicationContext(), b, Gcm.getAppClassName(getBaseContext()));
                    } catch (JSONException e) {
                        Log.e(TAG, "error loading message data");
                        e.printStackTrace();
                    }
                } else {
                    Log.e(TAG, "error: no message included in gcm notification");
                }


            }


        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Sums Character.getNumericValue of every char (letters give 10 to 35, digits their value,
     * most other chars -1) and adds the char code at the middle index. For "ab": 10 + 11 = 21, the
     * middle index is (2-1)/2 = 0, so 21 + 97 = 118. Empty input gives 0, and different strings
     * can give the same number.
     */
    private int getUniqueNumberString(String input) {
        int result = 0;
        if (input.length() > 0) {
            for (int i = 0; i < input.length(); i++)
                result += Character.getNumericValue(input.charAt(i));
            result += input.charAt((input.length() - 1) / 2);
        }
        return result;
    }

    private static String getAppLabel(Context pContext) {
        PackageManager lPackageManager = pContext.getPackageManager();
        ApplicationInfo lApplicationInfo = null;
        try {
            lApplicationInfo = lPackageManager.getApplicationInfo(pContext.getApplicationInfo().packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
        }

        // Falls back to "Unknown" when the package lookup throws.
        return (String) (lApplicationInfo != null ? lPackageManager.getApplicationLabel(lApplicationInfo) : "Unknown");
    }
}
