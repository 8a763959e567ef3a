/*
 * Top-level messages reply holding either a list of messages or an error. Gson fills the fields by
 * key, and the two extra constructors let code build either outcome directly.
 */
package com.evvevan.messenger.xmpp.vk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evvevan.messenger.xmpp.vk.VkError;

import java.util.List;

public final class MessagesResponse {

    /**
     * No SerializedName, so it is read from a "count" key; it stays 0 when that key is missing.
     */
    @Expose
    private int count;

    @Expose
    @SerializedName("response")
    private List<VkMessage> vkMessages;

    @Expose
    @SerializedName("error")
    private VkError error;

    public MessagesResponse() {
    }

    /**
     * Builds an error-only reply; count stays 0 and the message list stays null.
     */
    public MessagesResponse(VkError error) {
        this.error = error;
    }

    /**
     * Builds a successful reply with no error set, so getError() returns null.
     */
    public MessagesResponse(int count, List<VkMessage> vkMessages) {
        this.count = count;
        this.vkMessages = vkMessages;
    }


    public VkError getError() {
        return error;
    }

    public int getCount() {
        return count;
    }

    public List<VkMessage> getMessages() {
        return vkMessages;
    }


}
