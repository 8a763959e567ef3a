/*
 * Coordinates background synchronization of accounts through one lazily created instance. A full
 * sync either runs once on a shared fixed thread pool or repeats on a scheduled pool. Each run or
 * schedule is kept per account in a map, so a new request for that account cancels the previous
 * one first. Contact, chat and message syncs are submitted without being tracked. Receivers passed
 * to register hear the started, finished and error actions through the shared local broadcast
 * manager.
 */
package com.evvevan.messenger.xmpp.sync.service;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.IntentFilter;
import androidx.annotation.IntDef;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miriria.mms.MmsApp;
import com.evvevan.messenger.model.Account;
import com.evvevan.messenger.util.library.L;
import com.evvevan.messenger.xmpp.util.CancellableRunnable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class WorkingSyncService {

	private static final String BASE = WorkingSyncService.class
			.getCanonicalName();

	/**
	 * Given in milliseconds, which matches the TimeUnit.MILLISECONDS used when scheduling. It
	 * serves both as the default first delay and as the repeat interval.
	 */
	private static final long PERIOD = AlarmManager.INTERVAL_HOUR;

	/**
	 * Sized one thread above the core count, so 4 cores give 5 threads. The scheduled pool below
	 * uses the same sizing.
	 */
	private static final Executor EXECUTOR = Executors
			.newFixedThreadPool(Runtime.getRuntime().availableProcessors() + 1);
	private static final ScheduledExecutorService SCHEDULED_EXECUTOR = Executors
			.newScheduledThreadPool(Runtime.getRuntime().availableProcessors()
					+ 1);
	/**
	 * These maps hold at most one running full sync and one schedule per account, keyed by Account
	 * equality. They are plain HashMaps, read and written only inside synchronized methods.
	 */
	private static final HashMap<Account, CancellableRunnable> SYNC_ALL_TASKS = new HashMap<>();
	private static final HashMap<Account, ScheduledFuture> SCHEDULED_SYNC_ALL_TASKS = new HashMap<>();

	private static final LocalBroadcastManager BROADCAST_MANAGER = LocalBroadcastManager
			.getInstance(MmsApp.getApplication());
	private static final ContentResolver CONTENT_RESOLVER = MmsApp
			.getApplication().getContentResolver();

	/**
	 * Built once when the class loads. Every receiver added through register shares this filter.
	 */
	private static final IntentFilter INTENT_FILTER = new IntentFilter();
	static {
		INTENT_FILTER.addAction(Action.SYNC_STARTED);
		INTENT_FILTER.addAction(Action.SYNC_FINISHED);
		INTENT_FILTER.addAction(Action.SYNC_ERROR);
	}

	private WorkingSyncService() {

	}

	public static LocalBroadcastManager getBroadcastManager() {
		return BROADCAST_MANAGER;
	}

	public static void register(SyncStateReceiver syncStateReceiver) {
		BROADCAST_MANAGER.registerReceiver(syncStateReceiver, INTENT_FILTER);
	}

	public static void unregister(SyncStateReceiver syncStateReceiver) {
		BROADCAST_MANAGER.unregisterReceiver(syncStateReceiver);
	}

	public static WorkingSyncService getInstance() {
		return WorkingSyncServiceHolder.HOLDER_INSTANCE;
	}

	/**
	 * Uses PERIOD as the first delay, so the first run comes one hour after the call.
	 */
	public synchronized void addScheduledSyncAll(
			final Account account) {
		addScheduledSyncAll(account, PERIOD);
	}

	/**
	 * The first run comes after initialDelay; later runs repeat every PERIOD.
	 */
	public synchronized void addScheduledSyncAll(
			final Account account, long initialDelay) {
		L.v("addScheduledSyncAll: type " + account.type + ", name "
				+ account.name);
		// Cancelling the old schedule before storing the new one keeps the account to a single
		// repeating schedule. Overwriting the map entry alone would leave the old future running.
		removeScheduledSyncAllTaskForAccount(account);
		ScheduledFuture scheduledSyncAllTask = scheduleSyncAll(account, initialDelay);
		SCHEDULED_SYNC_ALL_TASKS.put(account, scheduledSyncAllTask);
	}

	public synchronized void removeScheduledSyncAll(
			final Account account) {
		L.v("removeScheduledSyncAll: type " + account.type + ", name "
				+ account.name);
		removeScheduledSyncAllTaskForAccount(account);
	}

	public synchronized void syncAll(final Account account) {
		L.v("syncAll: type " + account.type + ", name " + account.name);
		// Any earlier full sync for this account is cancelled with interruption before a new one
		// starts. This means two full syncs of one account never run side by side through this
		// method.
		stopSyncAllTaskForAccount(account);
		final CancellableRunnable task = new SyncAllTask(account,
				CONTENT_RESOLVER);
		EXECUTOR.execute(task);
		SYNC_ALL_TASKS.put(account, task);
	}

	/**
	 * Not synchronized or tracked, so repeated calls can run several contact syncs for the same
	 * account at once. The same holds for the chat and message syncs below.
	 */
	public void syncContacts(final Account account) {
		L.v("syncContacts: type " + account.type + ", name " + account.name);
		EXECUTOR.execute(new SyncContactsTask(account));
	}

	public void syncChats(final Account account) {
		L.v("syncChats: type " + account.type + ", name " + account.name);
		EXECUTOR.execute(new SyncChatsTask(CONTENT_RESOLVER, account));
	}

	public void syncChatMessages(final Account account) {
		L.v("syncChatMessages: type " + account.type + ", name " + account.name);
		EXECUTOR.execute(new SyncChatMessagesTask(account));
	}

	public synchronized void stopSyncAll(final Account account) {
		L.v("stopSyncAll: type " + account.type + ", name " + account.name);
		stopSyncAllTaskForAccount(account);
	}

	/**
	 * Cancels with interruption and drops the entry. If the account has no entry, nothing happens.
	 */
	private synchronized void stopSyncAllTaskForAccount(
			Account account) {
		if (SYNC_ALL_TASKS.containsKey(account)) {
			SYNC_ALL_TASKS.get(account).cancel(true);
			SYNC_ALL_TASKS.remove(account);
		}
	}

	private synchronized void removeScheduledSyncAllTaskForAccount(
			Account account) {
		if (SCHEDULED_SYNC_ALL_TASKS.containsKey(account)) {
			SCHEDULED_SYNC_ALL_TASKS.get(account).cancel(true);
			SCHEDULED_SYNC_ALL_TASKS.remove(account);
		}
	}

	/**
	 * With scheduleAtFixedRate, a run that overruns PERIOD delays the next one instead of
	 * overlapping it. If a run throws, later runs stop.
	 */
	private ScheduledFuture scheduleSyncAll(
			final Account account, long initialDelay) {
		return SCHEDULED_EXECUTOR.scheduleAtFixedRate(new SyncAllTask(account,
				CONTENT_RESOLVER), initialDelay, PERIOD, TimeUnit.MILLISECONDS);
	}

	/**
	 * The class's canonical name is prefixed so these action names do not collide with other
	 * broadcasts.
	 */
	interface Action {
		String SYNC_STARTED = BASE + ".Sync.Started";
		String SYNC_FINISHED = BASE + ".Sync.Finished";
		String SYNC_ERROR = BASE + ".Sync.Error";
	}

	interface Extra {
		String TYPE = BASE + ".Type";
		String ACCOUNT = BASE + ".Account";
		String ERROR = BASE + ".Error";
	}

	/**
	 * These five distinct values are the only ones accepted by the SyncTypes annotation below.
	 */
	public interface SyncType {
		int CONTACTS = 0x6f;
		int ICONS = 0xd3;
		int STATUSES = 0x137;
		int CHATS = 0x19b;
		int MESSAGES = 0x1ff;
	}

	/**
	 * Source retention limits this annotation to lint checks of int arguments; nothing of it
	 * remains at runtime.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@IntDef({ SyncType.CONTACTS, SyncType.ICONS, SyncType.STATUSES,
			SyncType.CHATS, SyncType.MESSAGES })
	public @interface SyncTypes {

	}

	/**
	 * The instance is created when getInstance first touches this holder, and JVM class
	 * initialization makes that creation happen once.
	 */
	private static class WorkingSyncServiceHolder {
		private static final WorkingSyncService HOLDER_INSTANCE = new WorkingSyncService();
	}
}
