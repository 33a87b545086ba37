/*
 * Reads device and build facts: whether the UI mode type is car, and a boolean flag from the app's
 * manifest meta-data.
 */
package com.quarotor.branded.helper;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.quarotor.branded.BrandedApplication;

public class Utility {
    public static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // Compares the mode type only, so the night-mode part of the configuration plays no part.
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    /** True in the station-directory build, as the manifest's "radiopup" meta-data sets it. */
    public static boolean isRadiopup() {
        Context context = BrandedApplication.getContext();
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getBoolean("radiopup");
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
