package com.evvevan.messenger.xmpp.service;

import android.content.ContentResolver;
import android.content.Context;

import com.evvevan.messenger.model.Account;
import com.evvevan.messenger.util.Accounts;
import com.evvevan.messenger.util.library.L;
import com.evvevan.messenger.xmpp.account.AccountConnectionException;
import com.evvevan.messenger.xmpp.account.connection.AccountConnection;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

/**
 * isStopped() is true while either flag is set, so stopDelayed() ends a start0() loop before
 * stop0() has run.
 */
public abstract class BaseAccountConnection implements AccountConnection {

    private static final int DEFAULT_RETRY_COUNT = 5;

    @Nonnull
    private final AtomicBoolean stopped = new AtomicBoolean(true);

    @Nonnull
    private final AtomicBoolean stopping = new AtomicBoolean(false);

    @Nonnull
    protected final Account account;

    @Nonnull
    protected final Context context;

    @Nonnull
    protected final ContentResolver contentResolver;

    private final int retryCount;

    protected BaseAccountConnection(@Nonnull Context context, @Nonnull Account account, int retryCount) {
        this.account = account;
        // Keeps the application context so the connection never holds on to an Activity.
        this.context = context.getApplicationContext();
        this.contentResolver = context.getApplicationContext().getContentResolver();
        this.retryCount = retryCount;
    }

    protected BaseAccountConnection(@Nonnull Context context, @Nonnull Account account) {
        this(context, account, DEFAULT_RETRY_COUNT);
    }

    @Override
    public boolean isStopped() {
        return this.stopped.get()
                || this.stopping.get();
    }

    @Override
    public final void start() throws AccountConnectionException {
        // first of all isStopped should become false and after that start logic should be triggered
        this.stopped.compareAndSet(true, false);
        // Clears any pending delayed stop, otherwise isStopped() would stay true and start0()
        // would exit at once.
        this.stopping.set(false);
        start0();
    }

    @Override
    public final void stop() {
        // stop0() runs when this call flips stopped, or when stopDelayed() left stopping set. Once
        // stopping is cleared, repeated calls do nothing.
        if (this.stopped.compareAndSet(false, true)
                || this.stopping.get()) {
            L.d("Trying to stop connection");
            this.stopping.set(false);

            // first of all isStopped should become true and after that stop logic should be triggered
            stop0();
        } else {
            L.d("Connection is already stopped");
        }
    }

    @Override
    public final void stopDelayed() {
        // Only marks the connection as stopped without cleanup; a later stop() call runs stop0().
        this.stopped.set(true);
        this.stopping.set(true);
    }

    /**
     * Method must:
     * 1. Prepare connection (for example initialize variables, etc)
     * <p/>
     * 2. Start loop for input events processing
     * </p>
     * 3. Use {@link #isStopped()} to exit loop
     *
     * @throws AccountConnectionException
     */
    protected abstract void start0() throws AccountConnectionException;

    /**
     * Method must:
     * 1. Guarantee that all executed by connection methods will finish on stop
     * <p/>
     * 2. Finish properly-rollback all changes related to account settings (do not save state, etc)
     * </p>
     * 3. Finishes all connection logic
     */
    protected abstract void stop0();

    @Override
    public boolean isInternetConnectionRequired() {
        return Accounts.getRealm(this.account.type).isInternetConnectionRequired();
    }

    @Override
    public int getRetryCount() {
        return this.retryCount;
    }
}
