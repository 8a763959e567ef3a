package com.evvevan.messenger.util.library;

import android.util.Log;

/**
 * Logging under the app's tag; messages with arguments are formatted with String.format.
 */
public final class L {

    private static final String TAG = "Messenger";

    private L() {}

    public static void v(String message, Object... args) {
        Log.v(TAG, format(message, args));
    }

    public static void d(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public static void i(String message, Object... args) {
        Log.i(TAG, format(message, args));
    }

    public static void w(String message, Object... args) {
        Log.w(TAG, format(message, args));
    }

    public static void e(String message, Object... args) {
        Log.e(TAG, format(message, args));
    }

    public static void e(String message, Throwable t) {
        Log.e(TAG, message, t);
    }

    public static void e(Throwable t) {
        Log.e(TAG, String.valueOf(t.getMessage()), t);
    }

    public static void wtf(Throwable t) {
        Log.wtf(TAG, t);
    }

    private static String format(String message, Object... args) {
        return args == null || args.length == 0 ? String.valueOf(message) : String.format(message, args);
    }
}
