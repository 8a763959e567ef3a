package com.miriria.mms.ui;

import android.app.Activity;

/**
 * Runs work for an activity off its main thread.
 */
public class AsyncDialog {
    private final Activity mActivity;

    public AsyncDialog(Activity activity) {
        mActivity = activity;
    }
}
