package com.evvevan.messenger.xmpp.common;

/**
 * Something shown to the user under a caption taken from a string resource.
 */
public interface Labeled {

    /**
     * A string resource id, resolved to the caption text when shown.
     */
    int getCaptionResId();
}
