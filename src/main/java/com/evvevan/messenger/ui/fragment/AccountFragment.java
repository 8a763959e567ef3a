/*
 * Account settings screen for a single account, which is passed in as a Parcelable argument. It
 * inflates an XMPP layout with server, port, resource and TLS fields, or a plain login and
 * password layout. An account with an empty name is treated as new: its fields are editable and a
 * submit button appears. For an existing account the fields are read-only and a delete button is
 * shown. Submitting validates the input, shows a progress dialog and saves through Accounts.
 * Account state callbacks, received only while the fragment is resumed, dismiss that dialog and
 * then either leave the screen and reload contacts through the host activity, or show an error
 * toast.
 */
package com.evvevan.messenger.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Optional;

import com.devspark.robototextview.widget.RobotoCheckBox;
import com.devspark.robototextview.widget.RobotoEditText;
import com.devspark.robototextview.widget.RobotoTextView;
import com.evvevan.messenger.R;
import com.evvevan.messenger.model.Account;
import com.evvevan.messenger.ui.adapter.TlsAdapter;
import com.evvevan.messenger.util.Accounts;
import com.evvevan.messenger.util.AppsFlyer;
import com.evvevan.messenger.util.Constants;
import com.evvevan.messenger.util.CustomizationUtil;
import com.evvevan.messenger.util.Dialogs;
import com.evvevan.messenger.util.GATracker;
import com.evvevan.messenger.util.Prefs;
import com.evvevan.messenger.util.library.Fragments;
import com.evvevan.messenger.util.library.Res;
import com.evvevan.messenger.util.library.Toasts;
import com.evvevan.messenger.util.library.Utils;
import com.evvevan.messenger.xmpp.XmppAccountConfiguration;
import com.evvevan.messenger.xmpp.XmppSecurityMode;
import com.evvevan.messenger.xmpp.account.AccountConfiguration;
import com.evvevan.messenger.xmpp.util.AccountsDatabaseWrapper;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The Account Settings screen.
 */
public class AccountFragment extends Fragment implements Accounts.OnAccountStateChangedListener , TextWatcher {

    /**
     * Name reported to GATracker each time the view is created.
     */
    private static final String SCREEN_NAME = "AccountScreen";

    /**
     * Bundle key under which newInstance stores the account; onCreate refuses to run without it.
     */
    private static final String ARG_ACCOUNT = "arg_account";
    /**
     * Saved-state key that records whether the advanced XMPP options were visible, so a recreated
     * view can restore them.
     */
    private static final String ADVANCED_OPTIONS_SHOWN = "advanced_options_shown";

    @InjectView(R.id.login)
    EditText loginEditText;
    @InjectView(R.id.password)
    EditText passwordEditText;

    @InjectView(R.id.submit_container)
    CardView submitContainer;
    @InjectView(R.id.submit)
    Button submit;

    @InjectView(R.id.delete_container)
    CardView deleteContainer;

    // for xmpp account
    @InjectView(R.id.server)
    @Optional
    RobotoEditText serverEditText;
    /**
     * The fields marked Optional exist only in the XMPP layout and stay null when the other layout
     * is inflated.
     */
    @InjectView(R.id.port)
    @Optional
    RobotoEditText portEditText;
    @InjectView(R.id.resource)
    @Optional
    RobotoEditText resourceEditText;
    @InjectView(R.id.advanced_options_container)
    @Optional
    View advancedOptions;
    @InjectView(R.id.advanced_options)
    @Optional
    RobotoTextView showHideAdvancedOptions;
    @InjectView(R.id.username_without_domain_usage)
    @Optional
    RobotoCheckBox userNameWithoutDomain;
    @InjectView(R.id.tls_title)
    @Optional
    RobotoTextView tlsTitle;
    @InjectView(R.id.tls_spinner)
    @Optional
    Spinner tlsSpinner;

    /**
     * Forwards account state changes to onConnected and onError; it is registered in onResume and
     * unregistered in onPause.
     */
    private final Accounts.AccountStateReceiver accountStateReceiver = new Accounts.AccountStateReceiver(this);

    /**
     * Both dialogs are created on first use and then reused, so dismiss acts on the same instance
     * that was shown.
     */
    private DialogFragment connectDialog;
    private DialogFragment confirmDeleteDialog;

