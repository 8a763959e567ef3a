package com.evvevan.messenger.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the referrer that the store hands the app on install (com.android.vending.INSTALL_REFERRER),
 * which the FirstRun event of PostInstallEventsSender sends.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            Prefs.setReferrer(referrer);
        }
    }
}
