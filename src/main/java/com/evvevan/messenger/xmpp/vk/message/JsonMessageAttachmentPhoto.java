package com.evvevan.messenger.xmpp.vk.message;

import javax.annotation.Nullable;

/**
 * Photo attachment. Each field may be null when the JSON omits its key.
 */
public class JsonMessageAttachmentPhoto implements JsonMessageAttachment {

    /**
     * Boxed Integer, so a missing owner can stay null instead of becoming 0.
     */
    @Nullable
    private Integer owner_id;

    /**
     * Image id
     */
    @Nullable
    private Integer pid;

    /**
     * Image regular size url
     */
    @Nullable
    private String src;

    /**
     * Image big size url
     */
    @Nullable
    private String src_big;
}
