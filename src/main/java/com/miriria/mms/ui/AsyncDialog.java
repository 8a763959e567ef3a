package com.miriria.mms.ui;

import android.app.Activity;

/**
 * Work for an activity off its main thread; the conversation screen only holds one and starts none.
 */
public class AsyncDialog {

    /**
     * Takes the activity but keeps no reference and does no work.
     */
    public AsyncDialog(Activity activity) {
    }
}
