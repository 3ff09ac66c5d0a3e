package com.obberel.libwindpix.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.obberel.libwindpix.Obberel;

public class RegistrationIntentService extends IntentService {

    private static String TAG = "Obberel";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The lock makes concurrent onHandleIntent runs fetch tokens one at a time.
        String token = "";
        try {
            // In the (unlikely) event that multiple refresh operations occur simultaneously,
            // ensure that they are processed sequentially.
            synchronized (TAG) {
                // Initially this call goes out to the network to retrieve the token, subsequent calls
                // are local.
                Obberel.TRACE("registering with projectId " + Obberel.getProjectId());
                InstanceID instanceID = InstanceID.getInstance(this);
                token = instanceID.getToken(Obberel.getProjectId(),
                        GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

                Obberel.onRegisterDevice(token);

            }
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure, whatever its type, is reported through the delegate and not rethrown.
            Obberel.delegate.onFailToRegisterDevice(e.toString());
        }


    }

}
