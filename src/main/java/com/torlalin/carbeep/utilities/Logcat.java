package com.torlalin.carbeep.utilities;

import android.util.Log;

/**
 * Logs errors of the app under its tag.
 */
public class Logcat {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
