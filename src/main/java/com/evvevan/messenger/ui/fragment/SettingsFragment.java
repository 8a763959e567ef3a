/*
 * Builds the settings screen from the preferences resource and keeps two entries current. The
 * default SMS app entry is refreshed on every resume, so its title, summary and click action
 * follow the current default. The desktop-delivery list is filled from the device's Google
 * accounts once the view exists, and the chosen address is stored through Prefs.
 */
package com.evvevan.messenger.ui.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miriria.mms.MmsConfig;
import com.evvevan.messenger.R;
import com.evvevan.messenger.util.App;
import com.evvevan.messenger.util.GATracker;
import com.evvevan.messenger.util.Prefs;
import com.evvevan.messenger.util.library.Res;
import com.evvevan.messenger.util.library.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * user settings fragment for prefs screen
 */

public class SettingsFragment extends PreferenceFragment {

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findPreference lookups made in onViewCreated and onResume.
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the action bar title each time the view is created, before the list is inflated.
        prepareActionBar();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateDefaultSmsAppSetting();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupIncomingMessagesOnDesktopPreference();
    }

    private void updateDefaultSmsAppSetting() {

        Preference defaultSmsApp = findPreference(getString(R.string.pref_key_default_sms_app));
        // Only when Utils.hasKitKat() is true is the entry shown. The title and summary say
        // whether this app is the default, and the summary ends with the name of the current
        // default app.
        if (Utils.hasKitKat()) {
            final boolean isDefault = MmsConfig.isDefaultMessenger(getActivity());
            String title;
            String defaultSmsName;

            if (isDefault) {
                title = Res.getString(R.string.pref_title_default_sms_app_title);
                defaultSmsName = Res.getString(R.string.app_name);
            } else {
                title = Res.getString(R.string.pref_title_default_sms_app_title_set);
                CharSequence name = MmsConfig.getDefaultMessengerName(getActivity());
                // A null name leaves the summary ending in a bare space instead of failing.
                defaultSmsName = name == null ? "" : name.toString();
            }
            defaultSmsApp.setTitle(title);
            defaultSmsApp.setSummary(Res.getString(R.string.pref_summary_default_sms_app_summary)
                    + " " + defaultSmsName);

            // isDefault is captured at the last onResume, so a click acts on that state. If this
            // app is the default, the click opens the wireless settings screen; otherwise it shows
            // the ask-default dialog and records an event.
            defaultSmsApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (isDefault) {
                        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        startActivity(intent);
                    } else {
                        App.startAskDefaultSmsAppDialogActivity(getActivity());
                        GATracker.trackShowSettingAskDefaultSmsAppEvent();
                    }
                    return true;
                }
            });
        } else if (defaultSmsApp != null){
            PreferenceScreen root = (PreferenceScreen) findPreference(getString(R.string.pref_key_root));
            root.removePreference(defaultSmsApp);
        }
    }

    private void prepareActionBar() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.action_settings);
        }
    }

    private void setupIncomingMessagesOnDesktopPreference() {

        final ListPreference incomingMessagesOnDesktop = (ListPreference) findPreference(Res.getString(R.string.pref_key_mobile_to_pc));
        List<CharSequence> optionsList = new ArrayList<>();

        // Only accounts of type "com.google" become choices.
        Account[] accounts = AccountManager.get(getActivity()).getAccountsByType("com.google");

        // The choices are each account name followed by the disabled label, with entries and
        // values identical, so the stored value is the shown text. Two accounts a and b give [a,
        // b, Disabled].
        if (accounts.length != 0) {
            for (Account account : accounts) {
                optionsList.add(account.name);
            }
            optionsList.add(getString(R.string.pref_summary_disabled));

            CharSequence[] optionsArray = new CharSequence[optionsList.size()];

            optionsList.toArray(optionsArray);
            incomingMessagesOnDesktop.setEntries(optionsArray);
            incomingMessagesOnDesktop.setEntryValues(optionsArray);
            // With no stored address, the first account becomes the default.
            if (TextUtils.isEmpty(Prefs.getIncomingMessagesOnDesktopAddress())) {
                Prefs.putIncomingMessagesOnDesktopAddress(accounts[0].name);
            }
        } else {
            // With no accounts, the list is disabled and the disabled label is stored as the
            // address.
            incomingMessagesOnDesktop.setSummary(getString(R.string.pref_summary_disabled));
            incomingMessagesOnDesktop.setEnabled(false);
            Prefs.putIncomingMessagesOnDesktopAddress(getString(R.string.pref_summary_disabled));
        }

        // The summary and selected value both show whatever address Prefs now holds.
        String current = Prefs.getIncomingMessagesOnDesktopAddress();
        incomingMessagesOnDesktop.setSummary(current);
        incomingMessagesOnDesktop.setValue(current);

        incomingMessagesOnDesktop.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean result = false;
                if (newValue instanceof String) {
                    String value = (String) newValue;
                    incomingMessagesOnDesktop.setSummary(value);
                    result = true;
                }
                return result;
            }
        });
    }
}
