package com.obberel.libwindpix.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class WPInstanceIDListenerService extends InstanceIDListenerService {

    private static String TAG = "Obberel";

    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onTokenRefresh() {
        // Fetch the updated Instance ID token.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        // The token fetch does network work, so it is handed to RegistrationIntentService's worker
        // thread.
        startService(intent);
    }
}
