/*
 * Logging helpers under one tag, where TRACE output is dropped in production. Production means an
 * installer package is recorded for the app, so installs with none recorded, such as from a
 * development machine, count as non-production.
 */
package com.obberel.libwindpix;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

public class Util
{
    private static String TAG = "Obberel";

    static Boolean IsAppProductionProcessed = false;
    /**
     * Defaults to true, so TRACE is silent until ProcessIsAppProduction runs.
     */
    static Boolean IsAppProductionRes = true;
    static public void LOG(String Message) { Log.i(TAG, Message); }
    static public void TRACE(String Message) {
        if (!IsAppProduction())
            Log.d(TAG, Message);
    }
    static public void ERROR(String Message) { Log.e(TAG, Message); }

    static public Boolean IsAppProduction() {
        return IsAppProductionRes;
    }
    static public Boolean ProcessIsAppProduction(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        String installationSource = pm.getInstallerPackageName(activity.getPackageName());
        IsAppProductionProcessed = true;
        IsAppProductionRes = installationSource != null;
        return IsAppProductionRes;
    }

}
