/*
 * Starts Obberel as the Unity activity is created, before the Unity side has set up ObberelUnity,
 * and installs a temporary delegate that queues notifications and ignores every other event. Later
 * intents are forwarded so notifications opened while the activity runs are handled too.
 */
package com.obberel.libwindpix;

import android.content.Intent;
import android.os.Bundle;

import com.obberel.libunityproxyactivity.CustomActivity;

/*
    Custom activity for unity plus obberel.
*/

public class ObberelUnityActivity extends CustomActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Obberel.TRACE("onCreate without app key");

        Obberel.delegate = new Obberel.ObberelDelegate(){
            @Override
            public void onRegisterDevice(String deviceToken){}
            @Override
            public void onFailToRegisterDevice(String error){}

            @Override
            public void onReceiveRemoteNotification(String message, Bundle info, Boolean AppIsRunning){
                //Queue this notification to info send to unity when it start
                ObberelUnity.EnqueueNewNotification(message, info, AppIsRunning);
            }
            @Override
            public void onEnterBeaconRegion(String UUID, int major, int minor) {}
            @Override
            public void onLeaveBeaconRegion(String UUID, int major, int minor) {}
            @Override
            public void onDeepLink(String Link) {}
        };

        // A null app key makes Obberel use the key already saved in its settings.
        Obberel.start(null, activity);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        Obberel.TRACE("onNewIntent");
        Obberel.onNewIntent(intent);
    }
}
