/*
 * Holds the Application and debug flag that init stores, which getApp, getPackageName,
 * hasInternetConnection and getScreenRotation read, so init must run before any of them. A Handler
 * bound to the main looper backs runOnUiThread and its delayed and cancel forms. The other methods
 * hold no state: they check the API level and empty text, and help with the keyboard, the
 * clipboard, view drawing and layout, and screen rotation.
 */
package com.evvevan.messenger.util.library;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;


/**
 * The application object, the main thread and small checks used across the app.
 */
public final class Utils {

    /** Rotation codes of {@link #getScreenRotation()}. */
    public static final int ROTATION_PORTRAIT = 123;
    public static final int ROTATION_LANDSCAPE = 124;
    public static final int ROTATION_REVERSE_PORTRAIT = 125;
    public static final int ROTATION_REVERSE_LANDSCAPE = 126;

    /**
     * Null until init runs, so getPackageName, hasInternetConnection and getScreenRotation throw
     * NullPointerException if they are called earlier.
     */
    private static Application app;
    private static boolean debug;
    /**
     * Made when the class loads and bound to the main looper, so its posts run on the UI thread
     * whatever thread posts them. Because every post goes through this one handler,
     * cancelRunOnUiThread can remove what either runOnUiThread posted.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private Utils() {}

    /**
     * Each call replaces both values, and nothing checks that it has been called.
     */
    public static void init(Application application, boolean isDebug) {
        app = application;
        debug = isDebug;
    }

    public static Application getApp() {
        return app;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static String getPackageName() {
        return app.getPackageName();
    }

    /**
     * Both null and "" count as empty. A string of spaces does not.
     */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean hasJellyBeanMr1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean hasInternetConnection() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // If the service is missing or there is no active network, the result is false instead of
        // an exception.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void runOnUiThread(Runnable runnable) {
        // On the main thread the runnable runs before this method returns. From any other thread
        // it is only queued, so the caller cannot rely on its effects right after the call.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    /**
     * Always posts, even from the main thread, so a delay of 0 still runs after the current
     * message.
     */
    public static void runOnUiThread(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    /**
     * Removes only queued posts of this same Runnable instance. A runnable that is already running
     * or has finished is not affected.
     */
    public static void cancelRunOnUiThread(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    public static void showKeyboard(View view) {
        // Focus comes first so the input method has a view to attach to.
        view.requestFocus();
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void copyToClipboard(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
    }

    /**
     * Runs the runnable once, just before the view is next drawn; the frame is drawn or skipped as
     * drawThisFrame says.
     */
    public static void doOnPreDraw(final View view, final boolean drawThisFrame, final Runnable runnable) {
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed before the runnable runs, so it runs once even if it causes another draw
                // pass.
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                runnable.run();
                // Returning false cancels this frame, so views the runnable changed are not drawn
                // in their old state.
                return drawThisFrame;
            }
        });
    }

    /**
     * Runs the runnable once the view has been laid out: at once if it already is.
     */
    public static void doAfterLayout(final View view, final Runnable runnable) {
        // A width or height of 0 counts as not laid out yet, so the runnable waits for the next
        // global layout.
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            runnable.run();
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the runnable runs only once and not on every later layout pass.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                runnable.run();
            }
        });
    }

    public static int getScreenRotation() {
        WindowManager manager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Surface.ROTATION_90 gives ROTATION_LANDSCAPE. ROTATION_0 and any value not listed fall
        // through to ROTATION_PORTRAIT.
        switch (manager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return ROTATION_LANDSCAPE;
            case Surface.ROTATION_180:
                return ROTATION_REVERSE_PORTRAIT;
            case Surface.ROTATION_270:
                return ROTATION_REVERSE_LANDSCAPE;
            default:
                return ROTATION_PORTRAIT;
        }
    }
}
