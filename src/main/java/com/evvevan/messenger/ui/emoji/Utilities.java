/*
 * Converts dp values to pixels, holds the screen size read once when the class loads, and keeps a
 * single listener slot that the package calls when the emoji images are ready.
 */
package com.evvevan.messenger.ui.emoji;

import android.graphics.Point;
import android.util.DisplayMetrics;

import com.evvevan.messenger.util.library.Res;

/**
 * Screen helpers for the emoji panel, and the hook that tells it the emoji images are loaded.
 */
public class Utilities {

    public interface OnEmojiUpdateListener {
        void onEmojiUpdate();
    }

    /**
     * Filled only in the static block below, so it keeps the size seen when the class first
     * loaded.
     */
    public static final Point displaySize = new Point();
    private static OnEmojiUpdateListener onEmojiUpdateListener;

    static {
        DisplayMetrics metrics = Res.getDisplayMetrics();
        displaySize.set(metrics.widthPixels, metrics.heightPixels);
    }

    public static int dp(float value) {
        // The density is read on each call, and the result is rounded up: at density 1.5, dp(3)
        // gives ceil(4.5) = 5 px.
        return (int) Math.ceil(Res.getDisplayMetrics().density * value);
    }

    public static void setOnEmojiUpdateListener(OnEmojiUpdateListener listener) {
        onEmojiUpdateListener = listener;
    }

    static void notifyEmojiUpdate() {
        if (onEmojiUpdateListener != null) {
            onEmojiUpdateListener.onEmojiUpdate();
        }
    }
}
