/*
 * Requests a user's friend list from friends.get and returns the profiles as Friend objects. The
 * factory builds the transaction. getRequestParameters adds uid and a fields list that names every
 * ApiUserField. The reply is mapped through GetFriendsResponse by a Gson that reads only @Expose
 * fields.
 */
package com.evvevan.messenger.xmpp.vk.user;

import com.google.gson.GsonBuilder;
import com.evvevan.messenger.xmpp.http.IllegalJsonException;
import com.evvevan.messenger.xmpp.vk.VkAccount;
import com.evvevan.messenger.xmpp.vk.http.AbstractVkHttpTransaction;
import com.evvevan.messenger.xmpp.vk.model.Friend;
import com.evvevan.messenger.xmpp.vk.model.GetFriendsResponse;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The friends of a user with all their profile fields ("friends.get"); null on an error reply.
 */
public class VkFriendsGetHttpTransaction extends AbstractVkHttpTransaction<List<Friend>> {

    @Nonnull
    private final String userId;

    private VkFriendsGetHttpTransaction(@Nonnull VkAccount account, @Nonnull String userId) {
        super(account, "friends.get");
        this.userId = userId;
    }

    @Nonnull
    public static VkFriendsGetHttpTransaction newInstance(@Nonnull VkAccount account, @Nonnull String userId) {
        return new VkFriendsGetHttpTransaction(account, userId);
    }

    @Nonnull
    @Override
    public List<NameValuePair> getRequestParameters() {
        final List<NameValuePair> result = super.getRequestParameters();
        result.add(new BasicNameValuePair("uid", userId));
        // values() keeps declaration order, so fields always reads first_name,last_name,nickname
        // and so on through photo_big, and any constant added to the enum is requested as well.
        result.add(new BasicNameValuePair("fields", ApiUserField.toParameter(Arrays.asList(ApiUserField.values()))));
        return result;
    }

    @Nullable
    @Override
    protected List<Friend> getResponseFromJson(@Nonnull String json) throws IllegalJsonException {
        try {
            // Malformed JSON surfaces as IllegalJsonException, while a well-formed reply of any
            // shape passes through getFriends.
            return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
                    .fromJson(json, GetFriendsResponse.class).getFriends();
        } catch (RuntimeException e) {
            throw new IllegalJsonException(e);
        }
    }
}
