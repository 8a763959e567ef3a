/*
 * Static helper whose isEmpty treats a null collection the same as an empty one.
 */
package com.evvevan.messenger.xmpp.util;

import java.util.Collection;

public final class Collections {

    private Collections() {}

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
