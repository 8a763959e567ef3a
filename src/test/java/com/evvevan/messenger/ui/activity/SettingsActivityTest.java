package com.evvevan.messenger.ui.activity;

import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Telephony;

import com.evvevan.messenger.R;
import com.evvevan.messenger.util.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** Open Settings: the default-SMS row tells the state and asks to become it; the popup switch is kept. */
    @Test
    public void defaultSmsRowAndPopupSwitch() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_fragment_container);

        Preference defaultSms = settings.findPreference(activity.getString(R.string.pref_key_default_sms_app));
        // The app is not yet the default, so the row shows the "set" title.
        assertEquals(activity.getString(R.string.pref_title_default_sms_app_title_set), defaultSms.getTitle());
        click(settings, defaultSms);
        // The row asks through startActivityForResult, not a plain start.
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, ask.getAction());
        assertEquals(activity.getPackageName(), ask.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));

        org.robolectric.shadows.ShadowTelephony.ShadowSms.setDefaultSmsPackage(activity.getPackageName());
        // Pause and resume make the row re-read the default-SMS state.
        controller.pause().resume();
        assertEquals(activity.getString(R.string.pref_title_default_sms_app_title), defaultSms.getTitle());
        assertTrue(defaultSms.getSummary().toString().endsWith(activity.getString(R.string.app_name)));

        CheckBoxPreference popup = (CheckBoxPreference) settings.findPreference(activity.getString(R.string.pref_key_popup));
        // Popups are on by default.
        assertTrue(popup.isChecked());
        click(settings, popup);
        assertFalse(Prefs.isPopupsEnabled());

        controller.pause().stop().destroy();
        // A fresh activity shows that the unchecked state was stored, not just kept in the view.
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_fragment_container);
        assertFalse(((CheckBoxPreference) settings.findPreference(activity.getString(R.string.pref_key_popup))).isChecked());
    }

    /** A tap on a preference of the screen. */
    public static void click(PreferenceFragment fragment, Preference preference) {
        // The position is the item's index in the root adapter, which counts every list item; the
        // parent, view and id are unused here. Idling lets posted work from the click run.
        fragment.getPreferenceScreen().onItemClick(null, null, indexOf(fragment, preference), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int indexOf(PreferenceFragment fragment, Preference preference) {
        // Matches by identity, because the adapter items are the preference objects themselves.
        for (int i = 0; i < fragment.getPreferenceScreen().getRootAdapter().getCount(); i++) {
            if (fragment.getPreferenceScreen().getRootAdapter().getItem(i) == preference) {
                return i;
            }
        }
        // Fails with the preference's key when it is not on the screen.
        throw new AssertionError(preference.getKey());
    }
}
