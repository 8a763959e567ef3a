/*
 * Top-level friends reply whose "response" array is read into Friend objects; getFriends gives
 * null when that key is absent.
 */
package com.evvevan.messenger.xmpp.vk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class GetFriendsResponse {

    @Expose
    @SerializedName("response")
    private List<Friend> friends;

    public List<Friend> getFriends() {
        return friends;
    }
}
