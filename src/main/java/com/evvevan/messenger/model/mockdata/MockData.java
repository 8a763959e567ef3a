/*
 * Builds in-memory lists of sample contacts and chats. Nothing is stored, and each call makes
 * fresh objects, so callers own the lists they get.
 */
package com.evvevan.messenger.model.mockdata;

import com.evvevan.messenger.model.Chat;
import com.evvevan.messenger.model.XmppContact;

import java.util.ArrayList;
import java.util.List;

/**
 * Fake chats and contacts for filling the messenger tables by hand while developing.
 */
public final class MockData {

    /**
     * Milliseconds in a minute, the spacing between chat dates.
     */
    private static final long MINUTE = 60 * 1000L;

    private MockData() {
    }

    /**
     * Contact i comes from XmppContact.getMock(i), for i from 0 to count - 1; a count of zero
     * gives an empty list.
     */
    public static ArrayList<XmppContact> getContacts(int count) {
        ArrayList<XmppContact> contacts = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            contacts.add(XmppContact.getMock(i));
        }
        return contacts;
    }

    public static ArrayList<Chat> getChats(int count, int accountType, int messageCount) {
        return getChats(count, accountType, messageCount, null);
    }

    /**
     * Chats of one account type, a minute apart, newest first; with recipients, the chats take
     * them in turn.
     */
    public static ArrayList<Chat> getChats(int count, int accountType, int messageCount, List<String> recipients) {
        ArrayList<Chat> chats = new ArrayList<>(count);
        long now = System.currentTimeMillis();
        for (int i = 0; i < count; i++) {
            Chat chat = new Chat();
            chat.id = i;
            chat.accountType = accountType;
            // Chat 0 gets the current time and each later chat one minute less, so chat 3 is three
            // minutes old.
            chat.date = now - i * MINUTE;
            chat.messageCount = messageCount;
            // Without recipients the id text serves as the recipient; with three recipients, chat
            // 4 takes the one at index 1, since 4 % 3 is 1.
            chat.recipientIds = recipients == null || recipients.isEmpty()
                    ? String.valueOf(i) : recipients.get(i % recipients.size());
            chat.originalId = chat.recipientIds;
            chat.name = "Chat " + i;
            chat.snippet = "Message " + i;
            // Even ids are read, odd ones unread.
            chat.isRead = i % 2 == 0;
            chats.add(chat);
        }
        return chats;
    }
}
