/*
 * Gson deserializer for an object holding either "response" or "error". A response carries "chats"
 * and "users" arrays. Users are read first so each kept chat can be joined to its user's name and
 * photo. An error becomes a MessagesResponse wrapping a VkError, and any other shape throws
 * JsonParseException.
 */
package com.evvevan.messenger.xmpp.vk.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.evvevan.messenger.xmpp.vk.VkError;
import com.evvevan.messenger.xmpp.vk.model.Friend;
import com.evvevan.messenger.xmpp.vk.model.MessagesResponse;
import com.evvevan.messenger.xmpp.vk.model.VkMessage;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ChatsHistoryGsonAdapter implements JsonDeserializer<MessagesResponse> {

	@Override
	public MessagesResponse deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException {

		if (!json.isJsonObject()) {
			throw new JsonParseException("Unexpected JSON type: "
					+ json.getClass());
		}

		JsonObject response = json.getAsJsonObject();
		MessagesResponse messagesResponse;
		if (response.has("response")) {
			messagesResponse = parseResponse(context, response);
		} else if (response.has("error")) {
			messagesResponse = parseError(context, response);
		} else {
			throw new JsonParseException("Unexpected JSON type: "
					+ json.getClass());
		}

		return messagesResponse;
	}

	private MessagesResponse parseError(JsonDeserializationContext context,
			JsonObject response) {
		JsonObject error = response.getAsJsonObject("error");
		
		VkError result = context.deserialize(error, VkError.class);

		return new MessagesResponse(result);
	}

	private MessagesResponse parseResponse(JsonDeserializationContext context,
			JsonObject response) {
		JsonObject responseData = response.getAsJsonObject("response");

		ArrayList<VkMessage> vkMessages = new ArrayList<VkMessage>();
		ArrayList<Friend> vkUsers = new ArrayList<Friend>();

		JsonArray chats = responseData.getAsJsonArray("chats");
		JsonArray users = responseData.getAsJsonArray("users");

		for (int i = 0; i < users.size(); i++) {
			Friend user = context.deserialize(users.get(i), Friend.class);
			vkUsers.add(user);
		}

		// The count passed on is the number of chats received, not the number kept. With 3 chats
		// of which one is a group chat, the result holds 2 messages and a count of 3.
		int arraySize = chats.size();
		for (int i = 0; i < arraySize; i++) {
			VkMessage vkMessage = context.deserialize(chats.get(i),
					VkMessage.class);

			if (isSingleUserChat(vkMessage)) {
				Friend user = findUserById(Long.valueOf(vkMessage.getUserId()), vkUsers);
				
				// A chat whose user is not among the returned users keeps its message but gets no
				// name or photo.
				if(user != null) {
					vkMessage.userName = user.getFirstName() + " " + user.getLastName();
					vkMessage.userPhoto = user.getPhotoMedium();
				}
				
				vkMessages.add(vkMessage);
			}
		}

		return new MessagesResponse(arraySize, vkMessages);
	}

	/**
	 * A linear scan that returns the first user with a matching id, or null when none matches.
	 */
	private static Friend findUserById(long vkId, ArrayList<Friend> vkUsers) {
		if (vkUsers != null) {
			for (Friend u : vkUsers) {
				if (vkId == u.getUserId()) {
					return u;
				}
			}
		}

		return null;
	}

	/**
	 * Treats a chat as one-to-one when it has zero or one users or no admin id; only such chats
	 * are kept.
	 */
	private boolean isSingleUserChat(VkMessage vkMessage) {
		return vkMessage.getUsersCount() == 0 || vkMessage.getUsersCount() == 1
				|| vkMessage.getAdminId() == null;
	}
}
