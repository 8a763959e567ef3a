/*
 * Decides when to ask for a rating from counters kept in preferences: launches, the first launch
 * time, sent messages, a crash flag, a don't-show flag and the last seen version code. The setters
 * return this and must all run before init, which reads the fields once; init records the launch,
 * applies the upgrade reset and then shows either the chooser or the rate dialog through Dialogs.
 * The getDefault methods build the AlertDialogs whose buttons end the prompt for good or restart
 * the counts through reset. A CrashWatcher installed as the default uncaught exception handler
 * sets the crash flag.
 */
package com.evvevan.messenger.rateus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import androidx.fragment.app.FragmentActivity;

import com.evvevan.messenger.R;
import com.evvevan.messenger.util.Dialogs;
import com.evvevan.messenger.util.library.L;
import com.evvevan.messenger.util.library.PrefUtils;
import com.evvevan.messenger.util.library.Res;
import com.evvevan.messenger.util.library.Utils;

/**
 * Asks the user to rate the app once it has been launched, used for some days and has sent
 * messages often enough. Counters live in the app's preferences.
 */
public class AppRate {

    /**
     * Preference keys; reset clears the counters and the crash flag but not the don't-show or
     * version keys.
     */
    private static final String KEY_LAUNCHES = "app_rate_launches";
    private static final String KEY_FIRST_LAUNCH = "app_rate_first_launch";
    private static final String KEY_SENT_MESSAGES = "app_rate_sent_messages";
    private static final String KEY_DONT_SHOW = "app_rate_dont_show";
    private static final String KEY_CRASHED = "app_rate_crashed";
    private static final String KEY_VERSION = "app_rate_version";

    /**
     * Milliseconds in a day, for turning minDaysUntilPrompt into a time span.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final FragmentActivity activity;

    /**
     * When false, a recorded crash blocks the prompt until reset clears the flag.
     */
    private boolean showIfAppHasCrashed = true;
    private boolean resetOnAppUpgrade;
    /**
     * The three minimums start at 0, and a minimum of 0 never blocks the prompt.
     */
    private long minDaysUntilPrompt;
    private long minLaunchesUntilPrompt;
    private long minSentMessagesUntilPrompt;
    /**
     * Null until showDoYouLikeTheAppFlow sets it; then init shows the chooser instead of the rate
     * dialog.
     */
    private String feedbackEmail;

    public AppRate(FragmentActivity activity) {
        this.activity = activity;
    }

    public AppRate setShowIfAppHasCrashed(boolean showIfAppHasCrashed) {
        this.showIfAppHasCrashed = showIfAppHasCrashed;
        return this;
    }

    public AppRate setResetOnAppUpgrade(boolean resetOnAppUpgrade) {
        this.resetOnAppUpgrade = resetOnAppUpgrade;
        return this;
    }

    public AppRate setMinDaysUntilPrompt(long minDaysUntilPrompt) {
        this.minDaysUntilPrompt = minDaysUntilPrompt;
        return this;
    }

    public AppRate setMinLaunchesUntilPrompt(long minLaunchesUntilPrompt) {
        this.minLaunchesUntilPrompt = minLaunchesUntilPrompt;
        return this;
    }

    public AppRate setMinSentMessagesUntilPrompt(long minSentMessagesUntilPrompt) {
        this.minSentMessagesUntilPrompt = minSentMessagesUntilPrompt;
        return this;
    }

    /**
     * Starts with "do you like the app?": yes leads to the rate dialog, no to a feedback e-mail.
     */
    public AppRate showDoYouLikeTheAppFlow(String feedbackEmail) {
        this.feedbackEmail = feedbackEmail;
        return this;
    }

    /**
     * Counts this launch and shows the prompt when every minimum is reached.
     */
    public void init() {
        // Installed first so a crash anywhere after this point still sets the crash flag.
        watchCrashes();

        if (resetOnAppUpgrade) {
            int version = getVersionCode();
            // The current version is the default, so a first run without a stored version does not
            // count as an upgrade; stored 5 against current 6 resets the counts and clears the
            // don't-show flag.
            if (PrefUtils.getInt(KEY_VERSION, version) != version) {
                reset();
                PrefUtils.put(KEY_DONT_SHOW, false);
            }
            PrefUtils.put(KEY_VERSION, version);
        }

        // Counted before the checks, so this launch is included: with a minimum of 3 the prompt
        // can first show on the third launch.
        long launches = PrefUtils.getLong(KEY_LAUNCHES, 0L) + 1;
        PrefUtils.put(KEY_LAUNCHES, launches);
        long firstLaunch = PrefUtils.getLong(KEY_FIRST_LAUNCH, 0L);
        // Zero means no first launch is stored yet; the first call stores the current time.
        if (firstLaunch == 0L) {
            firstLaunch = System.currentTimeMillis();
            PrefUtils.put(KEY_FIRST_LAUNCH, firstLaunch);
        }

        // Any one condition stops the prompt. With a minimum of 2 days, 2 * DAY is 172800000 ms
        // since the first launch. Once all pass, the prompt shows on every launch until a button
        // sets the don't-show flag or restarts the counts.
        if (PrefUtils.getBool(KEY_DONT_SHOW, false)
                || (!showIfAppHasCrashed && PrefUtils.getBool(KEY_CRASHED, false))
                || launches < minLaunchesUntilPrompt
                || System.currentTimeMillis() - firstLaunch < minDaysUntilPrompt * DAY
                || PrefUtils.getLong(KEY_SENT_MESSAGES, 0L) < minSentMessagesUntilPrompt) {
            return;
        }

        Dialogs.show(feedbackEmail != null ? Dialogs.RateUsChooser.get(feedbackEmail) : Dialogs.RateIt.get(),
                activity.getSupportFragmentManager(), null);
    }

