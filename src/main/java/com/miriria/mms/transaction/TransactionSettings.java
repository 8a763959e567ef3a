package com.miriria.mms.transaction;

import android.content.Context;

/**
 * MMSC and proxy of the carrier's MMS APN: the MMS library's TransactionSettings.
 */
public class TransactionSettings extends com.android.mms.transaction.TransactionSettings {
    /**
     * All reading of the APN's settings happens in the library constructor.
     */
    public TransactionSettings(Context context, String apnName) {
        super(context, apnName);
    }
}
