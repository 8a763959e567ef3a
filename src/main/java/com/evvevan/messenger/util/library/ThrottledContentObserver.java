package com.evvevan.messenger.util.library;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

/**
 * A content observer that tells of every change at once ({@link Callback#onChange()}) and fires
 * ({@link Callback#fire()}) at most once per throttle window, after the window has passed.
 */
public class ThrottledContentObserver extends ContentObserver {

    public interface Callback {
        void fire();

        void onChange();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Callback callback;
    private final long throttleMillis;
    private boolean pending;

    private final Runnable fireRunnable = new Runnable() {
        @Override
        public void run() {
            // Cleared before fire() so that a change arriving during fire() opens a new window.
            pending = false;
            callback.fire();
        }
    };

    public ThrottledContentObserver(Callback callback, long throttleMillis) {
        super(null);
        this.callback = callback;
        this.throttleMillis = throttleMillis;
    }

    @Override
    public void onChange(boolean selfChange) {
        callback.onChange();
        // onChange may arrive on any thread, because super(null) gives no handler. The flag is
        // read and set only on the main thread, so all changes in one window lead to a single
        // fire(), throttleMillis after the first of them.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!pending) {
                    pending = true;
                    handler.postDelayed(fireRunnable, throttleMillis);
                }
            }
        });
    }
}
