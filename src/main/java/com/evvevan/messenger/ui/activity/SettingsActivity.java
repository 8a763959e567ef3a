/*
 * Hosts the settings screens as platform fragments in one container. SettingsFragment is added
 * first. A preference click naming the default messages editor or the customization screen
 * replaces it and adds a back-stack entry, so back returns to the list. Color choices from the
 * customization screen are written straight to Prefs. Activity results go to the app-wide default
 * SMS dialog handling and then to the fragment in the container.
 */
package com.evvevan.messenger.ui.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.evvevan.messenger.R;
import com.evvevan.messenger.ui.fragment.CustomizationFragment;
import com.evvevan.messenger.ui.fragment.DefaultMessagesEditorFragment;
import com.evvevan.messenger.ui.fragment.SettingsFragment;
import com.evvevan.messenger.util.App;
import com.evvevan.messenger.util.GATracker;
import com.evvevan.messenger.util.Prefs;
import com.evvevan.messenger.util.library.L;

/**
 * A {@link androidx.appcompat.app.AppCompatActivity} implementation which handles creating necessary {@link Fragment}s from {@link
 * com.evvevan.messenger.ui.fragment.SettingsFragment} depending on
 * what item user chose.
 */
public class SettingsActivity extends AppCompatActivity implements PreferenceFragment.OnPreferenceStartFragmentCallback,
        CustomizationFragment.OnCustomizationChangedListener {

    private static final String SCREEN_NAME = "SettingsScreen";
    @InjectView(R.id.toolbar) Toolbar toolbar;

    /**
     * Launches settings from source {@link Activity}
     *
     * @param source activity which launches settings
     */
    public static void launch(Activity source) {
        source.startActivity(new Intent(source, SettingsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        GATracker.trackActivity(SCREEN_NAME);
        ButterKnife.inject(this);
        try {
            setSupportActionBar(toolbar);
            // Shows the up arrow; errors while setting up the toolbar are logged instead of
            // failing onCreate.
            prepareActionBar();
        } catch (Throwable t) {
            L.e(t);
        }

        // On recreation the fragment manager restores the container's fragment, so adding one here
        // again would stack a second SettingsFragment.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.settings_fragment_container, SettingsFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The up arrow behaves like back, popping a sub-screen before leaving the activity.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        App.askDefaultSmsAppDialogActivityResult(requestCode, resultCode, data);
        handleActivityResultByFragment(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Sub-screens are on the fragment back stack, so back first returns to the previous screen
        // and leaves settings only when the stack is empty.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {
        boolean hasHandled;
        // Only the two known fragment names are handled. Any other name, or none, returns false
        // and makes no transaction.
        Fragment fragment = getStartFragment(pref.getFragment());
        if (fragment != null) {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings_fragment_container, fragment)
                    .addToBackStack(null)
                    .commit();
            hasHandled = true;
        } else {
            hasHandled = false;
        }
        return hasHandled;
    }

    @Override
    public void onToolbarColorSelected(int primary, int darkPrimary, boolean dark) {
        Prefs.setCustomPrimaryColor(primary);
        Prefs.setCustomDarkPrimaryColor(darkPrimary);
        Prefs.setCustomIsDark(dark);
    }

    @Override
    public void onBackgroundColorSelected(int color) {
        Prefs.setCustomBackgroundColor(color);
        // Choosing a plain background color removes any custom background image.
        Prefs.setCustomBackgroundImage(null);
    }

    @Override
    public void onToolbarTextColorSelected(int color) {
        Prefs.setCustomToolbarTextColor(color);
    }

    @Override
    public void onTextColorSelected(int color) {
        Prefs.setCustomTextColor(color);
    }

    @Override
    public void onReset() {
        // do nothing
    }

    private void prepareActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Matches by canonical class name; a null name matches neither and yields null.
     */
    private Fragment getStartFragment(String fragmentName) {
        Fragment fragment = null;
        if (DefaultMessagesEditorFragment.class.getCanonicalName().equals(fragmentName)) {
            fragment = DefaultMessagesEditorFragment.newInstance();
        } else if (CustomizationFragment.class.getCanonicalName().equals(fragmentName)) {
            fragment = CustomizationFragment.newInstance();
        }
        return fragment;
    }

    /**
     * Only the fragment shown in the container gets the result, and nothing happens when the
     * container is empty.
     */
    private void handleActivityResultByFragment(int requestCode, int resultCode, Intent data) {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.settings_fragment_container);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
