package com.rennoro.magicface;

import android.util.Log;

/**
 * Logging helper of this package; every line goes to android.util.Log under the caller's tag.
 */
public class Trace {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
