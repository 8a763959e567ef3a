/*
 * Manages messaging accounts identified by the integer codes in Type: it maps each code to a
 * realm, a configuration, a display name and an icon, and runs save, disable, connect and
 * disconnect work on one shared thread pool. Save and disable enter through synchronized methods
 * that cancel the pending save or disable for an equal Account, held in ACCOUNT_TASKS, before
 * submitting a new one; connect and disconnect are submitted without being tracked. A save reports
 * its outcome as a local broadcast, which an AccountStateReceiver registered through register()
 * turns into OnAccountStateChangedListener callbacks. Enabling or disabling an account also sets
 * the visibility flags of its chat and contact rows in the content provider. Configurations are
 * stored as Gson JSON, encrypted first when the realm supplies a cipherer and a secret key is
 * available.
 */
package com.evvevan.messenger.util;

import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcelable;
import androidx.annotation.IntDef;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.google.gson.Gson;
import com.miriria.mms.MmsApp;
import com.evvevan.messenger.R;
import com.evvevan.messenger.ServiceApp;
import com.evvevan.messenger.data.MessengerContentProvider;
import com.evvevan.messenger.data.model.AccountType;
import com.evvevan.messenger.data.table.AccountTable;
import com.evvevan.messenger.data.table.ChatTable;
import com.evvevan.messenger.data.table.ContactTable;
import com.evvevan.messenger.data.table.ConversationTable;
import com.evvevan.messenger.model.Account;
import com.evvevan.messenger.util.library.L;
import com.evvevan.messenger.util.library.Utils;
import com.evvevan.messenger.xmpp.CustomXmppRealm;
import com.evvevan.messenger.xmpp.FacebookXmppAccountConfiguration;
import com.evvevan.messenger.xmpp.FacebookXmppRealm;
import com.evvevan.messenger.xmpp.GoogleXmppAccountConfiguration;
import com.evvevan.messenger.xmpp.GoogleXmppRealm;
import com.evvevan.messenger.xmpp.XmppAccountConfiguration;
import com.evvevan.messenger.xmpp.XmppSecurityMode;
import com.evvevan.messenger.xmpp.account.AccountBuilder;
import com.evvevan.messenger.xmpp.account.AccountConfiguration;
import com.evvevan.messenger.xmpp.account.AccountRuntimeException;
import com.evvevan.messenger.xmpp.account.AuthenticationException;
import com.evvevan.messenger.xmpp.common.security.Cipherer;
import com.evvevan.messenger.xmpp.common.security.CiphererException;
import com.evvevan.messenger.xmpp.realm.AbstractRealm;
import com.evvevan.messenger.xmpp.realm.Realm;
import com.evvevan.messenger.xmpp.realm.Realms;
import com.evvevan.messenger.xmpp.sync.service.WorkingSyncService;
import com.evvevan.messenger.xmpp.util.AccountsDatabaseWrapper;
import com.evvevan.messenger.xmpp.util.Connections;
import com.evvevan.messenger.xmpp.vk.VkAccountConfiguration;
import com.evvevan.messenger.xmpp.vk.VkRealm;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.Nonnull;
import javax.crypto.SecretKey;

/**
 * All members are static and the constructor is private, so the class is never instantiated.
 */
public final class Accounts {
    /**
     * Turns the two broadcasts sent by SaveAccountTask into listener calls; intents with any other
     * action, or a null intent, are ignored.
     */
    public static final class AccountStateReceiver extends BroadcastReceiver {
        @Nonnull
        private final OnAccountStateChangedListener listener;

