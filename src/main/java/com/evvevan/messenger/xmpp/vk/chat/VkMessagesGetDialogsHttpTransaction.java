/*
 * Builds one "execute" request whose "code" parameter is a server-side script that fetches a page
 * of dialogs and their users in a single round trip. The JSON reply is turned into a
 * MessagesResponse by a Gson instance that routes it through ChatsHistoryGsonAdapter.
 */
package com.evvevan.messenger.xmpp.vk.chat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evvevan.messenger.util.library.L;
import com.evvevan.messenger.xmpp.http.IllegalJsonException;
import com.evvevan.messenger.xmpp.vk.VkAccount;
import com.evvevan.messenger.xmpp.vk.http.AbstractVkHttpTransaction;
import com.evvevan.messenger.xmpp.vk.model.MessagesResponse;

import java.util.List;

import javax.annotation.Nonnull;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VkMessagesGetDialogsHttpTransaction extends
		AbstractVkHttpTransaction<MessagesResponse> {

	@Nonnull
	private final Integer offset;

	/**
	 * The page size: with offset 200, the script asks for dialogs 200 to 399.
	 */
	private static final Integer LOAD_COUNT = 200;

	private final Gson gson;

	private VkMessagesGetDialogsHttpTransaction(@Nonnull VkAccount account,
			@Nonnull Integer offset) {
		super(account, "execute");

		this.offset = offset;

		// Fields lacking @Expose are skipped whenever Gson maps objects by reflection, which
		// covers the nested objects the adapter reads through its context.
		gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
				.registerTypeAdapter(MessagesResponse.class, new ChatsHistoryGsonAdapter()).create();
	}

	@Nonnull
	public static VkMessagesGetDialogsHttpTransaction newInstance(
			@Nonnull VkAccount account, int offset) {
		return new VkMessagesGetDialogsHttpTransaction(account, offset);
	}

	@Nonnull
	@Override
	public List<NameValuePair> getRequestParameters() {
		final List<NameValuePair> result = super.getRequestParameters();

		result.add(new BasicNameValuePair("code", getCode()));

		return result;
	}

	/**
	 * The loop starts at index 1, so element 0 of the dialogs array never reaches chats. Each uid
	 * is appended with a trailing comma, for example "11,22,", before a single users.get call
	 * fetches all of them with photo_medium.
	 */
	private String getCode() {
		return "var dialogs = API.messages.getDialogs({\"count\":" + LOAD_COUNT
				+ ",\"offset\":" + offset
				+ "}); "
				+ "var indexMessage = 1; "
				+ "var messages=[]; "
				+ "var userIds=\"\"; "
				+ "while(indexMessage < dialogs.length){ "
				+ "var message = dialogs[indexMessage]; userIds = userIds + message.uid + \",\";"
				+ " indexMessage = indexMessage + 1;"
				+ " messages = messages + [message]; } "
				+ "var users = API.users.get({\"user_ids\": userIds, \"fields\": \"photo_medium\"});"
				+ " return {\"chats\": messages, \"users\": users};";

	}

	@Override
	protected MessagesResponse getResponseFromJson(@Nonnull String json)
			throws IllegalJsonException {

		L.v("getResponseFromJson " + json);

		return getChats(json);
	}

	private MessagesResponse getChats(String json) {
		return gson.fromJson(json, MessagesResponse.class);
	}

}
