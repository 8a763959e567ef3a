/*
 * End-to-end tests of the accounts list and the account form. They start from the app's launcher
 * activity and go through the chats menu, against a local XMPP server started once by a shell
 * script for all tests. Each test opens the list, taps rows and fills fields as a user would, then
 * uses await to wait for asynchronous results such as connections, toasts and database rows.
 * Whatever account a test stores in the account field is disconnected in tearDown. The row and
 * fragment helpers only work after openAccounts has set the activity.
 */
package com.evvevan.messenger.ui;

import android.content.Context;
import android.content.Intent;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evvevan.messenger.R;
import com.evvevan.messenger.data.table.AccountTable;
import com.evvevan.messenger.data.table.ChatTable;
import com.evvevan.messenger.model.Account;
import com.evvevan.messenger.ui.activity.MainActivity;
import com.evvevan.messenger.ui.fragment.AccountFragment;
import com.evvevan.messenger.ui.fragment.AccountsFragment;
import com.evvevan.messenger.ui.fragment.ChatsFragment;
import com.evvevan.messenger.util.Accounts;
import com.evvevan.messenger.xmpp.GoogleXmppAccountConfiguration;
import com.evvevan.messenger.xmpp.XmppAccountConfiguration;
import com.evvevan.messenger.xmpp.XmppSecurityMode;
import com.evvevan.messenger.xmpp.util.AccountsDatabaseWrapper;
import com.evvevan.messenger.xmpp.util.Connections;
import com.evvevan.messenger.xmpp.vk.VkAccountConfiguration;
import com.evvevan.messenger.xmpp.vk.VkAccountTest;
import com.evvevan.stubs.vk.VkApiServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static com.evvevan.messenger.ui.MessengerChatsTest.await;
import static com.evvevan.messenger.ui.MessengerChatsTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The accounts list and the account form, from the launcher start, against this
 * machine's prosody (stubs/prosody/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsScreensTest {

    private static final String CAROL = "carol@xmpp.localhost";
    private static final String DAVE = "dave@xmpp.localhost";
    private static final String ANN = "ann@gmail.com";

    private MainActivity activity;
    private Account account;

    @BeforeClass
    public static void startServer() throws Exception {
        // The script receives each login with its password or token as name:secret pairs, and must
        // exit with status 0 before any test runs.
        assertEquals(0, new ProcessBuilder("stubs/prosody/start.sh", CAROL + ":carolpw", DAVE + ":davepw", ANN + ":ann-token", "erin@chat.facebook.com:erinpw").inheritIO().start().waitFor());
    }

    @After
    public void tearDown() {
        // Tests set account to the one they log in, so stopping it here keeps one test's
        // connection from running into the next. It stays null when a test logs nothing in.
        if (account != null) {
            Connections.stopListeningAccount(account);
        }
    }

    private AccountsFragment openAccounts() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        PhoneData.install();
        // Starting from the launcher intent opens MainActivity the way the home screen does, with
        // the chats fragment showing first.
        final Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        idle();
        // Choosing the accounts menu item on the chats fragment brings up the accounts fragment.
        // idle lets that fragment transaction finish before the fragment is looked up.
        fragment(ChatsFragment.class).onOptionsItemSelected(new RoboMenuItem(R.id.action_accounts));
        idle();
        return fragment(AccountsFragment.class);
    }

    private <T extends Fragment> T fragment(Class<T> cls) {
        // Fragments are found by a tag equal to their simple class name, so this gives null when
        // that screen is not showing.
        return cls.cast(activity.getSupportFragmentManager().findFragmentByTag(cls.getSimpleName()));
    }

    /** The row whose name reads so. */
    private View row(String name) {
        final RecyclerView list = (RecyclerView) fragment(AccountsFragment.class).getView().findViewById(R.id.recyclerView);
        // Walks every adapter position and compares each row's name text exactly. Null means no
        // row matched.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            final View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    private static void tap(View view) {
        // Sets the pressed state before the click, as a real tap would.
        view.setPressed(true);
        view.performClick();
    }

    /** Opens the XMPP form and fills it for carol with the given password, without submitting. */
    private View xmppForm(String password) throws Exception {
        openAccounts();
        // The custom XMPP realm row opens an empty XMPP form.
        tap(row(RuntimeEnvironment.getApplication().getString(R.string.xmpp_realm_custom_name)));
        idle();
        final View form = fragment(AccountFragment.class).getView();
        ((EditText) form.findViewById(R.id.login)).setText(CAROL);
        ((EditText) form.findViewById(R.id.password)).setText(password);
        assertFalse(form.findViewById(R.id.submit).isEnabled()); // submit waits for every field
        ((EditText) form.findViewById(R.id.server)).setText("127.0.0.1");
        // Filling the server field, after login and password, enables submit.
        assertTrue(form.findViewById(R.id.submit).isEnabled());
        // The port field starts with the standard XMPP client port, 5222.
        assertEquals("5222", ((EditText) form.findViewById(R.id.port)).getText().toString());
        ((EditText) form.findViewById(R.id.resource)).setText("screens");
        ((Spinner) form.findViewById(R.id.tls_spinner)).setSelection(XmppSecurityMode.disabled.ordinal());
        // prosody refuses a login that includes the domain
        ((CheckBox) form.findViewById(R.id.username_without_domain_usage)).setChecked(true);
        // Recorded so tearDown disconnects the account even when the test fails.
        account = new Account(Accounts.Type.XMPP, CAROL, true);
        return form;
    }

    private void submitXmpp() throws Exception {
        xmppForm("carolpw").findViewById(R.id.submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Submitting first shows the progress dialog, which is read here through its text view.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.account_progress_dialog_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString());
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Done once the form has closed and the account is connected.
                return fragment(AccountFragment.class) == null && Connections.isAccountConnected(account);
            }
        });
    }

    @Test
    public void xmppFormConnectsAndReturnsToTheListWithTheAccountOn() throws Exception {
        submitXmpp();

        // After the form closes, the accounts list is back on screen.
        assertNotNull(fragment(AccountsFragment.class).getView());
        await(new Callable<Boolean>() {
            public Boolean call() {
                final View row = row(CAROL);
                // The new row appears asynchronously, so the test waits until it exists with its
                // active switch on.
                return row != null && ((CompoundButton) row.findViewById(R.id.active)).isChecked();
            }
        });
        // The stored configuration keeps the port, resource and security mode from the form. The
        // login sent on connection is the name without its domain, as the checkbox asked.
        final XmppAccountConfiguration stored = (XmppAccountConfiguration)
                AccountsDatabaseWrapper.getInstance().getAccountByType(Accounts.Type.XMPP).configuration;
        assertEquals(5222, stored.getPort());
        assertEquals("screens", stored.getResource());
        assertEquals(XmppSecurityMode.disabled, stored.getSecurityMode());
        assertEquals("carol", stored.getLoginForConnection());
    }

    @Test
    public void wrongPasswordShowsTheErrorToast() throws Exception {
        xmppForm("wrong").findViewById(R.id.submit).performClick();
        final String error = RuntimeEnvironment.getApplication().getString(R.string.xmpp_error_authentication);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // An authentication failure is reported as this toast, and the form stays open so
                // the password can be corrected.
                return error.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertNotNull(fragment(AccountFragment.class));
    }

    @Test
    public void switchedOffAccountDisconnectsAndItsReadOnlyFormDeletesItWithItsChats() throws Exception {
        submitXmpp();
        // Opening a chat with the second server user gives the account a visible chat row, which
        // the test then watches disappear.
        Connections.initChat(AccountsDatabaseWrapper.getInstance().getAccountByType(Accounts.Type.XMPP), DAVE);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return count(new ChatTable().CONTENT_URI, "account_type = 4 AND chat_visible = 1") > 0;
            }
        });

        // Switching the account off must disconnect it, hide its chats, and leave no active row in
        // the account table.
        tap(row(CAROL).findViewById(R.id.active));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !Connections.isAccountConnected(account) && count(new ChatTable().CONTENT_URI, "account_type = 4 AND chat_visible = 1") == 0;
            }
        });
        assertEquals(0, count(new AccountTable().CONTENT_URI, "type = 4 AND is_active = 1"));

        tap(row(CAROL));
        idle();
        final View form = fragment(AccountFragment.class).getView();
        assertEquals(CAROL, ((EditText) form.findViewById(R.id.login)).getText().toString());
        // A switched-off account's form is read-only: login and server cannot be edited and the
        // submit area is gone.
        assertFalse(form.findViewById(R.id.login).isEnabled());
        assertFalse(form.findViewById(R.id.server).isEnabled());
        assertEquals(View.GONE, form.findViewById(R.id.submit_container).getVisibility());
        form.findViewById(R.id.delete).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Deleting removes every chat of the account, not only visible ones, and also
                // removes the account's row from the list.
                return count(new ChatTable().CONTENT_URI, "account_type = 4") == 0 && row(CAROL) == null;
            }
        });
        assertNull(fragment(AccountFragment.class));
        // With the account gone, the list offers the custom XMPP row again for a new one.
        assertNotNull(row(RuntimeEnvironment.getApplication().getString(R.string.xmpp_realm_custom_name)));
        assertEquals(0, count(new AccountTable().CONTENT_URI, "name = '" + CAROL + "'"));
    }

    @Test
    public void vkFormLogsInAgainstTheVkServer() throws Exception {
        // The stub API server starts before the list so the login reaches it. The finally block
        // stops the account and the server even when an assertion fails, and clears account so
        // tearDown does not stop it a second time.
        VkApiServer server = VkAccountTest.startServer();
        try {
            openAccounts();
            tap(row(Accounts.getTypeName(Accounts.Type.VKONTAKTE)));
            idle();
            final View form = fragment(AccountFragment.class).getView();
            ((EditText) form.findViewById(R.id.login)).setText("alice@example.org");
            ((EditText) form.findViewById(R.id.password)).setText("alice-pass");
            form.findViewById(R.id.submit).performClick();
            account = new Account(Accounts.Type.VKONTAKTE, "alice@example.org", true);
            await(new Callable<Boolean>() {
                public Boolean call() {
                    // Waits for the form to close before looking for the new row.
                    if (fragment(AccountFragment.class) != null) {
                        return false;
                    }
                    final View row = row("alice@example.org");
                    return row != null && ((CompoundButton) row.findViewById(R.id.active)).isChecked();
                }
            });
            // The user ID stored for the account comes from the stub server's login reply.
            assertEquals("1001", ((VkAccountConfiguration) AccountsDatabaseWrapper.getInstance().getAccountByType(Accounts.Type.VKONTAKTE).configuration).getUserId());
        } finally {
            Connections.stopListeningAccount(AccountsDatabaseWrapper.getInstance().getAccountByType(Accounts.Type.VKONTAKTE));
            account = null;
            server.stop();
        }
    }

    @Test
    public void listShowsEachTypeWithItsStateAndTheFacebookFormLogsIn() throws Exception {
        openAccounts();
        final View sms = row(Accounts.getTypeName(Accounts.Type.SMS));
        // The SMS row is on from the start, while the three unconfigured types show no switch and
        // no type label.
        assertTrue(((CompoundButton) sms.findViewById(R.id.active)).isChecked());
        for (int type : new int[]{Accounts.Type.FACEBOOK, Accounts.Type.VKONTAKTE, Accounts.Type.XMPP}) {
            final View row = row(Accounts.getTypeName(type));
            assertEquals(View.INVISIBLE, row.findViewById(R.id.active).getVisibility());
            assertEquals(View.GONE, row.findViewById(R.id.type).getVisibility());
        }

        tap(row(Accounts.getTypeName(Accounts.Type.FACEBOOK)));
        idle();
        final View form = fragment(AccountFragment.class).getView();
        // The Facebook form has no server field, unlike the XMPP form.
        assertNull(form.findViewById(R.id.server));
        ((EditText) form.findViewById(R.id.login)).setText("erin");
        ((EditText) form.findViewById(R.id.password)).setText("erinpw");
        form.findViewById(R.id.submit).performClick();
        account = new Account(Accounts.Type.FACEBOOK, "erin", true);
        await(new Callable<Boolean>() {
            public Boolean call() {
                if (fragment(AccountFragment.class) != null) {
                    return false;
                }
                final View row = row("erin");
                // Once logged in, the row shows the account's own name with its switch on and the
                // type name as its label.
                return row != null && ((CompoundButton) row.findViewById(R.id.active)).isChecked()
                        && Accounts.getTypeName(Accounts.Type.FACEBOOK).equals(((TextView) row.findViewById(R.id.type)).getText().toString());
            }
        });
        // The connection is checked directly as well as through the row.
        assertTrue(Connections.isAccountConnected(account));
    }

    @Test
    public void googleRowLogsInWithTheSignInTokenAsFarAsProsodyAllows() throws Exception {
        final android.accounts.Account ann = new android.accounts.Account(ANN, "com.google");
        final AccountManager device = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(device).addAccount(ann);
        // Registers the device account and stores its token under the scope string used for the
        // login.
        device.setAuthToken(ann, "oauth2:https://www.googleapis.com/auth/googletalk", "ann-token");
        // the accounts list is seeded from the device's Google accounts
        AccountsDatabaseWrapper.getInstance().deleteAllAccounts();
        // Clearing the table first makes init seed the list again, now that the device account
        // exists.
        AccountsDatabaseWrapper.getInstance().init();
        openAccounts();
        // Set before the tap so tearDown stops this account whatever the outcome.
        account = new Account(Accounts.Type.GTALK, ANN, true);

        // the token reaches prosody, which offers no X-GOOGLE-TOKEN: Smack falls back to PLAIN with
        // "ann@gmail.com" and the token, which prosody refuses, so the login is reported as failed
        tap(row(ANN));
        final String error = RuntimeEnvironment.getApplication().getString(R.string.xmpp_error_authentication);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return error.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // backing out of Google's authentication screen gives a cancelled result with no data
        fragment(AccountsFragment.class).onActivityResult(GoogleXmppAccountConfiguration.REQUEST_USER_AUTHENTICATION, Activity.RESULT_CANCELED, null);
        // The cancelled result with null data must leave no active account row of the type counted
        // here.
        assertEquals(0, count(new AccountTable().CONTENT_URI, "type = 1 AND is_active = 1"));
    }

    private static void idle() throws InterruptedException {
        // Three rounds of idling with 50 ms sleeps give work posted by background threads time to
        // reach the main looper and run.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
