package com.miriria.mms.ui;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The messaging preferences.
 */
public class MessagingPreferenceActivity {
    /**
     * Preference key. Renaming it drops what users have already stored under the old key.
     */
    public static final String GROUP_MMS_MODE = "pref_key_mms_group_mms";

    /**
     * Whether a message to several recipients goes as one group MMS; on by default.
     */
    public static boolean getIsGroupMmsEnabled(Context context) {
        // The default is true, so the setting is on until the user turns it off.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(GROUP_MMS_MODE, true);
    }
}
