/*
 * Builds and posts local notifications from a Bundle of options keyed by the constants below, and
 * cancels them by id. Each absent option falls back to a default: id 0, empty title and text, the
 * app icon, the default notification sound, a fixed vibration pattern and no auto-cancel. Tapping
 * a notification opens the given activity class. Any failure while building, such as a value of
 * the wrong type, is printed and nothing is posted.
 */
package com.obberel.libwindpix.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.util.Random;

public final class Notifications {
    public static String ID = "id";
    public static String TITLE = "title";
    public static String MESSAGE = "message";
    public static String ICON = "icon";
    public static String SOUND = "sound";
    public static String WHEN = "when";
    public static String VIBRATE = "vibrate";
    public static String AUTOCANCEL = "autocancel";

    private static String TAG = "Obberel";

    public static void ShowNotification(Context context, Bundle options, Class c) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        try {
            // A null bundle posts nothing.
            if (options != null) {
                int id = 0;
                if (options.containsKey(ID))
                    id = options.getInt(ID);

                // Here we set the notification's content
                if (options.containsKey(TITLE)) {
                    mBuilder.setContentTitle((String) options.get(TITLE));
                } else {
                    mBuilder.setContentTitle("");
                }
                if (options.containsKey(MESSAGE)) {
                    mBuilder.setContentText((String) options.get(MESSAGE));
                } else {
                    mBuilder.setContentText("");
                }
                if (options.containsKey(ICON)) {
                    // ICON must hold an Integer resource id, SOUND a String URI and WHEN a Long;
                    // any other type throws ClassCastException, caught below.
                    mBuilder.setSmallIcon((Integer) options.get(ICON));
                } else {
                    mBuilder.setSmallIcon(context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).icon);
                }
                if (options.containsKey(SOUND)) {
                    mBuilder.setSound(Uri.parse((String) options.get(SOUND)));
                } else {
                    mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                }
                if (options.containsKey(WHEN)) {
                    mBuilder.setWhen((Long) options.get(WHEN));
                }
                // Only the key's presence matters: any VIBRATE value, even true, turns the default
                // pattern off, and no other pattern is set.
                if (!options.containsKey(VIBRATE)) {
                    // Alternating off and on lengths in milliseconds: start at once, vibrate 500,
                    // pause 250, vibrate 500.
                    final long[] VIBRATION_PATTERN = {0, 500, 250, 500};
                    mBuilder.setVibrate(VIBRATION_PATTERN);
                }

                // AUTOCANCEL likewise works by presence; its value is ignored.
                if (options.containsKey(AUTOCANCEL)) {
                    mBuilder.setAutoCancel(true);
                } else {
                    mBuilder.setAutoCancel(false);
                }
                // Creates an explicit intent for an Activity in your app
                Intent resultIntent = new Intent(context, c);

                // Pass some data to intent.
                resultIntent.putExtra("kk", 23);

                Random generator = new Random();
                // A random request code gives each notification its own PendingIntent instead of
                // updating the extras of an earlier one.
                mBuilder.setContentIntent(PendingIntent.getActivity(context, generator.nextInt(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                // Gets an instance of the NotificationManager service
                NotificationManager mNotifyMgr =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Builds the notification and issues it.

                mNotifyMgr.notify(id, mBuilder.build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void HideNotification(Context context, int id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels only a notification posted without a tag under this id, as ShowNotification
        // posts them.
        nm.cancel(id);
    }

    public static void HideAllNotifications(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

}
