package com.miriria.mms;

/**
 * Debug logging of the MMS parts; hands on to the logging of the MMS library.
 */
public class LogTag {
    /**
     * The format and args are passed on unchanged.
     */
    public static void debug(String format, Object... args) {
        com.android.mms.logs.LogTag.debug(format, args);
    }
}
