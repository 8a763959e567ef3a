package com.evvevan.messenger.util.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's default SharedPreferences, and named preference files.
 */
public final class PrefUtils {

    private PrefUtils() {}

    public static SharedPreferences get() {
        return PreferenceManager.getDefaultSharedPreferences(Utils.getApp());
    }

    public static SharedPreferences get(String file) {
        return Utils.getApp().getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static void put(String key, String value) {
        get().edit().putString(key, value).apply();
    }

    public static void put(String key, int value) {
        get().edit().putInt(key, value).apply();
    }

    public static void put(String key, long value) {
        get().edit().putLong(key, value).apply();
    }

    public static void put(String key, float value) {
        get().edit().putFloat(key, value).apply();
    }

    public static void put(String key, boolean value) {
        get().edit().putBoolean(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return get().getString(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return get().getInt(key, defValue);
    }

    public static long getLong(String key, long defValue) {
        return get().getLong(key, defValue);
    }

    public static float getFloat(String key, float defValue) {
        return get().getFloat(key, defValue);
    }

    public static boolean getBool(String key, boolean defValue) {
        return get().getBoolean(key, defValue);
    }
}
