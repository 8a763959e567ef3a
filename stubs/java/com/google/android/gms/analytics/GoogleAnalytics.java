// Stand-in for Google Analytics' GoogleAnalytics (com.google.android.gms.analytics), which is not served:
// hands out trackers that record nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        // The tracking id is ignored, unlike in the library.
        return new Tracker();
    }
}
