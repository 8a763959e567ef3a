/*
 * Model of one chat message that sorts newest first and can be parceled to pass between
 * components. writeToParcel and MessagesCreator must write and read the same fields in the same
 * order.
 */
package com.evvevan.messenger.model;

import android.os.Parcel;
import android.os.Parcelable;
import androidx.annotation.NonNull;

import com.evvevan.messenger.data.model.AccountType;

public class Message  implements Comparable<Message>, Parcelable {

    public String id;
    public int chatId;
    public String authorName;
    public String avatar;
    public long timeMillis;
    public String text;
    public boolean isIncoming;
    public boolean isUnread;
    public AccountType accountType;

    public Message() {
    }

    /**
     * Builds a message from its content and flags only; id, chat, author and account type stay
     * unset.
     */
    public Message(String text, long timeMillis, boolean isIncoming, boolean isUnread) {
        this.text = text;
        this.timeMillis = timeMillis;
        this.isIncoming = isIncoming;
        this.isUnread = isUnread;
    }

    /**
     * A larger timeMillis sorts earlier, so times 5000 and 9000 order as 9000, 5000.
     */
    @Override
    public int compareTo(@NonNull Message another) {
        if (timeMillis< another.timeMillis) {
            return 1;
        } else if (timeMillis> another.timeMillis) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeInt(this.chatId);
        dest.writeString(this.text);
        dest.writeLong(this.timeMillis);
        dest.writeInt(this.isIncoming ? 1 : 0);
        // Unread is stored inverted, 0 for unread and 1 for read. createFromParcel reads 0 back as
        // unread, so both sides must change together.
        dest.writeInt(this.isUnread ? 0 : 1);
        dest.writeString(this.authorName);
        dest.writeString(this.avatar);
        // The account type travels as its int value and is rebuilt with AccountType.valueOf, so
        // accountType must be set before the message is written.
        dest.writeInt(this.accountType.getValue());
    }

    public static final MessagesCreator CREATOR = new MessagesCreator();

    public static class MessagesCreator implements Parcelable.Creator<Message> {

        @Override
        public Message createFromParcel(Parcel in) {
            Message message = new Message();
            message.id = in.readString();
            message.chatId = in.readInt();
            message.text = in.readString();
            message.timeMillis = in.readLong();
            message.isIncoming = in.readInt() == 1;
            message.isUnread = in.readInt() == 0;
            message.authorName = in.readString();
            message.avatar = in.readString();
            message.accountType = AccountType.valueOf(in.readInt());
            return message;
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    }
}
