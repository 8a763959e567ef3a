package com.evvevan.messenger.xmpp.vk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * VK's "error" object: the error code and the server's message for it.
 */
public final class VkError {

    @Expose
    @SerializedName("error_code")
    private int errorCode;

    @Expose
    @SerializedName("error_msg")
    private String errorDescription;

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
