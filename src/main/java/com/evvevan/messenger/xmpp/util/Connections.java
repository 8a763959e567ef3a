/*
 * Manages per-account message connections and one-off messaging jobs, all run on a shared thread
 * pool. Two maps keyed by Account and guarded by the class lock hold the state: CONNECTION_TASKS
 * lists connect tasks that are scheduled but not yet registered, and CONNECTIONS holds registered
 * connections. startListeningAccount records and queues a ConnectAccountTask, which registers its
 * connection through addConnection before starting it; stopListeningAccount cancels that task and
 * queues a DisconnectAccountTask. Chat-init and typing events go out as local broadcasts, which
 * OnConnectionReceiver turns into listener calls. tryGetConnection builds a logged-in Smack XMPP
 * connection with a bounded number of retries.
 */
package com.evvevan.messenger.xmpp.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miriria.mms.MmsApp;
import com.evvevan.messenger.R;
import com.evvevan.messenger.data.model.AccountType;
import com.evvevan.messenger.model.Account;
import com.evvevan.messenger.util.Accounts;
import com.evvevan.messenger.util.library.L;
import com.evvevan.messenger.util.library.Toasts;
import com.evvevan.messenger.util.library.Utils;
import com.evvevan.messenger.xmpp.GoogleOAuth2;
import com.evvevan.messenger.xmpp.GoogleXmppAccountConfiguration;
import com.evvevan.messenger.xmpp.XmppAccountConfiguration;
import com.evvevan.messenger.xmpp.account.AccountConnectionException;
import com.evvevan.messenger.xmpp.account.AuthenticationException;
import com.evvevan.messenger.xmpp.http.HttpTransactions;
import com.evvevan.messenger.xmpp.service.BaseAccountConnection;
import com.evvevan.messenger.xmpp.service.XmppAccountConnection;
import com.evvevan.messenger.xmpp.vk.VkAccount;
import com.evvevan.messenger.xmpp.vk.VkLongPollAccountConnection;
import com.evvevan.messenger.xmpp.vk.message.VkMessagesMarkAsReadHttpTransaction;
import com.evvevan.messenger.xmpp.vk.message.VkMessagesSendHttpTransaction;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.annotation.Nonnull;

import org.jivesoftware.smack.AndroidConnectionConfiguration;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

public final class Connections {

	/**
	 * Attempts are numbered 0 to 3, so tryGetConnection tries up to four times before giving up.
	 */
	private static final int CONNECTION_RETRIES = 3;

	/**
	 * Smack's packet reply timeout in milliseconds (15 seconds); it takes effect only once
	 * initSmackConfiguration is called.
	 */
	private static final int PACKET_REPLY_TIMEOUT = 15000;

	private static final String BASE = Connections.class.getCanonicalName();

