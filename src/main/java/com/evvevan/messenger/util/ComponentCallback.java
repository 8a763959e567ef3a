package com.evvevan.messenger.util;

/**
 * Callbacks for activity, dialog etc.
 */
public interface ComponentCallback {

    /**
     * Called when back button is pressed.
     * {@code true} value is returned if press action was consumed.
     *
     * @return {@code true} if action was consumed, {@code false} otherwise such as to process by default method.
     */
    public boolean onBackPressed();

    /**
     * Called restart of component.
     */
    public void onRestart();
}
