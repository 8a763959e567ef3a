/*
 * Holder for a document attachment: id, extension, owner, size, title and url, each nullable since
 * any key may be missing.
 */
package com.evvevan.messenger.xmpp.vk.message;

import javax.annotation.Nullable;

public class JsonMessageAttachmentDoc implements JsonMessageAttachment {

    @Nullable
    private Integer did;

    @Nullable
    private String ext;

    @Nullable
    private Integer owner_id;

    @Nullable
    private Integer size;

    @Nullable
    private String title;

    @Nullable
    private String url;
}
