package com.evvevan.messenger.xmpp.user;

import android.net.Uri;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A person of a realm, as its server describes them.
 */
public interface User {

    @Nonnull
    String getId();

    @Nonnull
    String getDisplayName();

    /**
     * Check this before getAvatar(), which may return null.
     */
    boolean hasAvatar();

    @Nullable
    Uri getAvatar();
}
