/*
 * Checked exception type that adds nothing to Exception.
 */
package com.evvevan.messenger.xmpp.sync;

public class SyncAllTaskIsAlreadyRunning extends Exception {}
