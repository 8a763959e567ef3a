package com.evvevan.messenger.xmpp.vk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * VK's "error" object: the server's message for the error.
 */
public final class VkError {

  @Expose
  @SerializedName("error_msg")
  private String errorDescription;

  public String getErrorDescription() {
    return errorDescription;
  }
}
