package com.evvevan.messenger.util.library;

import android.view.Gravity;
import android.widget.Toast;

/**
 * Toasts from anywhere: from a background thread they are posted to the main thread.
 */
public final class Toasts {

    private Toasts() {}

    public static void showShort(int textId) {
        showShort(Res.getString(textId));
    }

    public static void showShort(String text) {
        Toast.makeText(Utils.getApp(), text, Toast.LENGTH_SHORT).show();
    }

    public static void showLong(int textId) {
        showLong(Res.getString(textId));
    }

    public static void showLong(String text) {
        Toast.makeText(Utils.getApp(), text, Toast.LENGTH_LONG).show();
    }

    public static void showLongFromBackground(final int textId) {
        // Runs at once on the main thread, otherwise posted there, so a worker thread can call
        // this.
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLong(textId);
            }
        });
    }

    /**
     * A short toast whose top left corner is at x, y of the screen.
     */
    public static void showShortAt(int textId, int x, int y) {
        Toast toast = Toast.makeText(Utils.getApp(), textId, Toast.LENGTH_SHORT);
        // With TOP | LEFT, x and y are offsets from the screen's top left corner.
        toast.setGravity(Gravity.TOP | Gravity.LEFT, x, y);
        toast.show();
    }
}
