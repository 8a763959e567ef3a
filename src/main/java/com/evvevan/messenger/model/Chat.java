/*
 * Model of one conversation: summary fields such as date, snippet, read and attachment flags, plus
 * an optional list of messages. Chats sort newest first by the time of their first message. Only
 * the summary fields travel through a Parcel.
 */
package com.evvevan.messenger.model;

import android.os.Parcel;
import android.os.Parcelable;
import androidx.annotation.NonNull;

import java.util.List;

public class Chat implements Comparable<Chat>, Parcelable {

    public int id;
    public long date;
    public int messageCount;
    public String recipientIds;
    public String snippet;
    public String snippetCs;
    public boolean isRead;
    public String error;
    public boolean hasAttachment;
    public int accountType;

    public String originalId;
    public String name;

    public List<Message> messages;
    public Chat() {
    }
    /**
     * Builds a chat for display from a name and its messages; the summary fields keep their
     * defaults.
     */
    public Chat(String name, List<Message> messages) {
        this.name = name;
        this.messages = messages;
    }

    /**
     * Reads messages.get(0) of each chat, so both lists must be non-empty. A later first message
     * sorts earlier: times 2000 and 1000 order as 2000, 1000.
     */
    @Override
    public int compareTo(@NonNull Chat another) {
        if (messages.get(0).timeMillis< another.messages.get(0).timeMillis) {
            return 1;
        } else if (messages.get(0).timeMillis > another.messages.get(0).timeMillis) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * name and messages are not written, so a chat rebuilt from a Parcel has both null. The write
     * order must match the reads in CREATOR, and booleans travel as 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeLong(this.date);
        dest.writeInt(this.messageCount);
        dest.writeString(this.recipientIds);
        dest.writeString(this.snippet);
        dest.writeString(this.snippetCs);
        dest.writeInt(this.isRead ? 1 : 0);
        dest.writeString(this.error);
        dest.writeInt(this.hasAttachment ? 1 : 0);
        dest.writeString(this.originalId);
        dest.writeInt(this.accountType);
    }

    public static final Parcelable.Creator<Chat> CREATOR = new Parcelable.Creator<Chat>() {
        @Override
        public Chat createFromParcel(Parcel source) {
            Chat chat = new Chat();
            chat.id = source.readInt();
            chat.date = source.readLong();
            chat.messageCount = source.readInt();
            chat.recipientIds = source.readString();
            chat.snippet = source.readString();
            chat.snippetCs = source.readString();
            chat.isRead = source.readInt() == 1;
            chat.error = source.readString();
            chat.hasAttachment = source.readInt() == 1;
            chat.originalId = source.readString();
            chat.accountType = source.readInt();
            return chat;
        }

        @Override
        public Chat[] newArray(int size) {
            return new Chat[size];
        }
    };
}
