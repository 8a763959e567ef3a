// Stand-in for AppsFlyer's static AppsFlyerLib (com.appsflyer), which is not served:
// install and event tracking calls that send and record nothing.
package com.appsflyer;

import android.content.Context;

public class AppsFlyerLib {

    public static void setAppsFlyerKey(String key) {
    }

    public static void sendTracking(Context context) {
    }

    public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
    }
}
