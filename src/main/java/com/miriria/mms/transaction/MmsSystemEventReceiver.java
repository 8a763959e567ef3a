/*
 * Reuses the MMS library's system event receiver unchanged and adds one static check of whether
 * mobile data is switched on.
 */
package com.miriria.mms.transaction;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * The MMS library's MmsSystemEventReceiver, and whether mobile data, which MMS needs, is on.
 */
public class MmsSystemEventReceiver extends com.android.mms.transaction.MmsSystemEventReceiver {

    public static boolean getMobileDataEnabled(Context context) {
        // From Android O the telephony service reports the user's data switch directly. Earlier
        // releases fall back to whether the mobile network is available, and missing mobile
        // network info gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).isDataEnabled();
        }
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return info != null && info.isAvailable();
    }
}
