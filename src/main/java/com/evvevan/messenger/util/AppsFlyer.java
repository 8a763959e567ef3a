/*
 * Sends AppsFlyer tracking events; the engaged event goes out at most once, because a stored flag
 * is set right after the first send.
 */
package com.evvevan.messenger.util;

import com.appsflyer.AppsFlyerLib;
import com.evvevan.messenger.util.library.Utils;

public class AppsFlyer {

    public static void sendAccountRegistrationEvent() {
        AppsFlyerLib.sendTrackingWithEvent(Utils.getApp(), "registration", "");
    }

    public static void sendEngagedEventIfNeeded() {
        if (!Prefs.isEngaged()) {
            AppsFlyerLib.sendTrackingWithEvent(Utils.getApp(), "engaged", "10");
            Prefs.setEngaged();
        }
    }
}