        public AccountStateReceiver(@Nonnull final OnAccountStateChangedListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                // An intent without a type extra is reported as SMS (0).
                int type = intent.getIntExtra(Extra.TYPE, Accounts.Type.SMS);
                String name = intent.getStringExtra(Extra.NAME);

                if (Action.ACCOUNT_CONNECTED.equals(action)) {
                    listener.onConnected(type, name);
                } else if (Action.ERROR.equals(action)) {
                    // The status, message and data extras are only filled on the error path of
                    // SaveAccountTask, from the AuthenticationException; a missing status reads as
                    // 0.
                    int connectionStatus = intent.getIntExtra(Extra.CONNECTION_STATUS, 0);
                    String message = intent.getStringExtra(Extra.MESSAGE);
                    Parcelable data = intent.getParcelableExtra(Extra.DATA);
                    listener.onError(type, name, connectionStatus, message, data);
                }
            }
        }
    }

    /**
     * Checks connecting and connected state first, so repeated connectAccount calls for the same
     * account start sync and listening only once.
     */
    private static class ConnectAccountTask implements Runnable {
        private final Account account;

        private ConnectAccountTask(final Account account) {
            L.d("ConnectAccountTask name " + account.name + ", type " + account.type);

            this.account = account;
        }

        @Override
        public void run() {
            // Order is an immediate full sync, then a scheduled recurring sync, then listening for
            // incoming events.
            if (!Connections.isAccountConnecting(account) && !Connections.isAccountConnected(account)) {
                WorkingSyncService.getInstance().syncAll(account);
                WorkingSyncService.getInstance().addScheduledSyncAll(account);
                Connections.startListeningAccount(account);
            }
        }
    }

    /**
     * Persists the disabled state and hides the account's chats and contacts through updateAccount
     * before stopping sync and listening.
     */
    private static class DisableAccountTask implements Runnable {
        private final Account account;

        private DisableAccountTask(final Account account) {
            L.d("DisableAccountTask name " + account.name + ", type " + account.type);

            this.account = account;
        }

        @Override
        public void run() {
            updateAccount(account.type, account.name, false);
            WorkingSyncService.getInstance().stopSyncAll(account);
            WorkingSyncService.getInstance().removeScheduledSyncAll(account);
            Connections.stopListeningAccount(account);
        }
    }

    /**
     * Same teardown as DisableAccountTask without the updateAccount call, so the stored enabled
     * state and row visibility stay as they are.
     */
    private static class DisconnectAccountTask implements Runnable {
        private final Account account;

        private DisconnectAccountTask(final Account account) {
            L.d("DisconnectAccountTask name " + account.name + ", type " + account.type);

            this.account = account;
        }

        @Override
        public void run() {
            WorkingSyncService.getInstance().stopSyncAll(account);
            WorkingSyncService.getInstance().removeScheduledSyncAll(account);
            Connections.stopListeningAccount(account);
        }
    }

    /**
     * Builds the AccountBuilder on the calling thread in the constructor, and later saves and
     * starts the account on a pool thread.
     */
    private static class SaveAccountTask implements Runnable {
        private final Account account;
        private final AccountBuilder accountBuilder;

        private SaveAccountTask(final Account account, final AccountConfiguration configuration,
                final com.evvevan.messenger.xmpp.account.Account xmppAccount) {
            L.v("SaveAccountTask name " + account.name + ", type " + account.type);

            this.account = account;
            // Mutates the Account object the caller passed in, so the caller sees the new
            // configuration too, and getLogin reads it from this field.
            this.account.configuration = configuration;
            this.accountBuilder = initAccountBuilder(account, configuration, xmppAccount);
        }

        @Override
        public void run() {
            try {
                // A null builder means getRealm had no realm for the type (SMS, for example), and
                // run then does nothing and sends no broadcast.
                if (accountBuilder != null) {
                    // If saveAccount throws AuthenticationException, none of the following steps
                    // run: no visibility update, no sync and no listening.
                    com.evvevan.messenger.xmpp.account.Account saved =
                            ServiceApp.getAccountService().saveAccount(accountBuilder);
                    // Visibility follows the saved account's enabled flag only when a saved
                    // account is returned, but sync, listening and the CONNECTED broadcast happen
                    // either way.
                    if (saved != null) {
                        updateAccountChats(account.type, account.name, saved.isEnabled());
                        updateAccountContacts(account.type, account.name, saved.isEnabled());
                    }
                    WorkingSyncService.getInstance().syncAll(account);
                    WorkingSyncService.getInstance().addScheduledSyncAll(account);
                    Connections.startListeningAccount(account);

                    BROADCAST_MANAGER.sendBroadcast(buildIntent(Action.ACCOUNT_CONNECTED));
                }
            } catch (AuthenticationException e) {
                L.e(e);
                BROADCAST_MANAGER.sendBroadcast(buildIntent(Action.ERROR)
                        .putExtra(Extra.CONNECTION_STATUS, e.getConnectionStatus())
                        .putExtra(Extra.MESSAGE, e.getMessage())
                        .putExtra(Extra.DATA, e.getIntent()));
            }
        }

        /**
         * Delegates to the realm for account.type; returns null for types getRealm does not map.
         */
        private AccountBuilder initAccountBuilder(final Account account,
                final AccountConfiguration configuration, final com.evvevan.messenger.xmpp.account.Account xmppAccount) {
            Realm realm = getRealm(account.type);
            return realm != null
                    ? realm.newAccountBuilder(configuration, xmppAccount) : null;
        }

        /**
         * Both broadcasts carry type and name so a receiver can tell which account the event is
         * about.
         */
        private Intent buildIntent(final String action) {
            return new Intent(action)
                    .putExtra(Extra.TYPE, account.type)
                    .putExtra(Extra.NAME, account.name);
        }
    }

    /**
     * Source-retention lint annotation limiting int parameters to the five Type codes; nothing is
     * checked at runtime.
     */
    @IntDef({
            Accounts.Type.SMS,
            Accounts.Type.GTALK,
            Accounts.Type.FACEBOOK,
            Accounts.Type.VKONTAKTE,
            Accounts.Type.XMPP
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface Types {
    }

    /**
     * Actions are prefixed with BASE, the canonical class name, so the error action is
     * "com.evvevan.messenger.util.Accounts.Error".
     */
    private interface Action {
        String ACCOUNT_CONNECTED = BASE + ".Account.Connected";
        String ERROR = BASE + ".Error";
    }

    private interface Extra {
        String TYPE = BASE + ".Account.Type";
        String NAME = BASE + ".Account.Name";

        String DATA = BASE + ".Error.Data";
        String MESSAGE = BASE + ".Error.Message";
        String CONNECTION_STATUS = BASE + ".Error.Connection.Status";
    }

    /**
     * Receives the callbacks built by AccountStateReceiver; status and data come from the
     * AuthenticationException of a failed save.
     */
    public interface OnAccountStateChangedListener {
        void onConnected(int type, String accountName);

        void onError(int type, String accountName, int status, String message, Parcelable data);
    }

    /**
     * These codes are written into queries as "type = ?" and "account_type=" values, so changing
     * one would stop it matching rows already stored.
     */
    public interface Type {
        int SMS = 0;
        int GTALK = 1;
        int FACEBOOK = 2;
        int VKONTAKTE = 3;
        int XMPP = 4;
    }

    private static final String BASE = Accounts.class.getCanonicalName();

    /**
     * Matches account rows of one type whose name equals the lookup of a contact with the given
     * contact_id; the second argument is bound to contact_id.
     */
    private static final String ACCOUNT_SELECTION =
            "type = ? AND name IN (SELECT lookup FROM contact WHERE contact_id = ?)";

    /**
     * Sized to the processor count plus one, for example 5 threads on a 4-core device; all account
     * tasks share it.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() + 1);
    /**
     * Holds the last save or disable Future per Account; it is only read or written inside
     * synchronized static methods, which lock on the class.
     */
    private static final HashMap<Account, Future> ACCOUNT_TASKS = new HashMap<>();

    /**
     * Local broadcasts stay inside this process.
     */
    private static final LocalBroadcastManager BROADCAST_MANAGER = LocalBroadcastManager.getInstance(MmsApp.getApplication());
    private static final IntentFilter INTENT_FILTER = new IntentFilter();

    private static final AccountTable ACCOUNT_TABLE = new AccountTable();
    private static final ContactTable CONTACT_TABLE = new ContactTable();
    private static final ChatTable CHAT_TABLE = new ChatTable();
    private static final ConversationTable CONVERSATION_TABLE = new ConversationTable();

    /**
     * Makes the count queries return one row with one integer column.
     */
    private static final String[] PROJECTION_COUNT = new String[]{
            "COUNT(*)"
    };

    /**
     * Filled in the static block; getIconResId falls back to ic_launcher for any code without an
     * entry.
     */
    private static final SparseIntArray ICONS;

    static {
        // Both actions must be in the filter for a registered receiver to get CONNECTED and ERROR
        // broadcasts.
        INTENT_FILTER.addAction(Action.ACCOUNT_CONNECTED);
        INTENT_FILTER.addAction(Action.ERROR);

        ICONS = new SparseIntArray();
        ICONS.put(Accounts.Type.SMS, R.drawable.ic_account_sms);
        ICONS.put(Accounts.Type.GTALK, R.drawable.ic_account_google);
        ICONS.put(Accounts.Type.FACEBOOK, R.drawable.ic_account_fb);
        ICONS.put(Accounts.Type.VKONTAKTE, R.drawable.ic_account_vk);
        ICONS.put(Accounts.Type.XMPP, R.drawable.ic_account_xmpp);
    }

    private Accounts() {
    }

    /**
     * True for FACEBOOK, VKONTAKTE and XMPP, and also for any other int besides SMS and GTALK.
     */
    public static boolean isAccountConfigurable(@Accounts.Types int type) {
        return (type != Accounts.Type.SMS && type != Accounts.Type.GTALK);
    }

    public static boolean isSmsAccount(@Accounts.Types int type) {
        return (type == Accounts.Type.SMS);
    }

    public static boolean isCustomXmppAccount(@Accounts.Types int type) {
        return (type == Accounts.Type.XMPP);
    }

    /**
     * Returns null for a code outside the five constants.
     */
    public static String getTypeName(@Accounts.Types int type) {
        String name = null;

        switch (type) {
            case Accounts.Type.SMS: {
                name = "SMS";
                break;
            }
            case Accounts.Type.GTALK: {
                name = "Google Talk";
                break;
            }
            case Accounts.Type.FACEBOOK: {
                name = "Facebook";
                break;
            }
            case Accounts.Type.VKONTAKTE: {
                name = "VK";
                break;
            }
            case Accounts.Type.XMPP: {
                name = "XMPP";
                break;
            }
        }

        return name;
    }

    public static int getIconResId(@Accounts.Types int type) {
        return ICONS.get(type, R.drawable.ic_launcher);
    }

    /**
     * SMS and unknown codes give null, which SaveAccountTask treats as nothing to save.
     */
    public static Realm getRealm(@Accounts.Types int type) {
        AbstractRealm result = null;

        switch (type) {
            case Type.GTALK: {
                result = GoogleXmppRealm.getInstance();
                break;
            }
            case Type.FACEBOOK: {
                result = FacebookXmppRealm.getInstance();
                break;
            }
            case Type.VKONTAKTE: {
                result = VkRealm.getInstance();
                break;
            }
            case Type.XMPP: {
                result = CustomXmppRealm.getInstance();
                break;
            }
        }

        return result;
    }

    /**
     * Inverse of getRealm for its four realms, so getTypeByRealm(getRealm(t)) == t for GTALK
     * through XMPP; null or any other realm maps to SMS.
     */
    @Accounts.Types
    public static int getTypeByRealm(final Realm realm) {
        @Accounts.Types int type;
        if (realm instanceof GoogleXmppRealm) {
            type = Accounts.Type.GTALK;
        } else if (realm instanceof FacebookXmppRealm) {
            type = Accounts.Type.FACEBOOK;
        } else if (realm instanceof VkRealm) {
            type = Accounts.Type.VKONTAKTE;
        } else if (realm instanceof CustomXmppRealm) {
            type = Accounts.Type.XMPP;
        } else {
            type = Accounts.Type.SMS;
        }

        return type;
    }

    /**
     * GTALK uses only login; FACEBOOK and VKONTAKTE use login and password; server is used only by
     * XMPP; SMS and unknown codes give null.
     */
    public static AccountConfiguration getConfiguration(@Accounts.Types int type, String server
            , String login, String password) {
        AccountConfiguration configuration = null;

        switch (type) {
            case Accounts.Type.GTALK: {
                configuration = new GoogleXmppAccountConfiguration(login);
                break;
            }
            case Accounts.Type.FACEBOOK: {
                configuration = new FacebookXmppAccountConfiguration(login, password);
                break;
            }
            case Accounts.Type.VKONTAKTE: {
                configuration = new VkAccountConfiguration(login, password);
                break;
            }
            case Accounts.Type.XMPP: {
                configuration = new XmppAccountConfiguration(server, login, password);
                break;
            }
        }

        return configuration;
    }

    /**
     * Passes null server and password, which suits GTALK, where only login is read.
     */
    public static AccountConfiguration getConfiguration(@Accounts.Types final int type
            , final String login) {
        return getConfiguration(type, null, login, null);
    }

    /**
     * Passes a null server, so an XMPP configuration built this way has none.
     */
    public static AccountConfiguration getConfiguration(@Accounts.Types final int type
            , final String login, final String password) {
        return getConfiguration(type, null, login, password);
    }

    /**
     * Changes the given configuration in place; nothing is saved until it is passed to
     * saveAccount.
     */
    public static void appendCustomXmppParameters(final XmppAccountConfiguration configuration
            , final String resource, final XmppSecurityMode securityMode, final int port
            , final boolean useLoginWithDomain) {
        configuration.setResource(resource);
        configuration.setSecurityMode(securityMode);
        configuration.setUseLoginWithDomain(useLoginWithDomain);
        configuration.setPort(port);
    }

    /**
     * Matches on the type and the login from account.configuration, not on account.name, and
     * builds an Account from the first row only; null when nothing matches or the cursor is null.
     */
    public static Account getAccountFromDatabase(final ContentResolver resolver, final Account account) {
        Account result = null;
        final Cursor cursor = resolver.query(ACCOUNT_TABLE.CONTENT_URI,
                null, "type = ? AND name = ?",
                new String[]{String.valueOf(getType(account)), getLogin(account)}, null);
        L.v("getAccountFromDatabase cursor " + cursor);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                L.v("getAccountFromDatabase cursor moved to first");
                result = new Account(cursor);
            }
            cursor.close();
        }

        return result;
    }

    private static int getType(final Account account) {
        return account.type;
    }

    private static String getLogin(final Account account) {
        return (account.configuration != null)
                ? account.configuration.getLogin() : null;
    }

    /**
     * A null lookup returns null without querying; otherwise only the first matching row is used.
     */
    public static Account getByParticipant(final ContentResolver resolver,
                                           final AccountType type, final String lookup) {
        Account result = null;

        if (lookup != null) {
            final Cursor cursor = resolver.query(ACCOUNT_TABLE.CONTENT_URI, null,
                    ACCOUNT_SELECTION, new String[]{String.valueOf(type.getValue()), lookup}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = new Account(cursor);
                }
                cursor.close();
            }
        }

        return result;
    }

    /**
     * An account with an empty name is replaced by a new Account named after login; the
     * configuration comes from the account type, so SMS gets null.
     */
    public static void saveAccount(final Account account, final String login,
                                   final String password) {
        final Account updated = updateAccountLogin(account, login);
        final AccountConfiguration configuration = getConfiguration(account.type, login, password);
        saveAccount(updated, configuration, null);
    }

    public static void saveAccount(final Account account,
                                   final AccountConfiguration configuration) {
        saveAccount(account, configuration, null);
    }

    /**
     * Synchronized, so cancelling the old task, submitting the new one and recording its Future
     * happen as one step per caller.
     */
    public static synchronized void saveAccount(final Account account,
                                                final AccountConfiguration configuration,
                                                final com.evvevan.messenger.xmpp.account.Account xmppAccount) {
        L.v("Accounts saveAccount");

        @Accounts.Types int type = account.type;
        AccountType accountType = AccountType.valueOf(type);
        GATracker.trackAddAccountEvent(accountType.getText());

        if (accountType == AccountType.FACEBOOK || accountType == AccountType.GOOGLE_TALK) {
            PostInstallEventsSender.sendFbOrGtalkConnectedEvent();
        }

        // cancel(true) interrupts an old task that is already running; if it has finished,
        // cancelling has no effect.
        stopOldTask(account);
        final Future task = EXECUTOR.submit(new SaveAccountTask(account, configuration, xmppAccount));
        ACCOUNT_TASKS.put(account, task);
    }

    /**
     * Tracked in the same map as saves, so a disable cancels a pending save for the same account,
     * and the reverse.
     */
    public static synchronized void disableAccount(final Account account) {
        L.v("Accounts disableAccount");

        GATracker.trackRemoveAccountEvent(AccountType.valueOf(account.type).getText());
        stopOldTask(account);
        final Future task = EXECUTOR.submit(new DisableAccountTask(account));
        ACCOUNT_TASKS.put(account, task);
    }

    /**
     * Called from the synchronized save and disable methods; Java locks are reentrant, so taking
     * the class lock again here does not block.
     */
    private static synchronized void stopOldTask(final Account account) {
        if (ACCOUNT_TASKS.containsKey(account)) {
            ACCOUNT_TASKS.get(account).cancel(true);
            ACCOUNT_TASKS.remove(account);
        }
    }

    /**
     * Not recorded in ACCOUNT_TASKS, so it cannot be cancelled and may run alongside a save or
     * disable for the same account.
     */
    public static void connectAccount(final Account account) {
        L.v("Accounts connectAccount");

        EXECUTOR.execute(new ConnectAccountTask(account));
    }

    public static void disconnectAccount(final Account account) {
        L.v("Accounts disconnectAccount");

        EXECUTOR.execute(new DisconnectAccountTask(account));
    }

    /**
     * Submits one ConnectAccountTask per account returned by getOnlineAccounts; each task checks
     * connection state itself.
     */
    public static void connectOnlineAccounts() {
        L.v("Accounts connectOnlineAccounts");

        for (Account account : AccountsDatabaseWrapper.getInstance().getOnlineAccounts()) {
            connectAccount(account);
        }
    }

    public static void disconnectOnlineAccounts() {
        L.v("Accounts disconnectOnlineAccounts");

        for (Account account : AccountsDatabaseWrapper.getInstance().getOnlineAccounts()) {
            disconnectAccount(account);
        }
    }

    /**
     * Stores the state first, then sets chat visibility and then contact visibility to match it.
     */
    public static void updateAccount(@Accounts.Types final int type, final String name, final boolean isEnabled) {
        L.v("updateAccountLogin type " + type + ", name " + name + ", state " + isEnabled);

        AccountsDatabaseWrapper.getInstance().updateAccountState(type, name, isEnabled);
        updateAccountChats(type, name, isEnabled);
        updateAccountContacts(type, name, isEnabled);
    }

    /**
     * Counts matching rows first and updates only when there is at least one; the flag is written
     * as 1 or 0.
     */
    public static void updateAccountContacts(@Accounts.Types final int type, final String name, final boolean isEnabled) {
        final ContentResolver resolver = Utils.getApp().getContentResolver();
        final String selection = getAccountContactsSelection(type, name);

        if (hasAccountContacts(resolver, selection)) {
            ContentValues values = new ContentValues();
            values.put("contact_visible", isEnabled ? 1 : 0);
            resolver.update(CONTACT_TABLE.CONTENT_URI, values, selection, null);
        }
    }

    /**
     * True only when the COUNT(*) row exists and is above zero; an empty or null cursor gives
     * false.
     */
    private static boolean hasAccountContacts(final ContentResolver resolver, final String selection) {
        boolean result = false;

        final Cursor cursor = resolver.query(CONTACT_TABLE.CONTENT_URI, PROJECTION_COUNT,
                selection, null, null);
        if (cursor != null) {
            if  (cursor.moveToFirst()) {
                result = (cursor.getInt(0) > 0);
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Built by concatenation; the name filter is added only for GTALK with a non-empty name,
     * escaped with sqlEscapeString, so type 1 and name a'b give "account_type=1 AND
     * account_name='a''b'". Every other type matches all contacts of that type.
     */
    private static String getAccountContactsSelection(@Accounts.Types final int type, final String accountName) {
        String selection = "account_type=" + type;
        if (!TextUtils.isEmpty(accountName) && type == Accounts.Type.GTALK) {
            selection += " AND account_name=" + DatabaseUtils.sqlEscapeString(accountName);
        }
        return selection;
    }

    public static void updateAccountChats(@Accounts.Types final int type, final String name, final boolean isEnabled) {
        final ContentResolver resolver = Utils.getApp().getContentResolver();
        final String selection = getAccountChatsSelection(type, name);

        if (hasAccountChats(resolver, selection)) {
            final ContentValues values = new ContentValues();
            values.put("chat_visible", isEnabled ? 1 : 0);
            resolver.update(CHAT_TABLE.CONTENT_URI, values, selection, null);
        }
    }

    /**
     * Same count check as hasAccountContacts, run against the chat table.
     */
    private static boolean hasAccountChats(final ContentResolver resolver, final String selection) {
        boolean result = false;

        final Cursor cursor = resolver.query(CHAT_TABLE.CONTENT_URI, PROJECTION_COUNT,
                selection, null, null);
        if (cursor != null) {
            if  (cursor.moveToFirst()) {
                result = (cursor.getInt(0) > 0);
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Same rule as the contacts selection; the trailing space does not change the SQL.
     */
    private static String getAccountChatsSelection(@Accounts.Types final int type, final String accountName) {
        String selection = "account_type=" + type;
        if (!TextUtils.isEmpty(accountName) && type == Accounts.Type.GTALK) {
            selection += " AND account_name=" + DatabaseUtils.sqlEscapeString(accountName) + " ";
        }
        return selection;
    }

    /**
     * Clears the stored account at once, while deleteAccountData runs on its own thread, so the
     * method returns before the data is deleted.
     */
    public static void clearAccount(@Accounts.Types final int type, final String name) {
        GATracker.trackRemoveAccountEvent(AccountType.valueOf(type).getText());

        AccountsDatabaseWrapper.getInstance().clearAccount(type, name);
        deleteAccountData(type, name);
    }

    /**
     * Returns the same instance, ignoring login, when the name is already set; otherwise a new
     * Account keeps type and isActive and takes login as its name.
     */
    public static Account updateAccountLogin(final Account account, final String login) {
        return (Utils.isEmpty(account.name))
                ? new Account(account.type, login, account.isActive) : account;
    }

    /**
     * Deletes each contact_id found for the lookup, then every chat and conversation with the
     * account type, which is not filtered by name. All of these go in one applyBatch call.
     */
    private static void deleteAccountData(@Accounts.Types final int type, final String lookup) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final List<String> contacts = getAccountContacts(lookup);

                ArrayList<ContentProviderOperation> ops = new ArrayList<>();

                for (String contactId : contacts) {
                    ContentProviderOperation op = ContentProviderOperation
                            .newDelete(CONTACT_TABLE.CONTENT_URI)
                            .withSelection("contact_id = ?",
                                    new String[] {contactId}).build();
                    ops.add(op);
                }

                ContentProviderOperation op = ContentProviderOperation
                        .newDelete(CHAT_TABLE.CONTENT_URI)
                        .withSelection("account_type = ?",
                                new String[]{String.valueOf(type)}).build();
                ops.add(op);

                op = ContentProviderOperation
                        .newDelete(CONVERSATION_TABLE.CONTENT_URI)
                        .withSelection("account_type = ?",
                                new String[]{String.valueOf(type)}).build();
                ops.add(op);

                // Exceptions are caught here and not rethrown, so clearAccount's caller does not
                // see a failure.
                try {
                    App.getResolver().applyBatch(MessengerContentProvider.AUTHORITY, ops);
                } catch (Exception e) {
                    L.e(e);
                }
            }
        });
        thread.start();
    }

    /**
     * Returns the contact_id of every contact row whose lookup matches, or an empty list when the
     * cursor is null.
     */
    private static List<String> getAccountContacts(final String lookup) {
        List<String> result = new ArrayList<>();

        final Cursor cursor = App.getResolver().query(CONTACT_TABLE.CONTENT_URI,
                new String[]{"contact_id"},
                "lookup = ?", new String[]{lookup}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                result.add(cursor.getString(cursor.getColumnIndex("contact_id")));
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Builds an account object from the stored configuration, with an id made by
     * Realms.makeAccountId from the realm id and 0.
     */
    public static Object build(final Account account) {
        Realm r = getRealm(account.type);
        AccountBuilder accountBuilder = r.newAccountBuilder(account.configuration, null);
        return accountBuilder.build(new AccountBuilder.Data(Realms.makeAccountId(r.getId(), 0)));
    }

    /**
     * Returns null when either argument is null; without a cipherer or secret key the
     * configuration is written as plain JSON. A cipher failure becomes an AccountRuntimeException
     * carrying the login.
     */
    public static String encryptConfiguration(final AccountConfiguration configuration, final Realm realm) {
        String result = null;

        if (configuration != null && realm != null) {
            try {
                Cipherer<AccountConfiguration, AccountConfiguration> cipherer = realm.getCipherer();
                SecretKey secretKey = ServiceApp.getSecurityService().getSecretKey();

                AccountConfiguration toJson = configuration;
                if (cipherer != null && secretKey != null) {
                    toJson = cipherer.encrypt(secretKey, configuration);
                }
                result = new Gson().toJson(toJson);
            } catch (CiphererException e) {
                throw new AccountRuntimeException(configuration.getLogin(), e);
            }
        }

        return result;
    }

    /**
     * Parses the JSON into the realm's configuration class, then decrypts it when a key and
     * cipherer exist. On a cipher failure the parsed, undecrypted object is returned rather than
     * thrown.
     */
    public static AccountConfiguration decryptConfiguration(final String data, final Realm realm) {
        AccountConfiguration result = null;

        if (data != null && realm != null) {
            AccountConfiguration configuration = new Gson().fromJson(data, realm.getConfigurationClass());
            result = configuration;
            try {
                Cipherer<AccountConfiguration, AccountConfiguration> cipherer = realm.getCipherer();
                SecretKey secretKey = ServiceApp.getSecurityService().getSecretKey();

                if (secretKey != null && cipherer != null && result != null) {
                    result = cipherer.decrypt(secretKey, result);
                }
            } catch (CiphererException e) {
                L.e(e);
            }
        }

        return result;
    }

    /**
     * Each register call needs a matching unregister with the same receiver to stop its callbacks.
     */
    public static void register(final AccountStateReceiver receiver) {
        BROADCAST_MANAGER.registerReceiver(receiver, INTENT_FILTER);
    }

    public static void unregister(final AccountStateReceiver receiver) {
        BROADCAST_MANAGER.unregisterReceiver(receiver);
    }
}
