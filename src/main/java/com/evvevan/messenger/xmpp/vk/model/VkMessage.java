/*
 * Model of a single VK message, built in one of three ways: by Gson from a JSON object through the
 * SerializedName keys, from a positional JsonArray through getFromJson, or as a placeholder
 * through getEmpty. The array route reads a flags integer and turns it into readState and out with
 * MessageFlag, so those two fields hold 0 or 1 however the message was built. Chat fields (chat
 * id, active list, user count, admin) are filled only by the Gson route; the other two leave them
 * at 0 or null. The public userPhoto and userName fields carry no Expose annotation and are filled
 * by callers rather than from JSON.
 */
package com.evvevan.messenger.xmpp.vk.model;

import com.google.gson.JsonArray;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evvevan.messenger.xmpp.vk.message.MessageFlag;

import java.util.Calendar;
import java.util.TimeZone;

public final class VkMessage {

    @Expose
    @SerializedName("mid")
    private String messageId;

    @Expose
    @SerializedName("uid")
    private String userId;

    @Expose
    private String date;

    @Expose
    @SerializedName("read_state")
    private int readState;

    @Expose
    private int out;

    @Expose
    private String title;

    @Expose
    private String body;

    @Expose
    @SerializedName("chat_id")
    private long chatId;

    @Expose
    @SerializedName("chat_active")
    private String chatActive;

    @Expose
    @SerializedName("users_count")
    private int usersCount;

    @Expose
    @SerializedName("admin_id")
    private Integer adminId;

    /**
     * Public and without Expose, so an Expose-filtering Gson neither reads nor writes it.
     */
    public String userPhoto;

    public String userName;

    public static VkMessage getFromJson(JsonArray jsonArray) {
        return new VkMessage(jsonArray);
    }

    /**
     * Placeholder for a user: no message id, the current UNIX time as date, readState 1 (read),
     * out 1 (outgoing), and null title and body. Because out is 1, isReceived() returns false for
     * it.
     */
    public static VkMessage getEmpty(String userId) {
        return new VkMessage(null, userId, getCurrentTime(), 1, 1, null, null);
    }

    /**
     * Epoch milliseconds do not depend on the time zone, so setting it does not change the result;
     * for example, 5999 ms gives "5", because integer division drops the remainder.
     */
    private static String getCurrentTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getDefault());

        // current UNIX time in seconds
        return String.valueOf(calendar.getTime().getTime() / 1000);
    }


    /**
     * No-argument constructor that Gson can use when it builds instances from JSON objects.
     */
    private VkMessage() {
    }

    private VkMessage(String messageId,
                      String userId,
                      String date,
                      int readState,
                      int out,
                      String title,
                      String body) {
        this.messageId = messageId;
        this.userId = userId;
        this.date = date;
        this.readState = readState;
        this.out = out;
        this.title = title;
        this.body = body;
    }

    /**
     * Positional layout: index 1 is the id, 2 the flags, 3 the user id, 4 the date, 5 the title
     * and 6 the body, while index 0 is not read. An array with fewer than seven elements fails
     * with an IndexOutOfBoundsException from JsonArray.get.
     */
    private VkMessage(JsonArray jsonArray) {
        // Read first because readState and out are both derived from it.
        final int flags = jsonArray.get(2).getAsInt();
        messageId = jsonArray.get(1).getAsString();
        userId = jsonArray.get(3).getAsString();
        date = jsonArray.get(4).getAsString();
        readState = readStateOf(flags);
        out = isOutbox(flags);
        title = jsonArray.get(5).getAsString();
        body = jsonArray.get(6).getAsString();
    }


    public String getMessageId() {
        return messageId;
    }

    public String getUserId() {
        return userId;
    }

    public String getDate() {
        return date;
    }

    public int getReadState() {
        return readState;
    }

    public int getOut() {
        return out;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public long getChatId() {
        return chatId;
    }

    public String getChatActive() {
        return chatActive;
    }

    public int getUsersCount() {
        return usersCount;
    }

    public Integer getAdminId() {
        return adminId;
    }

    /**
     * A message is treated as received whenever out is 0, which includes Gson-built messages whose
     * "out" key is missing.
     */
    public boolean isReceived() {
        return out == 0;
    }

    /**
     * Inverted mapping: 0 when the unread flag is applied and 1 otherwise, so 1 means read.
     */
    private int readStateOf(int flags) {
        return MessageFlag.unread.isApplied(flags) ? 0 : 1;
    }

    /**
     * Returns 1 when the outbox flag is applied and 0 otherwise, matching the "out" field's
     * convention.
     */
    private int isOutbox(int flags) {
        return MessageFlag.outbox.isApplied(flags) ? 1 : 0;
    }

}
