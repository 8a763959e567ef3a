/*
 * Gson-style holder for an audio attachment: id, duration, owner, performer, title and url, each
 * nullable because any key may be absent.
 */
package com.evvevan.messenger.xmpp.vk.message;

import javax.annotation.Nullable;

public class JsonMessageAttachmentAudio implements JsonMessageAttachment {

    @Nullable
    private Integer aid;

    @Nullable
    private Integer duration;

    @Nullable
    private Integer owner_id;

    @Nullable
    private String performer;

    @Nullable
    private String title;

    @Nullable
    private String url;
}
