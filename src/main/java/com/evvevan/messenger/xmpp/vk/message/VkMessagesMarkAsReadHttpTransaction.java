/*
 * Sends messages.markAsRead for a list of message ids and reports the outcome as a Boolean. The
 * ids go out unchanged in the mids parameter after the access token, and JsonResult.asBoolean
 * reduces the reply to the Boolean.
 */
package com.evvevan.messenger.xmpp.vk.message;

import com.evvevan.messenger.xmpp.http.IllegalJsonException;
import com.evvevan.messenger.xmpp.vk.JsonResult;
import com.evvevan.messenger.xmpp.vk.VkAccount;
import com.evvevan.messenger.xmpp.vk.http.AbstractVkHttpTransaction;

import java.util.List;

import javax.annotation.Nonnull;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Marks the messages with the given comma-separated ids read ("messages.markAsRead").
 */
public class VkMessagesMarkAsReadHttpTransaction extends AbstractVkHttpTransaction<Boolean> {

    @Nonnull
    private final String messageIds;

    public VkMessagesMarkAsReadHttpTransaction(@Nonnull VkAccount account, @Nonnull String messageIds) {
        super(account, "messages.markAsRead");
        // Stored as given: a string such as "12,15" is neither split nor checked here.
        this.messageIds = messageIds;
    }

    @Nonnull
    @Override
    public List<NameValuePair> getRequestParameters() {
        final List<NameValuePair> result = super.getRequestParameters();
        result.add(new BasicNameValuePair("mids", messageIds));
        return result;
    }

    @Override
    protected Boolean getResponseFromJson(@Nonnull String json) throws IllegalJsonException {
        return JsonResult.asBoolean(json);
    }
}
