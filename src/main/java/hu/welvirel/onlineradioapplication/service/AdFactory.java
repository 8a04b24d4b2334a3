/*
 * Reports whether the Play Store package is installed: found package info means yes, and
 * NameNotFoundException means no.
 */
package hu.welvirel.onlineradioapplication.service;

import android.content.Context;
import android.content.pm.PackageManager;

public class AdFactory {

    public static boolean isPlayStoreInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
