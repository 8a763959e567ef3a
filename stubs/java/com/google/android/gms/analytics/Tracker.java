// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics), which is not served:
// hits are dropped, nothing is sent or stored.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public void setScreenName(String screenName) {
    }

    /**
     * Drops the hit, which the library sends.
     */
    public void send(Map<String, String> params) {
    }
}