    /**
     * The host activity, set in onAttach and cleared in onDetach; it is used to restart the
     * contacts loader after a successful connection.
     */
    private LoaderInitializer loaderInitializer;

    /**
     * Used through ordinal() as a spinner position, which works because createAdapter lists the
     * modes in values() order.
     */
    private static final XmppSecurityMode DEFAULT_SECURITY_MODE = XmppSecurityMode.enabled;
    /**
     * 5222 is the standard XMPP client port.
     */
    private static final int DEFAULT_PORT = 5222;
    private static final String DEFAULT_RESOURCE = "Messenger for Android";

    private Account account;

    public static AccountFragment newInstance(Account account) {
        final AccountFragment fragment = new AccountFragment();
        final Bundle args = new Bundle();
        args.putParcelable(ARG_ACCOUNT, account);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Any host that does not implement LoaderInitializer fails here with a message naming
            // the activity.
            loaderInitializer = (LoaderInitializer) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getLocalClassName() + " should implement " + LoaderInitializer.class);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Precondition: the fragment must be created through newInstance or with an equivalent
        // argument Bundle.
        if (getArguments() == null || !getArguments().containsKey(ARG_ACCOUNT)) {
            throw new IllegalArgumentException(AccountFragment.class.getSimpleName() + " fragment must contain " +
                    Account.class.getSimpleName() + " parcelable.");
        }
        account = getArguments().getParcelable(ARG_ACCOUNT);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        GATracker.trackActivity(SCREEN_NAME);

        final String login = account.name;
        // An empty account name means a new account is being created; this flag drives editability
        // and which buttons are shown.
        final boolean isNoAccount = Utils.isEmpty(login);
        final View view;
        final int customTextColor = Prefs.getCustomTextColor();
        final int secondaryTextColor = CustomizationUtil.getSecondaryTextColor();
        final int hintTextColor = CustomizationUtil.getHintTextColor();

        if (account.type == Accounts.Type.XMPP) {
            view = inflater.inflate(R.layout.fragment_account_xmpp, container, false);
            // Injection must come before any field access below, because the fields are null until
            // then.
            ButterKnife.inject(this, view);
            CustomizationUtil.updateTextColor(customTextColor, hintTextColor, serverEditText, portEditText,
                    resourceEditText, showHideAdvancedOptions);
            // The XMPP layout is expected to contain these views, since they are used here without
            // null checks.
            userNameWithoutDomain.setTextColor(secondaryTextColor);
            tlsTitle.setTextColor(secondaryTextColor);
            final XmppAccountConfiguration configuration = (XmppAccountConfiguration) account.configuration;

            tlsSpinner.setAdapter(createAdapter());
            // New accounts, or accounts without a stored configuration, get default TLS mode, port
            // and resource with the server left empty; otherwise every field is filled from the
            // configuration.
            if (isNoAccount || configuration == null) {
                tlsSpinner.setSelection(DEFAULT_SECURITY_MODE.ordinal());
                portEditText.setText(String.valueOf(DEFAULT_PORT));
                resourceEditText.setText(DEFAULT_RESOURCE);
            } else {
                serverEditText.setText(configuration.getServer());
                tlsSpinner.setSelection(configuration.getSecurityMode().ordinal());
                portEditText.setText(String.valueOf(configuration.getPort()));
                resourceEditText.setText(configuration.getResource());
            }

            // Advanced-option visibility is restored only on recreation; on a fresh view the
            // layout's own initial visibility applies.
            if (savedInstanceState != null) {
                if (savedInstanceState.getBoolean(ADVANCED_OPTIONS_SHOWN, false)) {
                    advancedOptions.setVisibility(View.VISIBLE);
                    showHideAdvancedOptions.setText(Res.getString(R.string.xmpp_advanced_hide));
                } else {
                    advancedOptions.setVisibility(View.GONE);
                    showHideAdvancedOptions.setText(Res.getString(R.string.xmpp_advanced_show));
                }
            }
        } else {
            view = inflater.inflate(R.layout.fragment_account, container, false);
            ButterKnife.inject(this, view);
        }
        CustomizationUtil.updateTextColor(customTextColor, hintTextColor, loginEditText, passwordEditText);
        prepareActionBar();

        // Credentials can be edited only while creating an account.
        loginEditText.setEnabled(isNoAccount);
        passwordEditText.setEnabled(isNoAccount);

