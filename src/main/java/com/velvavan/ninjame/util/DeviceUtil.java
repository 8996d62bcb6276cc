/*
 * Small device helpers for dp-to-pixel conversion, the app's version name and a connectivity
 * check.
 */
package com.velvavan.ninjame.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class DeviceUtil {

    public static float convertDpToPixel(float dp, Context context) {
        // 160 dpi is one pixel per dp; for example, 16 dp at 480 dpi gives 16 * 480 / 160 = 48 px.
        return dp * context.getResources().getDisplayMetrics().densityDpi / 160f;
    }

    /**
     * The app's versionName from its manifest, or "" if the package can't be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean isNetworkReady(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network the manager returns null, which counts as not ready.
        return info != null && info.isConnected();
    }
}
