package com.miriria.mms;

import android.app.Application;

import com.miriria.mms.data.Contact;
import com.miriria.mms.util.DraftCache;

/**
 * The phone messaging part of the application: holds the application and sets up the caches the
 * messaging classes share.
 */
public class MmsApp {
    private static MmsApp sMmsApp;

    private final Application application;

    private MmsApp(Application application) {
        this.application = application;
    }

    /**
     * Must run before getApplication, getMmsApp or Contact is used. Each call replaces the
     * instance and registers another contact observer.
     */
    public static void init(Application application) {
        sMmsApp = new MmsApp(application);
        Contact.init(application);
        DraftCache.init(application);
    }

    public static Application getApplication() {
        // Throws NullPointerException if init has not run.
        return sMmsApp.application;
    }

    public static MmsApp getMmsApp() {
        return sMmsApp;
    }

    /**
     * Only the contact cache is dropped. Entries are looked up again on the next Contact.get.
     */
    public void onLowMemory() {
        Contact.clearCache();
    }
}