	/**
	 * Pool of cores plus one threads, e.g. five on a four-core device; queued tasks can run in
	 * parallel with each other.
	 */
	private static final Executor EXECUTOR = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() + 1);
	/**
	 * Both maps are keyed by Account, so lookups rely on its equals and hashCode; every access
	 * here holds the lock on Connections.class.
	 */
	private static final HashMap<Account, BaseAccountConnection> CONNECTIONS = new HashMap<Account, BaseAccountConnection>();
	private static final HashMap<Account, CancellableRunnable> CONNECTION_TASKS = new HashMap<Account, CancellableRunnable>();

	private static final LocalBroadcastManager BROADCAST_MANAGER = LocalBroadcastManager.getInstance(MmsApp.getApplication());
	/**
	 * Receivers added through register get exactly these three actions.
	 */
	private static final IntentFilter INTENT_FILTER = new IntentFilter();

	static {
		INTENT_FILTER.addAction(Action.CHAT_INIT_COMPLETED);
		INTENT_FILTER.addAction(Action.USER_IS_TYPING);
		INTENT_FILTER.addAction(Action.USER_IS_NOT_TYPING);
	}

	private Connections() {}

	public static void initSmackConfiguration() {
		SmackConfiguration.setPacketReplyTimeout(PACKET_REPLY_TIMEOUT);
	}

	/**
	 * The task is recorded before it is queued, so isAccountConnecting is true as soon as this
	 * returns; put overwrites any earlier entry for an equal account.
	 */
	public static synchronized void startListeningAccount(Account account) {
		if (account != null) {
			L.d("startListeningAccount " + account.name + ", type " + account.type);
			final CancellableRunnable task = new ConnectAccountTask(account);
			CONNECTION_TASKS.put(account, task);
			EXECUTOR.execute(task);
		}
	}

	/**
	 * Cancels a pending connect task with interruption allowed, which also stops any connection
	 * that task has built. It then always queues a disconnect, so a connection registered earlier
	 * is stopped as well.
	 */
	public static synchronized void stopListeningAccount(Account account) {
		if (account != null) {
			L.d("stopListeningAccount " + account.name + ", type " + account.type);
			if (CONNECTION_TASKS.containsKey(account)) {
				L.d("stopListeningAccount has task");
				CONNECTION_TASKS.get(account).cancel(true);
				CONNECTION_TASKS.remove(account);
			}
			EXECUTOR.execute(new DisconnectAccountTask(account));
		}
	}

	/**
	 * Without network no task is queued and only a toast is shown; on success the result arrives
	 * later as a CHAT_INIT_COMPLETED broadcast.
	 */
	public static void initChat(Account account, String participant) {
		if (account != null) {
			if (Utils.hasInternetConnection()) {
				EXECUTOR.execute(new InitChatTask(account, participant));
			} else {
				Toasts.showLong(R.string.notification_network_problem);
			}
		}
	}

	public static void sendChatMessage(Account account, String threadId, String message, String participant) {
		if (account != null) {
			EXECUTOR.execute(new SendMessageTask(account, threadId, message, participant));
		}
	}

	public static void sendMarkAsRead(Account account, String threadId) {
		if (account != null) {
			EXECUTOR.execute(new MarkAsReadTask(account, threadId));
		}
	}

	/**
	 * False when no connection is registered for the account; otherwise the check depends on the
	 * account type.
	 */
	public static boolean isAccountConnected(Account account) {
		BaseAccountConnection connection = getConnection(account);
		return connection != null && isConnected(account, connection);
	}

	/**
	 * Reads the task map under the class lock; true from scheduling until the task registers a
	 * connection or fails.
	 */
	public static synchronized boolean isAccountConnecting(Account account) {
		return CONNECTION_TASKS.containsKey(account);
	}

	public static Connection getXmpp(Account account) throws AccountConnectionException {
		Connection connection = tryGetConnection(account, 0);
		L.d("getConnection: connection " + connection);
		if (connection != null) {
			return connection;
		} else {
			throw new AccountConnectionException(account.name);
		}
	}

	/**
	 * Holds the class lock for the whole network connect and login, retries included, so the other
	 * synchronized members wait meanwhile. Each call builds a fresh XMPPConnection from the
	 * account's configuration; for Google configurations SASL and the trust store are set first.
	 */
	public static synchronized Connection tryGetConnection(Account account, int connectionAttempt) throws AccountConnectionException {
		XmppAccountConfiguration configuration = (XmppAccountConfiguration) account.configuration;

		final AndroidConnectionConfiguration xmppConfiguration = configuration.toXmppConfiguration();
		if (GoogleXmppAccountConfiguration.isGoogleAccount(configuration)) {
			xmppConfiguration.setSASLAuthenticationEnabled(true);
			setTrustStore(xmppConfiguration);
		}

		final Connection connection = new XMPPConnection(xmppConfiguration);

		try {
			if (!connection.isConnected()) {
				connection.connect();
				if (!connection.isAuthenticated()) {
					connectionLogin(configuration, connection);
				}
			}
		} catch (XMPPException e) {
			L.e(e);
			connection.disconnect();
			if (connectionAttempt >= CONNECTION_RETRIES) {
				throw new AccountConnectionException(account.name);
			} else {
				return tryGetConnection(account, connectionAttempt + 1);
			}
		} catch (AuthenticationException e) {
			L.e(e);
			connection.disconnect();
			throw new AccountConnectionException(account.name);
		}
		return connection;
	}

	private static void setTrustStore(AndroidConnectionConfiguration xmppConfiguration) {
		// From API level 14 on, the system CA store is used, which needs no file path or password.
		// Older versions read a BKS file from the javax.net.ssl.trustStore property, or else from
		// java.home/etc/security/cacerts.bks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			xmppConfiguration.setTruststoreType("AndroidCAStore");
			xmppConfiguration.setTruststorePassword(null);
			xmppConfiguration.setTruststorePath(null);
		} else {
			xmppConfiguration.setTruststoreType("BKS");
			String trustStorePath = System.getProperty("javax.net.ssl.trustStore");
			if (trustStorePath == null) {
				trustStorePath = System.getProperty("java.home") + File.separator +
						"etc" + File.separator +
						"security" + File.separator + "cacerts.bks";
			}
			xmppConfiguration.setTruststorePath(trustStorePath);
		}
	}

	private static void connectionLogin(XmppAccountConfiguration configuration, Connection connection) throws XMPPException, AuthenticationException {
		// Google configurations log in through the X-GOOGLE-TOKEN SASL mechanism, mapped to
		// GoogleOAuth2 and given preference index 0, with a token fetched for the login. This
		// registration is global to Smack and is repeated on each login. Other accounts use login,
		// password and resource.
		if (GoogleXmppAccountConfiguration.isGoogleAccount(configuration)) {
			SASLAuthentication.registerSASLMechanism("X-GOOGLE-TOKEN", GoogleOAuth2.class);
			SASLAuthentication.supportSASLMechanism("X-GOOGLE-TOKEN", 0);
			connection.login(configuration.getLogin(), GoogleXmppAccountConfiguration.getAuthToken(configuration.getLogin()));
		} else {
			connection.login(configuration.getLoginForConnection(), configuration.getPassword(), configuration.getResource());
		}
	}

	private static boolean isConnected(Account account, BaseAccountConnection connection) {
		boolean result = false;
		// Types other than the four listed leave the result false. XMPP-based types ask the
		// connection itself; VKONTAKTE counts as connected until its connection is stopped.
		switch (AccountType.valueOf(account.type)) {
			case GOOGLE_TALK:
			case FACEBOOK:
			case XMPP:
				result = ((XmppAccountConnection) connection).isConnected();
				break;
			case VKONTAKTE:
				result = !connection.isStopped();
				break;
		}
		return result;
	}

	/**
	 * Registering a connection also ends the connecting state for the account, and stops the
	 * connection it replaces, outside the class lock that the latter's loop may be waiting for.
	 */
	private static void addConnection(Account account, BaseAccountConnection connection) {
		BaseAccountConnection replaced = null;
		synchronized (Connections.class) {
			removeConnectionTask(account);
			if (CONNECTIONS.containsKey(account)) {
				replaced = CONNECTIONS.remove(account);
			}
			CONNECTIONS.put(account, connection);
		}
		if (replaced != null) {
			replaced.stop();
		}
	}

	private static synchronized void removeConnection(Account account) {
		CONNECTIONS.remove(account);
	}

	private static synchronized void removeConnectionTask(Account account) {
		CONNECTION_TASKS.remove(account);
	}

	private static synchronized BaseAccountConnection getConnection(Account account) {
		return CONNECTIONS.get(account);
	}

	/**
	 * The receiver reads the type with a default of -1 when this extra is missing.
	 */
	private static Intent buildIntent(String action, int accountType, String threadId) {
		return new Intent(action).putExtra(Extra.TYPE, accountType).putExtra(Extra.THREAD_ID, threadId);
	}

	private static void sendEvent(String action, int accountType, String threadId) {
		BROADCAST_MANAGER.sendBroadcast(buildIntent(action, accountType, threadId));
	}

	public static void sendUserIsTypingEvent(int accountType, String threadId) {
		sendEvent(Action.USER_IS_TYPING, accountType, threadId);
	}

	public static void sendUserIsNotTypingEvent(int accountType, String threadId) {
		sendEvent(Action.USER_IS_NOT_TYPING, accountType, threadId);
	}

	public static void register(OnConnectionReceiver receiver) {
		BROADCAST_MANAGER.registerReceiver(receiver, INTENT_FILTER);
	}

	public static void unregister(OnConnectionReceiver receiver) {
		BROADCAST_MANAGER.unregisterReceiver(receiver);
	}

	public interface OnConnectionChangedListener {

		void onChatInitCompleted(AccountType type, String threadId);

		void onUserIsTyping(AccountType type, String threadId);

		void onUserIsNotTyping(AccountType type, String threadId);

	}

	public static final class OnConnectionReceiver extends BroadcastReceiver {
		@Nonnull
		private final OnConnectionChangedListener listener;

		public OnConnectionReceiver(@Nonnull OnConnectionChangedListener listener) {
			this.listener = listener;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// A null intent, or an action outside the three known ones, is ignored; the int type
			// is mapped back to AccountType before the listener is called.
			if (intent != null) {
				L.v("OnConnectionReceiver received " + intent.toString());
				String action = intent.getAction();
				int type = intent.getIntExtra(Extra.TYPE, -1);
				String threadId = intent.getStringExtra(Extra.THREAD_ID);
				if (Action.CHAT_INIT_COMPLETED.equals(action)) {
					listener.onChatInitCompleted(AccountType.valueOf(type), threadId);
				} else if (Action.USER_IS_TYPING.equals(action)) {
					listener.onUserIsTyping(AccountType.valueOf(type), threadId);
				} else if (Action.USER_IS_NOT_TYPING.equals(action)) {
					listener.onUserIsNotTyping(AccountType.valueOf(type), threadId);
				}
			}
		}

	}

	/**
	 * Extra and action names are prefixed with this class's canonical name, e.g. BASE +
	 * ".Thread.Id".
	 */
	private interface Extra {
		String TYPE = BASE + ".Account.Type";
		String THREAD_ID = BASE + ".Thread.Id";
	}

	private interface Action {
		String CHAT_INIT_COMPLETED = BASE + ".Chat.Init.Completed";
		String USER_IS_TYPING = BASE + ".User.Is.Typing";
		String USER_IS_NOT_TYPING = BASE + ".User.Is.Not.Typing";
	}

	private static class MarkAsReadTask implements Runnable {
		@Nonnull
		private final Account account;
		@Nonnull
		private final String threadId;

		private MarkAsReadTask(@Nonnull Account account, @Nonnull String threadId) {
			L.v("MarkAsReadTask");
			this.account = account;
			this.threadId = threadId;
		}

		@Override
		public void run() {
			// Only VKONTAKTE sends a read mark; XMPP types just log. The unread ids come from
			// local message content for the thread, and an empty id string skips the HTTP call.
			switch (account.type) {
				case Accounts.Type.VKONTAKTE:
					L.v("MarkAsReadTask vkontakte");
					try {
						String unreadMessagesIds = MessagingContentHelper.getUnreadMessagesIds(Utils.getApp().getContentResolver(), account.type, threadId);
						L.v("MarkAsReadTask messages ids " + unreadMessagesIds);
						if (!Utils.isEmpty(unreadMessagesIds)) {
							HttpTransactions.execute(new VkMessagesMarkAsReadHttpTransaction((VkAccount) Accounts.build(account), unreadMessagesIds));
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				case Accounts.Type.GTALK:
				case Accounts.Type.FACEBOOK:
				case Accounts.Type.XMPP:
					L.v("MarkAsReadTask xmpp");
					break;
			}
		}
	}

	private static class SendMessageTask implements Runnable {
		@Nonnull
		private final Account account;
		@Nonnull
		private final String threadId;
		@Nonnull
		private final String message;
		@Nonnull
		private final String participant;

		private SendMessageTask(@Nonnull Account account, @Nonnull String threadId, @Nonnull String message, @Nonnull String participant) {
			L.v("SendMessageTask account type " + account.type + ", name " + account.name);
			this.account = account;
			this.threadId = threadId;
			this.message = message;
			this.participant = participant;
		}

		@SuppressWarnings("ConstantConditions")
		@Override
		public void run() {
			switch (account.type) {
				// VKONTAKTE sends over HTTP and reports a network failure with a toast raised from
				// this background thread.
				case Accounts.Type.VKONTAKTE:
					L.v("SendMessageTask vkontakte");
					try {
						final Integer resultCode = HttpTransactions.execute(new VkMessagesSendHttpTransaction((VkAccount) Accounts.build(account), participant, message));
						handleVkResultCode(resultCode);
					} catch (IOException e) {
						e.printStackTrace();
						Toasts.showLongFromBackground(R.string.notification_network_problem);
					}
					break;
				case Accounts.Type.GTALK:
				case Accounts.Type.FACEBOOK:
				case Accounts.Type.XMPP:
					L.v("SendMessageTask xmpp");
					try {
						// XMPP types reuse the registered connection; with none registered, the
						// message is dropped without notice. A disconnected connection is
						// reconnected before the chat is opened with the given thread id and the
						// message is sent.
						final XmppAccountConnection connection = (XmppAccountConnection) getConnection(account);
						L.v("SendMessageTask connection " + connection);
						if (connection != null) {
							if (!connection.isConnected()) {
								L.v("SendMessageTask not connected");
								connection.tryToConnect();
							}
							L.v("SendMessageTask thread id " + threadId + ", participant " + participant);
							final Chat chat = connection.initChat(threadId, participant);
							connection.sendMessage(chat, message);
							L.v("SendMessageTask message " + message);
						}
					} catch (AccountConnectionException e) {
						L.e(e);
					}
					break;
			}
		}

		/**
		 * VK's error 5 (result code -5) marks the account as off and shows an error toast.
		 */
		private void handleVkResultCode(int resultCode) {
			switch (resultCode) {
				case -5:
					Accounts.updateAccount(account.type, account.name, false);
					Toasts.showLongFromBackground(R.string.xmpp_error_unauthorized_message_send);
					break;
			}
		}
	}

	private static class InitChatTask implements Runnable {
		@Nonnull
		private final Account account;
		@Nonnull
		private final String participant;

		private InitChatTask(@Nonnull Account account, @Nonnull String participant) {
			L.v("InitChatTask account type " + account.type + ", name " + account.name);
			this.account = account;
			this.participant = participant;
		}

		@Override
		public void run() {
			switch (account.type) {
				// VKONTAKTE needs no chat setup, so nothing happens here.
				case Accounts.Type.VKONTAKTE:
					break;
				case Accounts.Type.GTALK:
				case Accounts.Type.FACEBOOK:
				case Accounts.Type.XMPP:
					L.v("InitChatTask xmpp");
					try {
						final XmppAccountConnection connection = (XmppAccountConnection) getConnection(account);
						L.v("InitChatTask connection " + connection);
						if (connection != null) {
							if (!connection.isConnected()) {
								L.v("InitChatTask not connected");
								connection.tryToConnect();
							}
							// A null thread id opens a new chat. Its thread id is derived from the
							// account and chat, then broadcast with CHAT_INIT_COMPLETED to
							// registered receivers.
							final Chat chat = connection.initChat(null, participant);
							final String threadId = MessagingContentHelper.buildXmppThreadId(account, chat);
							L.v("InitChatTask chat " + threadId);
							sendEvent(Action.CHAT_INIT_COMPLETED, account.type, threadId);
						}
					} catch (AccountConnectionException e) {
						L.e(e);
					}
					break;
			}
		}
	}

	private static class DisconnectAccountTask implements Runnable {
		@Nonnull
		private final Account account;

		private DisconnectAccountTask(@Nonnull Account account) {
			L.v("DisconnectAccountTask account type " + account.type + ", name " + account.name);
			this.account = account;
		}

		@Override
		public void run() {
			// A connection is registered before it starts, so one still being set up is stopped too.
			final BaseAccountConnection connection = getConnection(account);
			L.v("DisconnectAccountTask connection " + connection);
			// With nothing registered there is nothing to stop; otherwise the connection is
			// stopped before it is unregistered.
			if (connection != null) {
				connection.stop();
				removeConnection(account);
			}
		}
	}

	// background thread
	private static class ConnectAccountTask implements CancellableRunnable {
		@Nonnull
		private final Context context;
		@Nonnull
		private final Account account;

		/**
		 * Assigned only inside run, and read by cancel from another thread.
		 */
		private BaseAccountConnection connection;

		/**
		 * Volatile so that a cancel on another thread is seen by the run thread before it starts
		 * the connection.
		 */
		private volatile boolean cancelled;

		private ConnectAccountTask(@Nonnull Account account) {
			L.v("ConnectAccountTask account type " + account.type + ", name " + account.name);
			this.context = MmsApp.getApplication().getApplicationContext();
			this.account = account;
		}

		@Override
		public void run() {
			// Registration comes before start so that DisconnectAccountTask and cancel can find a
			// connection that is still starting. addConnection also clears this task's map entry
			// and stops any connection it replaces.
			try {
				switch (account.type) {
					case Accounts.Type.VKONTAKTE:
						connection = new VkLongPollAccountConnection(context, account);
						addConnection(account, connection);
						if (!cancelled) {
							connection.start();
						}
						break;
					case Accounts.Type.GTALK:
					case Accounts.Type.FACEBOOK:
					case Accounts.Type.XMPP:
						connection = new XmppAccountConnection(context, account);
						addConnection(account, connection);
						if (!cancelled) {
							connection.start();
						}
						break;
				}
			} catch (AccountConnectionException e) {
				L.e(e);
				removeConnectionTask(account);
			}
		}

		@Override
		public void cancel(boolean mayInterruptIfRunning) {
			L.v("ConnectAccountTask cancel connection " + connection + ", " + mayInterruptIfRunning);
			// A task still queued, or not yet started, then starts no connection.
			cancelled = true;
			// Only a connection already built and assigned is stopped; before that point the flag
			// alone keeps run from starting it.
			if (mayInterruptIfRunning && connection != null) {
				connection.stop();
				removeConnection(account);
			}
		}

	}

}