        // The null check inside the helper lets the same call work for the non-XMPP layout, where
        // these fields are null.
        changeEnabledStateForNotNull(isNoAccount, serverEditText, portEditText, resourceEditText,
                userNameWithoutDomain, tlsSpinner);

        // fill input and submit if no accounts
        if (Utils.isEmpty(login)) {
            // Each watched field runs afterTextChanged, which re-enables submit once the required
            // fields are filled.
            loginEditText.addTextChangedListener(this);
            passwordEditText.addTextChangedListener(this);

            if (account.type == Accounts.Type.XMPP) {
                serverEditText.addTextChangedListener(this);
            }

            // Submit starts disabled because all inputs are empty at this point.
            submit.setEnabled(false);
            submitContainer.setVisibility(View.VISIBLE);
            deleteContainer.setVisibility(View.GONE);
        } else {
            submitContainer.setVisibility(View.GONE);
            deleteContainer.setVisibility(View.VISIBLE);

            loginEditText.setText(login);
            // The stored password is not loaded; a fixed placeholder string is shown in the
            // disabled field.
            passwordEditText.setText("password");
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the XMPP layout has this view, so nothing is saved for the other layout.
        if (advancedOptions != null) {
            outState.putBoolean(ADVANCED_OPTIONS_SHOWN, advancedOptions.getVisibility() == View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Accounts.register(accountStateReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        Accounts.unregister(accountStateReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        loaderInitializer = null;
    }

    private void prepareActionBar() {
        // The host must be an AppCompatActivity, or this cast throws.
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        final ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar != null) {
            // A new account has no name yet, so its type name is used as the title instead.
            setActionBarTitle(actionBar, TextUtils.isEmpty(account.name) ? Accounts.getTypeName(account.type) : account.name);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(CustomizationUtil.getBackButtonIcon());
        }
    }

    private void setActionBarTitle(ActionBar actionbar, String accountName) {
        actionbar.setTitle(accountName);
    }

    @OnClick(R.id.submit)
    public void onSubmit() {
        // Input is trimmed, so a login consisting only of spaces counts as empty and fails
        // validation.
        final String login = loginEditText.getText().toString().trim();
        final String password = passwordEditText.getText().toString().trim();

        if (!isInputValid(login, password)) {
            return;
        }

        if (!Utils.hasInternetConnection()) {
            Toasts.showLong(R.string.notification_network_problem);
            return;
        }

        final int appType = account.type;

        // Accounts that are not custom XMPP are saved from login and password alone. Custom XMPP
        // accounts also need the server, resource, TLS mode and port fields.
        if (!Accounts.isCustomXmppAccount(appType)) {
            Dialogs.show(getConnectDialog(), getFragmentManager(), null);
            Accounts.saveAccount(account, login, password);
        } else {
            AppsFlyer.sendAccountRegistrationEvent();

            final String server = serverEditText.getText().toString();
            final String resource = resourceEditText.getText().toString();
            // Spinner positions match XmppSecurityMode.values() indices, because createAdapter
            // fills the spinner in that same order.
            final XmppSecurityMode securityMode = XmppSecurityMode.values()[tlsSpinner.getSelectedItemPosition()];
            int port;
            try {
                port = Integer.valueOf(portEditText.getText().toString());
            } catch (NumberFormatException e) {
                // an empty or non-numeric port fails the validation below
                port = -1;
            }

            // If validation fails, for example when port text "abc" becomes -1, the method returns
            // without showing a dialog or saving.
            if (isCustomXmppParametersValid(server, resource, securityMode, port)) {
                final AccountConfiguration configuration = Accounts.getConfiguration(appType, server, login, password);

                // The checkbox value is passed negated, so a checked box passes false.
                Accounts.appendCustomXmppParameters((XmppAccountConfiguration) configuration,
                        resource, securityMode, port, !userNameWithoutDomain.isChecked());

                // The dialog is shown before saving so the state callbacks always have a visible
                // dialog to dismiss.
                Dialogs.show(getConnectDialog(), getFragmentManager(), null);
                Accounts.saveAccount(Accounts.updateAccountLogin(account, login), configuration);
            }
        }
    }

    @OnClick(R.id.delete)
    public void onDelete() {
        Dialogs.show(getConfirmDeleteDialog(), getFragmentManager(), null);
    }

    @Nonnull
    private ArrayAdapter<String> createAdapter() {
        final List<String> spinnerArray = new ArrayList<String>();

        // Spinner positions follow the enum order, and both the selection code and onSubmit rely
        // on that.
        for (XmppSecurityMode securityMode : XmppSecurityMode.values()) {
            spinnerArray.add(getString(securityMode.getNameResId()));
        }

        final ArrayAdapter<String> adapter = new TlsAdapter(getActivity(),
                android.R.layout.simple_spinner_item, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        return adapter;
    }

    @OnClick(R.id.advanced_options)
    @Optional
    public void toggleAdvancedOptions() {
        // The view's current visibility is the only state for the toggle; the label text is
        // switched to match it.
        if (advancedOptions.getVisibility() == View.GONE) {
            advancedOptions.setVisibility(View.VISIBLE);
            showHideAdvancedOptions.setText(Res.getString(R.string.xmpp_advanced_hide));
        } else {
            advancedOptions.setVisibility(View.GONE);
            showHideAdvancedOptions.setText(Res.getString(R.string.xmpp_advanced_show));
        }
    }

    private boolean isInputValid(String login, String password) {
        return !TextUtils.isEmpty(login) && !TextUtils.isEmpty(password);
    }

    private boolean isCustomXmppParametersValid(String server, String resource, XmppSecurityMode securityMode, int port) {
        // Only negative ports are rejected, so 0 or any positive number passes this check.
        return !TextUtils.isEmpty(server) && !TextUtils.isEmpty(resource) &&
                securityMode != null && port >= 0;
    }

    /**
     * Applies the same enabled state to every non-null view; null entries are skipped.
     */
    private void changeEnabledStateForNotNull(boolean isNoAccount, View... views) {
        for (View view : views) {
            if (view != null) {
                view.setEnabled(isNoAccount);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean handled;
        final int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // The action bar's up arrow acts as the back button.
                getActivity().onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private DialogFragment getConnectDialog() {
        if (connectDialog == null) {
            // The dialog title is resolved once, when the dialog is created.
            connectDialog = Dialogs.IndeterminateProgress.get(Res.getString(R.string.account_progress_dialog_title));
        }
        return connectDialog;
    }

    private DialogFragment getConfirmDeleteDialog() {
        if (confirmDeleteDialog == null) {
            // Built for the account held when first requested; later calls return that same
            // dialog.
            confirmDeleteDialog = Dialogs.ConfirmDeleteAccount.get(account);
        }
        return confirmDeleteDialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Null checks guard against the views having been cleared already.
        if (loginEditText != null) {
            Utils.hideKeyboard(loginEditText);
        }
        if (passwordEditText != null) {
            Utils.hideKeyboard(passwordEditText);
        }

        // Clears the injected view references so the fragment does not keep the destroyed view
        // hierarchy.
        ButterKnife.reset(this);
    }

    @Override
    public void onConnected(int appType, String login) {
        // On success the progress dialog closes, this screen leaves the back stack and contacts
        // are reloaded.
        Dialogs.dismiss(getConnectDialog());
        Fragments.popBackStack(getActivity().getSupportFragmentManager());
        restartLoader();
    }

    @Override
    public void onError(int appType, String login, int errorCode, String errorMessage, Parcelable configuration) {
        Dialogs.dismiss(getConnectDialog());
        // Every error is reported as an authentication failure; the error code and message are not
        // shown.
        Toasts.showShort(R.string.xmpp_error_authentication);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // All required fields are checked on every change, whichever field triggered it. XMPP
        // accounts also need a server, so a login and password with an empty server keep submit
        // disabled.
        boolean isDisabled = TextUtils.isEmpty(loginEditText.getText()) ||
                TextUtils.isEmpty(passwordEditText.getText());
        if (account.type == Accounts.Type.XMPP) {
            isDisabled = isDisabled || TextUtils.isEmpty(serverEditText.getText());
        }
        submit.setEnabled(!isDisabled);
    }

    private void restartLoader() {
        // The contacts loader restarts only if at least one account is online.
        if (AccountsDatabaseWrapper.getInstance().hasOnlineAccounts()) {
            loaderInitializer.restartLoader(Constants.LOADER_MESSENGER_CONTACTS);
        }
    }
}