    /**
     * Reads the stored count and writes it back one higher; the caller calls it once per sent
     * message.
     */
    public void increaseSentMessagesCount() {
        PrefUtils.put(KEY_SENT_MESSAGES, PrefUtils.getLong(KEY_SENT_MESSAGES, 0L) + 1);
    }

    /**
     * A null title or message takes the default text.
     */
    public Dialog getDefaultDoYouLikeAppDialog(final String feedbackEmail, String title, String message) {
        // Neither button sets the don't-show flag here; that is left to the dialog each one opens.
        return new AlertDialog.Builder(activity)
                .setTitle(title != null ? title : Res.getString(R.string.rate_do_you_like_title))
                .setMessage(message != null ? message : Res.getString(R.string.rate_do_you_like_message))
                .setPositiveButton(R.string.rate_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Dialogs.show(Dialogs.RateIt.get(), activity.getSupportFragmentManager(), null);
                    }
                })
                .setNegativeButton(R.string.rate_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Dialogs.show(Dialogs.SendFeedback.get(feedbackEmail), activity.getSupportFragmentManager(), null);
                    }
                })
                .create();
    }

    /**
     * Rating opens the app's store page; "later" starts the counts again, "no" stops the prompt.
     */
    public Dialog getDefaultRateItDialog() {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_it_title)
                .setMessage(R.string.rate_it_message)
                .setPositiveButton(R.string.rate_it_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Set before opening the store page, so the prompt stays off even if no
                        // app can open the link.
                        PrefUtils.put(KEY_DONT_SHOW, true);
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Res.getString(R.string.google_play_link))));
                    }
                })
                .setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Puts launches and messages back to zero and the first launch to now, so
                        // every minimum must be met again.
                        reset();
                    }
                })
                .setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PrefUtils.put(KEY_DONT_SHOW, true);
                    }
                })
                .create();
    }

    /**
     * Writing opens an e-mail to the feedback address; either answer stops the prompt.
     */
    public Dialog getDefaultSendFeedbackDialog(final String feedbackEmail, String title, String message) {
        return new AlertDialog.Builder(activity)
                .setTitle(title != null ? title : Res.getString(R.string.send_feedback_title))
                .setMessage(message != null ? message : Res.getString(R.string.send_feedback_message))
                .setPositiveButton(R.string.send_feedback_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PrefUtils.put(KEY_DONT_SHOW, true);
                        // A mailto address with the app name as subject; a missing mail app ends
                        // in the catch of startActivity.
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", feedbackEmail, null));
                        intent.putExtra(Intent.EXTRA_SUBJECT, Res.getString(R.string.app_name));
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PrefUtils.put(KEY_DONT_SHOW, true);
                    }
                })
                .create();
    }

    /**
     * Starts the first-launch time at now rather than zero, so the days count from this moment.
     */
    private void reset() {
        PrefUtils.put(KEY_LAUNCHES, 0L);
        PrefUtils.put(KEY_FIRST_LAUNCH, System.currentTimeMillis());
        PrefUtils.put(KEY_SENT_MESSAGES, 0L);
        PrefUtils.put(KEY_CRASHED, false);
    }

    private void startActivity(Intent intent) {
        // Any exception from starting the activity, such as no app for the intent, is caught and
        // handed to L.e instead of leaving the click handler.
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            L.e(e);
        }
    }

    /**
     * Remembers an uncaught exception before the default handler ends the process.
     */
    private static void watchCrashes() {
        final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Without this check, repeated init calls would wrap a new watcher around the old one each
        // time.
        if (handler instanceof CrashWatcher) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(new CrashWatcher(handler));
    }

    private static final class CrashWatcher implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler next;

        CrashWatcher(Thread.UncaughtExceptionHandler next) {
            this.next = next;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // commit writes at once, before the previous handler runs, since the process may end
            // right after.
            PrefUtils.get().edit().putBoolean(KEY_CRASHED, true).commit();
            // Without a previous handler nothing more is done with the exception.
            if (next != null) {
                next.uncaughtException(thread, ex);
            }
        }
    }

    private int getVersionCode() {
        try {
            return activity.getPackageManager().getPackageInfo(Utils.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Version 0 when the package info cannot be found.
            return 0;
        }
    }
}
