/*
 * Builds an ordered group of contacts from a comma-separated string of original ids, looking up
 * each id through XmppContact.get for one account type. Ids that resolve to nothing are dropped
 * silently, so size() can be smaller than the number of ids. getDisplayName joins the names with a
 * comma and a space, with no trailing separator.
 */
package com.evvevan.messenger.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class XmppContactsList {
    final private static String SEPARATOR = ", ";

    private List<XmppContact> contacts = new ArrayList<XmppContact>();
    private int accountType;

    public XmppContactsList(int accountType, String contacts) {
        this.accountType = accountType;
        // With a null or empty string, no lookup is made and the list stays empty.
        if(!TextUtils.isEmpty(contacts)) {
            setupContacts(contacts);
        }
    }

    public static XmppContactsList getContactsList(final int accountType, final String originalIds) {
        return new XmppContactsList(accountType,originalIds);
    }

    public boolean isEmpty() {
        return contacts == null || contacts.isEmpty();
    }

    public XmppContact first() {
        return contacts.size() > 0 ? contacts.get(0) : null;
    }

    public void add(XmppContact contact) {
        contacts.add(contact);
    }

    public int size() {
        return contacts.size();
    }

    public String getDisplayName() {
        final StringBuilder result = new StringBuilder();
        final int lastIndex = contacts.size() - 1;

        for(int i = 0; i < contacts.size(); i++ ) {
            result.append(contacts.get(i).getDisplayName());
            // For example, the names A, B and C become "A, B, C".
            if ( i != lastIndex){
                result.append(SEPARATOR);
            }
        }
        return result.toString();
    }

    private void setupContacts(String contacts) {
        // Splitting on "," alone, then trimming each part, means "a, b,,c" looks up a, b and c;
        // the empty part is skipped.
        final String[] contactIds = contacts.split(",");

        for(String id : contactIds) {
            if (!TextUtils.isEmpty(id)) {
                final XmppContact contact = XmppContact.get(accountType, id.trim());
                if (contact != null) {
                    this.contacts.add(contact);
                }
            }
        }
    }
}
