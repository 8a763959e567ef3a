/*
 * Fixed MMS size and image limits, plus checks of whether this app may write SMS on the running
 * Android version. The KitKat test drives the other checks: below it every app counts as
 * SMS-enabled, and there is no default SMS app to report.
 */
package com.miriria.mms;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Telephony;

/**
 * MMS limits and the default SMS app state.
 */
public class MmsConfig {
    /**
     * 300 KiB, which is 307200 bytes.
     */
    private static final int MAX_MESSAGE_SIZE = 300 * 1024;
    private static final int MAX_IMAGE_WIDTH = 640;
    private static final int MAX_IMAGE_HEIGHT = 480;
    private static final int MAX_SIZE_SCALE_FOR_PENDING_MMS = 4;

    public static int getMaxMessageSize() {
        return MAX_MESSAGE_SIZE;
    }

    public static int getMaxImageWidth() {
        return MAX_IMAGE_WIDTH;
    }

    public static int getMaxImageHeight() {
        return MAX_IMAGE_HEIGHT;
    }

    public static int getMaxSizeScaleForPendingMmsAllowed() {
        return MAX_SIZE_SCALE_FOR_PENDING_MMS;
    }

    public static boolean isBeforeKitkat() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
    }

    /**
     * Before KitKat every app may write the SMS store; from KitKat on only the default SMS app.
     */
    public static boolean isSmsEnabled(Context context) {
        return isBeforeKitkat() || isDefaultMessenger(context);
    }

    public static boolean isDefaultMessenger(Context context) {
        // The version test short-circuits first, because Telephony.Sms.getDefaultSmsPackage exists
        // only from KitKat on. If no default app is set the call returns null, and equals on the
        // package name then gives false.
        return !isBeforeKitkat() && context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
    }

    /**
     * Label of the default SMS app, or null when there is none.
     */
    public static String getDefaultMessengerName(Context context) {
        // Before KitKat the lookup is skipped and the method returns null.
        String packageName = isBeforeKitkat() ? null : Telephony.Sms.getDefaultSmsPackage(context);
        if (packageName == null) {
            return null;
        }
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return String.valueOf(pm.getApplicationLabel(info));
        } catch (PackageManager.NameNotFoundException e) {
            // If the package can't be resolved, the result is still non-null: the package name
            // stands in for the label.
            return packageName;
        }
    }
}
