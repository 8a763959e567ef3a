package com.evvevan.messenger.xmpp.realm;

import javax.annotation.Nonnull;

public final class Realms {

    /**
     * Joins the realm id and the index: "vk" and 2 give "vk~2".
     */
    private static final String DELIMITER = "~";

    private Realms() {
    }

    /**
     * The id of the index-th account of a realm, for example "vk~0".
     */
    @Nonnull
    public static String makeAccountId(@Nonnull String realmId, int index) {
        return realmId + DELIMITER + index;
    }
}
