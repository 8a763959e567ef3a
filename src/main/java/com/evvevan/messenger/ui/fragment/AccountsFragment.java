/*
 * Shows the user's messaging accounts in a list and lets the user open one or switch it on or off.
 * A CursorLoader over the accounts content URI feeds the AccountsAdapter, and the adapter's click
 * callbacks come back to this fragment. While it is resumed, account state events reach it through
 * a registered receiver. A connection restarts the host activity's contacts loader, and an error
 * shows a toast or dialog and calls Accounts.updateAccount. A Google Talk sign-in that needs user
 * action goes out through an authentication activity and returns through onActivityResult, where a
 * successful result saves the account.
 */
package com.evvevan.messenger.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.evvevan.messenger.R;
import com.evvevan.messenger.model.Account;
import com.evvevan.messenger.ui.adapter.AccountsAdapter;
import com.evvevan.messenger.ui.adapter.LinearDivider;
import com.evvevan.messenger.util.Accounts;
import com.evvevan.messenger.util.Constants;
import com.evvevan.messenger.util.CustomizationUtil;
import com.evvevan.messenger.util.GATracker;
import com.evvevan.messenger.util.library.Fragments;
import com.evvevan.messenger.util.library.L;
import com.evvevan.messenger.util.library.Res;
import com.evvevan.messenger.util.library.Toasts;
import com.evvevan.messenger.util.library.Utils;
import com.evvevan.messenger.xmpp.GoogleXmppAccountConfiguration;
import com.evvevan.messenger.xmpp.account.AccountConfiguration;
import com.evvevan.messenger.xmpp.account.AuthenticationException;
import com.evvevan.messenger.xmpp.util.AccountsDatabaseWrapper;

