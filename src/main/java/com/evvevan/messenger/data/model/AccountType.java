/*
 * Enumerates account kinds, each with a fixed integer code and a text tag.
 */
package com.evvevan.messenger.data.model;

public enum AccountType {
    PHONE(0, "sms"),
    GOOGLE_TALK(1, "xmpp-google"), 
    FACEBOOK(2, "xmpp-facebook"), 
    VKONTAKTE(3, "vk"), XMPP(4, "xmpp");

    private int value = -1;
    private String text = null;

    private AccountType(int value, String text) {
        this.value = value;
        this.text = text;
    }

    public int getValue() {
        return this.value;
    }

    public String getText() {
        return this.text;
    }

    /**
     * Linear search by code; a code with no match falls back to PHONE, so valueOf(7) returns PHONE
     * rather than failing.
     */
    public static AccountType valueOf(int value) {
        AccountType ret = PHONE;
        for (AccountType type : AccountType.values()) {
            if (type.getValue() == value) {
                ret = type;
                break;
            }
        }

        return ret;
    }

}
