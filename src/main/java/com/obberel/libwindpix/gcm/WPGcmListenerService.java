/*
 * Receives GCM downstream messages and routes each one by app state. While the app is in the
 * foreground, the raw bundle goes to the Obberel instance. Otherwise a system notification is
 * built that opens the launch activity with the whole bundle attached. Its title is the app label
 * unless the push carries a "title", and its text is the "alert" field of the JSON in the
 * "message" extra.
 */
package com.obberel.libwindpix.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.obberel.libwindpix.Obberel;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class WPGcmListenerService extends GcmListenerService {


    private static String TAG = "Obberel";


    @Override
    public void onMessageReceived(String from, Bundle data) {

        Log.d(TAG, "onMessageReceived from: " + from);
        Log.d(TAG, "onMessageReceived: " + data.toString());

        Log.d(TAG, "App is created " + Obberel.AppIsCreated);
        Log.d(TAG, "App is foreground " + Obberel.AppIsForeground);
        // Obberel.AppIsForeground is read as each message arrives; AppIsCreated is only logged.
        if (Obberel.AppIsForeground) {
            SendNotification(data);
        } else {
            ShowNotification(data);
        }
    }

    private void SendNotification(Bundle Data) {
        Obberel.getInstance(null, null).onReceiveRemoteNotification(Data);
    }

    private void ShowNotification(Bundle Data) {
        try {
            // Targets whichever activity the launcher starts for this package; if that class
            // cannot be loaded, the catch below logs it and no notification is shown.
            Intent intent = new Intent(this, Class.forName(getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent().getClassName()));

            String Title = getPackageManager().getApplicationLabel(this.getApplicationInfo()).toString();
            if (Data.containsKey("title"))
                Title = Data.getString("title");
            String Message = "";
            try {
                JSONObject aps = new JSONObject(Data.getString("message", ""));
                // A missing or malformed "message" leaves the text empty rather than dropping the
                // notification.
                Message = aps.getString("alert");
            } catch (JSONException e) {
                Log.w(TAG, "Cannot parse push message: " + Data.getString("message"));
            }

            // The full push bundle reaches the activity under "ObberelBundle".
            intent.putExtra("ObberelBundle", Data);


            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // A request code of its own keeps each push's PendingIntent, and its extras, apart.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, new Random().nextInt(), intent,
                    PendingIntent.FLAG_ONE_SHOT);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(getApplicationInfo().icon)
                    .setContentTitle(Title)
                    .setContentText(Message)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // The push's "id" string is the tag and 0 the id, so a later push with the same "id"
            // replaces this notification, and pushes without one share the null tag.
            notificationManager.notify(Data.getString("id"), 0 /* ID of notification */, notificationBuilder.build());
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.toString());
        }
    }


}
