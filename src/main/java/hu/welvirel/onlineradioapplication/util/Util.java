/*
 * Static helpers for the user's photo URL and for logout.
 */
package hu.welvirel.onlineradioapplication.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import hu.welvirel.onlineradioapplication.manager.NetworkManager;

public class Util {

    /** The photo's URL, asking for a larger picture where a Google account photo URL carries its size. */
    public static String extractQualityPhoto(Uri photoUrl) {
        // Example: ".../s96-c/photo.jpg" becomes ".../s400-c/photo.jpg"; a URL without that text
        // is returned unchanged.
        return photoUrl == null ? null : photoUrl.toString().replace("s96-c", "s400-c");
    }

    /** Forgets the signed-in user that the app stored, so a new start shows no profile. */
    public static void logout(Activity activity, NetworkManager networkManager, boolean fromProfile) {
        // apply() writes to disk later, but reads from these preferences see the removal at once.
        activity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().remove("User").apply();
    }
}
