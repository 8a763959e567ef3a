/*
 * Gson deserializer for a reply whose "response" is a flat array: element 0 is a total count and
 * every later element is a chat message. Only one-to-one messages are kept. An "error" object
 * becomes a MessagesResponse wrapping a VkError, and any other shape throws JsonParseException.
 */
package com.evvevan.messenger.xmpp.vk.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.evvevan.messenger.xmpp.vk.VkError;
import com.evvevan.messenger.xmpp.vk.model.MessagesResponse;
import com.evvevan.messenger.xmpp.vk.model.VkMessage;

import java.lang.reflect.Type;
import java.util.ArrayList;

class ChatsResponseGsonAdapter implements JsonDeserializer<MessagesResponse> {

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

	private MessagesResponse parseResponse(JsonDeserializationContext context,
			JsonObject response) {
		JsonArray responseArray = response.getAsJsonArray("response");

		int count = 0;
		ArrayList<VkMessage> vkMessages = new ArrayList<VkMessage>();

		JsonArray responseElements = responseArray.getAsJsonArray();
		int arraySize = responseElements.size();
		for (int i = 0; i < arraySize; i++) {
			// The count is taken as sent, not from the list size, so [150, m1, m2] gives count 150
			// even though at most two messages follow; an empty array leaves the count at 0.
			if (i == 0) { // first element is count
				count = responseElements.get(i).getAsInt();
			} else {
				VkMessage vkMessage = context.deserialize(
						responseElements.get(i), VkMessage.class);
				if (isSingleUserChat(vkMessage)) {
					vkMessages.add(vkMessage);
				}
			}
		}
		return new MessagesResponse(count, vkMessages);
	}

	private MessagesResponse parseError(JsonDeserializationContext context,
			JsonObject response) {
		JsonObject error = response.getAsJsonObject("error");
		
		VkError result = context.deserialize(error, VkError.class);

		return new MessagesResponse(result);
	}

	/**
	 * Unlike ChatsHistoryGsonAdapter, this check ignores the admin id, so only a users count of 0
	 * or 1 qualifies.
	 */
	private boolean isSingleUserChat(VkMessage vkMessage) {
		return vkMessage.getUsersCount() == 0 || vkMessage.getUsersCount() == 1;
	}
}
