/*
 * Fetches profiles for a comma-separated list of ids through users.get and adapts each one to the
 * app's User interface. The caller picks the fields. The reply is parsed with the same
 * GetFriendsResponse model as friends.get, and each Friend is wrapped in a VkUser that derives the
 * id, display name and avatar from it when asked.
 */
package com.evvevan.messenger.xmpp.vk.user;

import android.net.Uri;

import com.google.gson.GsonBuilder;
import com.evvevan.messenger.xmpp.http.IllegalJsonException;
import com.evvevan.messenger.xmpp.user.User;
import com.evvevan.messenger.xmpp.vk.VkAccount;
import com.evvevan.messenger.xmpp.vk.http.AbstractVkHttpTransaction;
import com.evvevan.messenger.xmpp.vk.model.Friend;
import com.evvevan.messenger.xmpp.vk.model.GetFriendsResponse;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The profiles of the users with the given comma-separated ids ("users.get"); null on an error
 * reply.
 */
public class VkUsersGetHttpTransaction extends AbstractVkHttpTransaction<List<User>> {

    @Nonnull
    private final String userIds;

    /**
     * Only the fields named here are requested. VkUser reads first_name, last_name and
     * photo_medium, so its names and avatar depend on those fields being in this list.
     */
    @Nonnull
    private final List<ApiUserField> fields;

    private VkUsersGetHttpTransaction(@Nonnull VkAccount account, @Nonnull String userIds, @Nonnull List<ApiUserField> fields) {
        super(account, "users.get");
        this.userIds = userIds;
        this.fields = fields;
    }

    @Nonnull
    public static VkUsersGetHttpTransaction newInstance(@Nonnull VkAccount account, @Nonnull String userIds, @Nonnull List<ApiUserField> fields) {
        return new VkUsersGetHttpTransaction(account, userIds, fields);
    }

    @Nonnull
    @Override
    public List<NameValuePair> getRequestParameters() {
        final List<NameValuePair> result = super.getRequestParameters();
        // The ids string goes out unchanged as uids, for example "1,2,3".
        result.add(new BasicNameValuePair("uids", userIds));
        result.add(new BasicNameValuePair("fields", ApiUserField.toParameter(fields)));
        return result;
    }

    @Nullable
    @Override
    protected List<User> getResponseFromJson(@Nonnull String json) throws IllegalJsonException {
        final List<Friend> profiles;
        try {
            // same shape as friends.get: a "response" array of profiles
            profiles = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
                    .fromJson(json, GetFriendsResponse.class).getFriends();
        } catch (RuntimeException e) {
            throw new IllegalJsonException(e);
        }
        // When the parsed reply holds no profile list, null is returned rather than an empty list,
        // so a caller can tell a failed reply from a request that matched no users.
        if (profiles == null) {
            return null;
        }
        // Sized to the profile count; the result keeps the order of the reply.
        final List<User> result = new ArrayList<User>(profiles.size());
        for (Friend profile : profiles) {
            result.add(new VkUser(profile));
        }
        return result;
    }

    /**
     * A view over one Friend. It stores the profile reference, and each getter reads the profile
     * at call time.
     */
    private static final class VkUser implements User {

        @Nonnull
        private final Friend profile;

        private VkUser(@Nonnull Friend profile) {
            this.profile = profile;
        }

        @Nonnull
        @Override
        public String getId() {
            // The user id rendered as a string; for example, 1234 becomes "1234".
            return String.valueOf(profile.getUserId());
        }

        @Nonnull
        @Override
        public String getDisplayName() {
            // First and last name joined by one space. A null part appears as the text null,
            // because string concatenation renders null that way.
            return profile.getFirstName() + " " + profile.getLastName();
        }

        @Override
        public boolean hasAvatar() {
            // Only photo_medium counts; photo and photo_big are not consulted.
            return profile.getPhotoMedium() != null;
        }

        @Nullable
        @Override
        public Uri getAvatar() {
            // Uri.parse builds the Uri from the photo URL string without checking it.
            return hasAvatar() ? Uri.parse(profile.getPhotoMedium()) : null;
        }
    }
}
