package com.evvevan.messenger.util.library;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

/**
 * The application's resources, reachable from anywhere once {@link Utils#init} has run.
 */
public final class Res {

    private Res() {}

    public static Resources get() {
        return Utils.getApp().getResources();
    }

    public static String getString(int id) {
        return get().getString(id);
    }

    public static String getString(int id, Object... args) {
        return get().getString(id, args);
    }

    public static String[] getStringArray(int id) {
        return get().getStringArray(id);
    }

    public static int getColor(int id) {
        return get().getColor(id);
    }

    public static int getInt(int id) {
        return get().getInteger(id);
    }

    public static boolean getBool(int id) {
        return get().getBoolean(id);
    }

    public static int getDimensionPixelSize(int id) {
        return get().getDimensionPixelSize(id);
    }

    public static Drawable getDrawable(int id) {
        return get().getDrawable(id);
    }

    public static DisplayMetrics getDisplayMetrics() {
        return get().getDisplayMetrics();
    }

    public static int getStatusBarHeight() {
        int id = get().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? get().getDimensionPixelSize(id) : 0;
    }
}