public class AccountsFragment extends Fragment implements AccountsAdapter.OnAccountClickListener,
		Accounts.OnAccountStateChangedListener {
	
	/**
	 * Id of the only loader this fragment creates; the loader callbacks throw for any other id.
	 */
	private static final int LOADER_GET_ACCOUNTS = 1201;
	
	private static final String SCREEN_NAME = "AccountsScreen";
	
    @InjectView(R.id.recyclerView)
    RecyclerView recyclerView;
	@NonNull
	AccountsAdapter adapter;
	
	/**
	 * Created once with the fragment and given it as listener; registered only between onResume
	 * and onPause, so onConnected and onError run only while the fragment is resumed.
	 */
	private final Accounts.AccountStateReceiver accountStateReceiver =
			new Accounts.AccountStateReceiver(this);
	
	/**
	 * Host activity, held as a LoaderInitializer from onAttach until onDetach; used to restart the
	 * loader with id LOADER_MESSENGER_CONTACTS.
	 */
	private LoaderInitializer loaderInitializer;

	
	public static AccountsFragment newInstance() {
		return new AccountsFragment();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The cast failure is rethrown with a message naming the activity, so a host that lacks
		// LoaderInitializer fails at attach time with a clear reason.
		try {
			loaderInitializer = (LoaderInitializer) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.getLocalClassName() + " should implement " +
					LoaderInitializer.class);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Needed so that onOptionsItemSelected receives the Up button press.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_accounts, container, false);
		
		GATracker.trackActivity(SCREEN_NAME);
		
		// Must run before recyclerView is used below, because it is what fills that field from the
		// inflated layout.
		ButterKnife.inject(this, view);
		
		prepareActionBar();
		
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		// The adapter starts with no cursor, so the list stays empty until the loader delivers its
		// first result.
		adapter = new AccountsAdapter(null, this);
		recyclerView.setAdapter(adapter);
		
		LinearDivider divider = new LinearDivider(
				LinearLayoutManager.VERTICAL,
				Res.getDimensionPixelSize(R.dimen.divider_height),
				Res.getColor(R.color.black_divider));
		// Divider lines are inset by the contacts_divider_left dimension, and the second padding
		// value is zero.
		divider.setPadding(Res.getDimensionPixelSize(R.dimen.contacts_divider_left), 0);
		recyclerView.addItemDecoration(divider);
		
		// initLoader reuses an existing loader with this id, so when the view is recreated the
		// last cursor is delivered again instead of running a new query.
		getLoaderManager().initLoader(LOADER_GET_ACCOUNTS, null, new GetAccountsLoaderCallback());
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Paired with the unregister in onPause so the receiver never outlives the resumed state.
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
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Results for request 1010 go to handleNotAvailableServices, Google authentication results
		// go to handleUserAuthentication, and any other request code is ignored.
		switch (requestCode) {
			case 1010:
				handleNotAvailableServices(resultCode);
				break;
			case GoogleXmppAccountConfiguration.REQUEST_USER_AUTHENTICATION:
				handleUserAuthentication(resultCode, data);
				break;
		}
	}
    
    @Override
    public void onAccountClick(int position) {
        // getAccount can return null for the position, and then the click does nothing; otherwise
        // the account screen replaces this one, with slide animations for both directions.
        Account account = adapter.getAccount(position);
        if (account != null) {
        	Fragments.replace(getFragmentManager(), R.id.fragment,
        			AccountFragment.newInstance(account), null,
        			R.anim.slide_in_right, R.anim.slide_out_left,
        			R.anim.slide_in_left, R.anim.slide_out_right,
        			true);
        }
    }
    
    @Override
    public void onAccountSwitchClick(int position, boolean isChecked) {
    	Account account = adapter.getAccount(position);
    	if (account != null) {
    		// Switching on saves the account. Google Talk asks Accounts for a configuration by
    		// type and name, while other types save the configuration the account already holds.
    		// Switching off disables the account.
    		int type = account.type;
    		AccountConfiguration configuration = account.configuration;
    		if (isChecked) {
    			// type 1 is Google Talk
    			if (type == Accounts.Type.GTALK) {
    				saveAccount(account);
    			} else {
    				saveAccount(account, configuration);
    			}
    		} else {
    			disableAccount(account);
    		}
    	}
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
        } else {
        	result = super.onOptionsItemSelected(item);
        }
		
		return result;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		ButterKnife.reset(this);
	}
	
	@Override
	public void onConnected(int type, String accountName) {
		L.d("AccountsFragment onConnected");

		// A connection is passed on to the contacts loader only if some account is online, which
		// restartLoader checks.
		restartLoader();
	}
	
	@Override
	public void onError(int type, String accountName, int errorCode, String errorMessage, Parcelable errorExtra) {
		// Google Talk errors get their own handling. For any other type, a message is shown only
		// for STATUS_ERROR, and the account is then updated with false in every case.
		switch (type) {
			case Accounts.Type.GTALK:
				handleGoogleTalkEvent(accountName, errorCode, errorMessage, errorExtra);
				break;
			default:
				// handle general errors
				if (errorCode == AuthenticationException.STATUS_ERROR) {
					showErrorMessage(errorMessage);
				}
				Accounts.updateAccount(type, accountName, false);
				break;
		}
	}
	
	private void prepareActionBar() {
    	// Casts the host to AppCompatActivity; when there is no support action bar, the title and
    	// Up button are left as they are.
    	ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.action_accounts);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(CustomizationUtil.getBackButtonIcon());
        }
    }
	
	private void handleGoogleTalkEvent(String accountName, int errorCode, String errorMessage, Parcelable errorExtra) {
		// The account is updated with false before the error is reported, whatever the error code.
		Accounts.updateAccount(Accounts.Type.GTALK, accountName, false);
		switch (errorCode) {
			case AuthenticationException.STATUS_ERROR:
				showErrorMessage(errorMessage);
				break;
			case AuthenticationException.STATUS_NETWORK_ERROR:
				Toasts.showShort(R.string.xmpp_error_network_or_server);
				break;
			case AuthenticationException.STATUS_GOOGLE_AUTH_ERROR:
				Toasts.showShort(R.string.xmpp_error_google_authentication);
				break;
			case AuthenticationException.STATUS_USER_RECOVERABLE:
				// For a recoverable error the extra carries the Intent to start, and its result
				// comes back to onActivityResult under REQUEST_USER_AUTHENTICATION.
				GoogleXmppAccountConfiguration.startUserAuthenticationActivity(getActivity(), (Intent) errorExtra);
				break;
			default:
				// Any other code goes to getErrorDialog, which may return no dialog; in that case
				// nothing is shown.
				Dialog dialog = GoogleXmppAccountConfiguration.getErrorDialog(getActivity(), errorCode);
				if (dialog != null) {
					dialog.show();
				}
				break;
		}
	}
	
	private void showErrorMessage(String errorMessage) {
		// Messages that Utils.isEmpty reports as empty produce no toast.
		if (!Utils.isEmpty(errorMessage)) {
			Toasts.showShort(errorMessage);
		}
	}
	
	private void handleNotAvailableServices(int resultCode) {
		// RESULT_OK asks the user to log in again; any other result shows the Google Play services
		// error.
		if (resultCode == Activity.RESULT_OK) {
			Toasts.showShort(R.string.xmpp_login_again);
		} else {
			Toasts.showShort(R.string.xmpp_error_google_play_services);
		}
	}
	
	private void handleUserAuthentication(int resultCode, Intent data) {
		// A result delivered with no Intent (the screen was backed out of) has no account name; an
		// empty account name makes the whole result ignored.
		String name = data != null ? GoogleXmppAccountConfiguration.getAccountName(data.getExtras()) : null;
		if (!TextUtils.isEmpty(name)) {
			// On success, a new Google Talk Account for that name (third argument true) is saved,
			// and saveAccount(Account) looks up its configuration by type and name.
			if (resultCode == Activity.RESULT_OK) {
				// success!
				saveAccount(new Account(Accounts.Type.GTALK, name, true));
			} else {
				// On any other result code, the account is updated with false and a Google
				// authentication error toast is shown.
				Accounts.updateAccount(Accounts.Type.GTALK, name, false);
				Toasts.showShort(R.string.xmpp_error_google_authentication);
			}
		}
	}
	
	private void saveAccount(@NonNull Account account) {
		// Fetches the configuration by the account's type and name, then delegates to the
		// two-argument overload.
		saveAccount(account, Accounts.getConfiguration(account.type, account.name));
	}
	
	private void saveAccount(@NonNull Account account, AccountConfiguration configuration) {
		Accounts.saveAccount(account, configuration);
	}
	
	private void disableAccount(@NonNull Account account) {
		Accounts.disableAccount(account);
	}
	
	private void restartLoader() {
		// Restarts the activity's contacts loader only when the accounts database reports at least
		// one online account.
		if (AccountsDatabaseWrapper.getInstance().hasOnlineAccounts()) {
			loaderInitializer.restartLoader(Constants.LOADER_MESSENGER_CONTACTS);
		}
	}
	
	/**
	 * Loader callbacks for LOADER_GET_ACCOUNTS only; both result methods throw
	 * IllegalArgumentException for any other loader id.
	 */
	private class GetAccountsLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Queries the accounts content URI with every column, no selection and the provider's
			// default sort order.
			return new CursorLoader(
    				getActivity(),
    				AccountsDatabaseWrapper.getInstance().getContentUri(),
    				null,
    				null,
    				null,
    				null);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			L.d("onLoadFinished " + loader.getId());
            switch (loader.getId()) {
	            case LOADER_GET_ACCOUNTS:
	            	// Hands the fresh cursor to the adapter; the loader manages the lifetime of
	            	// the cursor it delivers.
	            	adapter.swapCursor(cursor);
	                break;
	            default:
                    throw new IllegalArgumentException("Loader with id " + loader.getId() + " isn't defined.");
            }
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			L.d("onLoaderReset " + loader.getId());
			switch (loader.getId()) {
                case LOADER_GET_ACCOUNTS:
                	// Removes the adapter's cursor when the loader's data is being released, so
                	// the list stops reading from it.
                	adapter.changeCursor(null);
                    break;
                default:
                	throw new IllegalArgumentException("Loader with id " + loader.getId() + " isn't defined.");
            }
		}
	}
}
