package com.evvevan.messenger.xmpp.vk.message;

/**
 * Bits of the flags VK gives a message in long-poll updates.
 */
public enum MessageFlag {

    unread(1),
    outbox(2);

    private final int mask;

    MessageFlag(int mask) {
        this.mask = mask;
    }

    /**
     * True when any bit of the mask is set. For example, flags 3 carry both unread and outbox.
     */
    public boolean isApplied(int flags) {
        return (flags & mask) != 0;
    }
}
