/*
 * Pairs an attachment's type string with an attachment object, and supplies a Gson deserializer
 * that reads the "type" member of a JSON object and compares it against photo, audio, video and
 * doc. Non-object input is rejected before any type is read.
 */
package com.evvevan.messenger.xmpp.vk.message;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import javax.annotation.Nullable;

/**
 * Indicates type of actual attached object (photo, audio, video, doc)
 */
public class JsonMessageTypedAttachment {

    @Nullable
    private String type;

    @Nullable
    private JsonMessageAttachment attachment;

    /**
     * Register this with a GsonBuilder for JsonMessageTypedAttachment so Gson calls deserialize
     * for each such element.
     */
    public static class Adapter implements JsonDeserializer<JsonMessageTypedAttachment> {

        @Override
        public JsonMessageTypedAttachment deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            final JsonMessageTypedAttachment result = new JsonMessageTypedAttachment();

            if (json.isJsonObject()) {
                // The "type" member must be a JSON primitive; getAsString turns a number into its
                // text form as well.
                final String type = json.getAsJsonObject().getAsJsonPrimitive("type").getAsString();

                if ("photo".equals(type)) {

                } else if ("audio".equals(type)) {

                } else if ("video".equals(type)) {

                } else if ("doc".equals(type)) {

                }


            } else {
                // Arrays, primitives and JSON null all land here; the message names the element's
                // runtime class, for example JsonArray.
                throw new JsonParseException("Unexpected JSON type: " + json.getClass());
            }

            return result;
        }
    }
}
