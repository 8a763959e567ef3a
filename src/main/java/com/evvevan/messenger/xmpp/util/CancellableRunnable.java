/*
 * A Runnable that can also be cancelled, before or while it runs.
 */
package com.evvevan.messenger.xmpp.util;

public interface CancellableRunnable extends Runnable {

	void cancel(boolean mayInterruptIfRunning);

}
