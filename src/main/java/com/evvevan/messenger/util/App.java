/*
 * Runs once at process start to set up preferences, messaging, contacts, emoji, GIF search and
 * attribution tracking, and keeps the app-wide ContentResolver in a static field. It also handles
 * the prompt that asks the user to make this app the default SMS handler. That prompt is throttled
 * to once per period and launched through the system change-default intent, with its time
 * recorded. The user's answer is then tracked from the activity result.
 */
package com.evvevan.messenger.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import androidx.multidex.MultiDexApplication;

import com.appsflyer.AppsFlyerLib;
import com.miriria.mms.MmsApp;
import com.miriria.mms.MmsConfig;
import com.evvevan.messenger.R;
import com.evvevan.messenger.ServiceApp;
import com.evvevan.messenger.giphy.GiphyApiManager;
import com.evvevan.messenger.model.XmppContact;
import com.evvevan.messenger.ui.fragment.ConversationFragment;
import com.evvevan.messenger.ui.emoji.Emoji;
import com.evvevan.messenger.util.library.Utils;

public final class App extends MultiDexApplication {

    private static final String SCREEN_NAME = "Application started";

    private static ContentResolver contentResolver;

    @Override
    public void onCreate() {
        super.onCreate();
        // With readAgain set to false, the XML defaults are written only the first time, so values
        // the user has changed are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        // Cached statically so that getResolver works without a Context; it stays null until
        // onCreate runs.
        contentResolver = getContentResolver();
        Utils.init(this, false);
        MmsApp.init(this);

        ServiceApp.init();
        XmppContact.init();
        Emoji.fillEmojiCache();
        GiphyApiManager.init(this);

        AppsFlyerLib.setAppsFlyerKey(getString(R.string.appsflyer_dev_key));
        AppsFlyerLib.sendTracking(getApplicationContext());

        // The post-install check is deferred by 60 * 1000 = 60,000 ms, one minute after start-up.
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PostInstallEventsSender.sendPostInstallEventsIfNeeded();
            }
        }, 60 * 1000);

        GATracker.trackActivity(SCREEN_NAME);
    }

    public static ContentResolver getResolver() {
        return contentResolver;
    }

    public static void askDefaultSmsAppIfNeeded(Activity context, int messageType) {
        // The prompt appears only on KitKat and later, when the app is not the default SMS app,
        // and only for an SMS.
        if (Utils.hasKitKat() && !MmsConfig.isDefaultMessenger(Utils.getApp()) && messageType == ConversationFragment.MessageTypes.SMS) {
            long now = System.currentTimeMillis();
            // With the one-day period, a prompt last shown 20 hours ago gives 72,000,000 ms, which
            // is below 86,400,000, so nothing is shown.
            if (now - Prefs.getLastAskDefaultAppDialogTime() > Constants.ASK_DEFAULT_APP_DIALOG_PERIOD) {
                startAskDefaultSmsAppDialogActivity(context);
                GATracker.trackShowAskDefaultSmsAppEvent();
            }
        }
    }

    public static void startAskDefaultSmsAppDialogActivity(Activity context) {
        if (Utils.hasKitKat()) {
            // The time is saved before the dialog is launched, so the throttle counts the prompt
            // even if the user dismisses it.
            Prefs.setLastAskDefaultAppDialogTime();
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, Utils.getPackageName());
            context.startActivityForResult(intent, Constants.ASK_DEFAULT_APP_DIALOG_REQUEST_CODE);
        }
    }

    public static void askDefaultSmsAppDialogActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Constants.ASK_DEFAULT_APP_DIALOG_REQUEST_CODE) {
            // Each answer is counted only when the result code matches the actual default-app
            // state; any other combination is not tracked.
            if (resultCode == Activity.RESULT_OK && MmsConfig.isDefaultMessenger(Utils.getApp())) {
                GATracker.trackAskDefaultSmsAppYesEvent();
            } else if (resultCode == Activity.RESULT_CANCELED && !MmsConfig.isDefaultMessenger(Utils.getApp())) {
                GATracker.trackAskDefaultSmsAppNoEvent();
            }
        }
    }

    public static void setBadgeCount(int count) {
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        MmsApp.getMmsApp().onLowMemory();
    }
}
