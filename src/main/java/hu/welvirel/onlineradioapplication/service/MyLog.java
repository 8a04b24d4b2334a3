/*
 * Writes the text to the Android info log under the tag MyLog.
 */
package hu.welvirel.onlineradioapplication.service;

import android.util.Log;

public class MyLog {

    public static void addMessage(String text) {
        Log.i("MyLog", text);
    }
}
