/*
 * The thread in start0 reconnects and then waits on a private lock, while other threads wake it
 * through continueLoop or stop0. The continued flag is read and written only under that lock and
 * records each wake-up. A wake-up that arrives before the thread starts waiting is therefore not
 * lost, and the next round starts at once.
 */
package com.evvevan.messenger.xmpp.service;

import android.content.Context;

import com.evvevan.messenger.model.Account;
import com.evvevan.messenger.xmpp.account.AccountConnectionException;

import javax.annotation.Nonnull;

/**
 * start0() connects and then sleeps until continueLoop() (for example after the connection broke)
 * or stop(); each wake-up reconnects if needed, until the connection is stopped.
 */
public abstract class LoopedAccountConnection extends BaseAccountConnection {

    @Nonnull
    private final Object lock = new Object();

    private boolean continued;

    protected LoopedAccountConnection(@Nonnull Context context, @Nonnull Account account) {
        super(context, account);
    }

    public abstract void reconnectIfDisconnected() throws AccountConnectionException;

    public abstract void disconnect();

    @Override
    protected void start0() throws AccountConnectionException {
        while (!isStopped()) {
            reconnectIfDisconnected();
            synchronized (lock) {
                try {
                    // Both conditions are re-checked after each wait, so a spurious wake-up sends
                    // the thread back to waiting.
                    while (!continued && !isStopped()) {
                        lock.wait();
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and leaves start0 without another reconnect.
                    Thread.currentThread().interrupt();
                    return;
                }
                // Consumes the wake-up, so the next round waits again unless continueLoop is
                // called anew.
                continued = false;
            }
        }
    }

    @Override
    protected void stop0() {
        disconnect();
        // Wakes the waiting thread so start0 re-checks isStopped instead of staying asleep.
        continueLoop();
    }

    protected void continueLoop() {
        synchronized (lock) {
            continued = true;
            lock.notifyAll();
        }
    }
}
