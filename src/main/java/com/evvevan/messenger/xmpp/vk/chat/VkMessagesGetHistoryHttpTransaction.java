/*
 * Builds a POST to the VK method messages.getHistory for one user and turns the JSON reply into a
 * MessagesResponse. The static factory is the only way to create it. The base class supplies the
 * URI and the access token, and this class appends uid, offset and a fixed count. The reply is
 * read by a Gson instance that maps only @Expose fields and hands MessagesResponse to a registered
 * adapter.
 */
package com.evvevan.messenger.xmpp.vk.chat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evvevan.messenger.xmpp.http.IllegalJsonException;
import com.evvevan.messenger.xmpp.vk.VkAccount;
import com.evvevan.messenger.xmpp.vk.http.AbstractVkHttpTransaction;
import com.evvevan.messenger.xmpp.vk.model.MessagesResponse;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * One page of the messages exchanged with a user, newest first ("messages.getHistory").
 */
public class VkMessagesGetHistoryHttpTransaction extends AbstractVkHttpTransaction<MessagesResponse> {

	/**
	 * Sent as count on every request; offset 0 with count 200 asks for the first 200 messages of
	 * the history.
	 */
	private static final int LOAD_COUNT = 200;

	@Nonnull
	private final String userId;

	private final int offset;

	private final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
			.registerTypeAdapter(MessagesResponse.class, new ChatsResponseGsonAdapter()).create();

	private VkMessagesGetHistoryHttpTransaction(@Nonnull VkAccount account, @Nonnull String userId, int offset) {
		super(account, "messages.getHistory");
		this.userId = userId;
		this.offset = offset;
	}

	/**
	 * The newest page already holds lastMessageId when nothing new arrived; the caller compares.
	 */
	@Nonnull
	public static VkMessagesGetHistoryHttpTransaction forUser(@Nonnull VkAccount account, @Nonnull String userId, int offset, @Nullable String lastMessageId) {
		return new VkMessagesGetHistoryHttpTransaction(account, userId, offset);
	}

	@Nonnull
	@Override
	public List<NameValuePair> getRequestParameters() {
		final List<NameValuePair> result = super.getRequestParameters();
		// These are appended after the access_token the base class puts first, so the parameters
		// go out in the order access_token, uid, offset, count.
		result.add(new BasicNameValuePair("uid", userId));
		result.add(new BasicNameValuePair("offset", String.valueOf(offset)));
		result.add(new BasicNameValuePair("count", String.valueOf(LOAD_COUNT)));
		return result;
	}

	@Override
	protected MessagesResponse getResponseFromJson(@Nonnull String json) throws IllegalJsonException {
		// Gson reports malformed or mistyped JSON with runtime exceptions, so a bad reply surfaces
		// to the caller as IllegalJsonException instead of a raw Gson exception.
		try {
			return gson.fromJson(json, MessagesResponse.class);
		} catch (RuntimeException e) {
			throw new IllegalJsonException(e);
		}
	}
}
