package lib.base.util;

import android.util.Log;

/**
 * The app's static logger: plain lines and errors go to the Android log under one tag.
 */
public class Logger {
    static final String TAG = "homecall";

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void logError(Object message) {
        Log.e(TAG, String.valueOf(message));
    }
}
