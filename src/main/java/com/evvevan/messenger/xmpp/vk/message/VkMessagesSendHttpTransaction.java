/*
 * Builds a VK "messages.send" call that sends one text message to one user on behalf of an
 * account. The base class supplies the common request parameters, and this class adds the
 * recipient, the text and a fixed type; the reply JSON is reduced to an Integer result code.
 */
package com.evvevan.messenger.xmpp.vk.message;

import com.evvevan.messenger.xmpp.http.IllegalJsonException;
import com.evvevan.messenger.xmpp.vk.JsonResult;
import com.evvevan.messenger.xmpp.vk.VkAccount;
import com.evvevan.messenger.xmpp.vk.http.AbstractVkHttpTransaction;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VkMessagesSendHttpTransaction extends AbstractVkHttpTransaction<Integer> {

    @Nonnull
    private final String userId;

    @Nonnull
    private final String message;

    public VkMessagesSendHttpTransaction(@Nonnull VkAccount account, @Nonnull String userId, @Nonnull String message) {
        super(account, "messages.send");
        this.userId = userId;
        this.message = message;
    }

    @Override
    @Nonnull
    public List<NameValuePair> getRequestParameters() {
        // Extends the list the superclass builds, so the account-level parameters stay in the
        // request ahead of the three added here.
        List<NameValuePair> result = super.getRequestParameters();

        result.add(new BasicNameValuePair("uid", userId));
        result.add(new BasicNameValuePair("message", message));
        // The type is always sent as the string "0".
        result.add(new BasicNameValuePair("type", String.valueOf(0)));

        return result;
    }


    @Override
    @Nullable
    protected Integer getResponseFromJson(@Nonnull String json) throws IllegalJsonException {
        // Parsing is delegated to JsonResult.asResultCode, and any IllegalJsonException it throws
        // reaches the caller unchanged.
        return JsonResult.asResultCode(json);
    }

}
