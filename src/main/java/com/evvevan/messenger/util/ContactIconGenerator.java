/*
 * Picks an avatar drawable for a contact list, an XMPP contact, a phone contact or a user by
 * taking an id or hash modulo seven. It uses the single-person or group colour array depending on
 * the recipient count. When a photo is available for a single recipient, it pairs the drawable
 * with a photo Uri. getToolbarColors then maps the chosen drawable to its toolbar, status bar and
 * text colour resources.
 */
package com.evvevan.messenger.util;

import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import androidx.annotation.Nullable;
import android.util.Pair;

import com.miriria.mms.data.Contact;
import com.miriria.mms.data.ContactList;
import com.evvevan.messenger.R;
import com.evvevan.messenger.model.XmppContact;
import com.evvevan.messenger.util.library.L;
import com.evvevan.messenger.util.library.Utils;
import com.evvevan.messenger.xmpp.user.User;

/**
 * Class for creating contact icons both single and group recipients.
 */
public class ContactIconGenerator {

    /**
     * Holds seven colours in the same order as multipleRecipients, so an index picks the matching
     * colour in either set, and getToolbarColors maps both variants the same way.
     */
    public static final int[] singleRecipient = {
            R.drawable.ic_avatar_black,
            R.drawable.ic_avatar_blue,
            R.drawable.ic_avatar_green,
            R.drawable.ic_avatar_orange,
            R.drawable.ic_avatar_pink,
            R.drawable.ic_avatar_purple,
            R.drawable.ic_avatar_red
    };

    public static final int[] multipleRecipients = {
            R.drawable.ic_avatars_black,
            R.drawable.ic_avatars_blue,
            R.drawable.ic_avatars_green,
            R.drawable.ic_avatars_orange,
            R.drawable.ic_avatars_pink,
            R.drawable.ic_avatars_purple,
            R.drawable.ic_avatars_red
    };

    /**
     * Returns uri and resource id for particular contact list.
     */
    public static Pair<Uri, Integer> getContactsGroupIconIds(ContactList contactList) {
        // Summing the hashes makes the result independent of the order of the numbers, so the same
        // set of numbers gets the same colour; an empty or null list falls back to the blue group
        // icon.
        if (contactList != null && contactList.size() > 0) {
            long contactId = 0;
            for (String number : contactList.getNumbers()) {
                if (!Utils.isEmpty(number)) {
                    contactId += number.hashCode();
                }
            }
            // The list size decides between the single and group arrays, so a list with one number
            // gets a single-person icon.
            int resourceId = getContactIcon(contactId, contactList.size());
            return new Pair<>(null, resourceId);
        } else {
            return new Pair<>(null, R.drawable.ic_avatars_blue);
        }
    }

    /**
     * Returns uri and resource id for particular xmpp contact.
     */
    public static Pair<Uri, Integer> getXmppIconIds(XmppContact contact, int recipientListSize) {
        // A photo Uri is returned only for a single recipient with a thumbnail; otherwise only the
        // coloured icon is returned, or the blue single icon when the contact is null.
        if (contact == null || Utils.isEmpty(contact.getPhotoThumbnail()) || recipientListSize != 1) {
            return contact != null ? new Pair<>(null, getContactIcon(contact.getId(), recipientListSize)) : new Pair<>(null,
                    R.drawable.ic_avatar_blue);
        }
        Uri icon = Uri.parse(contact.getPhotoThumbnail());
        Integer resourceId = getContactIcon(contact.getId(), recipientListSize);
        return new Pair<>(icon, resourceId);
    }

    /**
     * Create uri and resource id for particular contact list.
     */
    public static Pair<Uri, Integer> getIconIds(Contact contact, int recipientListSize) {
        // For a contact without a database entry, or for a group, the colour is keyed by recipient
        // id and no photo is returned; a null contact or null recipient id gives the blue single
        // icon.
        if (contact == null || !contact.existsInDatabase() || recipientListSize != 1) {
            return contact != null && contact.getRecipientId() != null ? new Pair<>(null, getContactIcon(contact
                    .getRecipientId(), recipientListSize)) : new Pair<>(null, R.drawable.ic_avatar_blue);
        }
        // The photo Uri is the contact's Uri with the Contacts.Photo subdirectory appended, and
        // the colour comes from the person id.
        Uri icon = Uri.withAppendedPath(contact.getUri(), Contacts.Photo.CONTENT_DIRECTORY);
        Integer resourceId = getContactIcon(contact.getPersonId(), recipientListSize);
        return new Pair<>(icon, resourceId);
    }

    /**
     * Always treated as a single recipient; an empty uri gives no photo Uri.
     */
    public static Pair<Uri, Integer> getIconIds(@Nullable String uri, long contactId) {
        Uri iconUri = null;
        if (!Utils.isEmpty(uri)) {
            iconUri = Uri.parse(uri);
        }
        int iconId = getContactIcon(contactId, 1);
        return new Pair<>(iconUri, iconId);
    }

    /**
     * Create uri and resource id for particular user.
     */
    public static Pair<Uri, Integer> getIconIds(User user, int recipientListSize) {
        if (user != null) {
            // A photo Uri is built only for a single recipient who has an avatar, and the colour
            // comes from the user id in both cases.
            if (!user.hasAvatar() || recipientListSize != 1) {
                return new Pair<>(null, getContactIcon(user.getId(), recipientListSize));
            } else {
                Uri icon = Uri.withAppendedPath(user.getAvatar(), Contacts.Photo.CONTENT_DIRECTORY);
                Integer resourceId = getContactIcon(user.getId(), recipientListSize);
                return new Pair<>(icon, resourceId);
            }
        } else {
            return new Pair<>(null, R.drawable.ic_avatar_blue);
        }
    }

    /**
     * Returns contact/contacts resource icon.
     */
    public static int getContactIcon(String contactId, int recipientListSize) {
        // The String's int hash is widened to long, and a negative hash is handled by the abs step
        // in the long overload.
        return getContactIcon(contactId.hashCode(), recipientListSize);
    }

    /**
     * Returns contact/contacts resource icon.
     */
    public static int getContactIcon(long contactId, int recipientListSize) {
        // A size of zero is only logged and is then treated as a single recipient.
        if (recipientListSize == 0) {
            L.e("recipientsCount == 0");
        }
        boolean isMultipleRecipients = recipientListSize > 1;
        int pos;
        // Negative ids are made positive so that the modulo gives a valid index; for example, id
        // -10 with one recipient gives 10 % 7 = 3, the orange single icon, and id 0 gives 0, which
        // is black.
        if (contactId > 0) {
            pos = getPosition(contactId, isMultipleRecipients);
        } else {
            pos = getPosition(Math.abs(contactId), isMultipleRecipients);
        }
        return isMultipleRecipients ? multipleRecipients[pos] : singleRecipient[pos];
    }

    public static int getPosition(long contactId, boolean isMultipleRecipients) {
        int pos;
        if (isMultipleRecipients) {
            // Both arrays have seven entries, so any non-negative id maps to an index from 0 to 6;
            // for example, id 15 gives 15 % 7 = 1, which is blue.
            pos = (int) (contactId % (multipleRecipients.length));
        } else {
            pos = (int) (contactId % (singleRecipient.length));
        }
        return pos;
    }

    /**
     * Returns contact's toolbar colors according to contact's icon.
     */
    public static int[] getToolbarColors(int contactIconId) {
        // Returns three colour resource ids in this order: toolbar, status bar, text. Green and
        // orange use black text and the other colours use white.
        int[] colors;
        switch (contactIconId) {
            case R.drawable.ic_avatar_black:
            case R.drawable.ic_avatars_black:
                colors = new int[]{R.color.toolbar_black, R.color.status_bar_black, R.color.text_color_white};
                break;
            case R.drawable.ic_avatar_blue:
            case R.drawable.ic_avatars_blue:
                colors = new int[]{R.color.toolbar_blue, R.color.status_bar_blue, R.color.text_color_white};
                break;
            case R.drawable.ic_avatar_green:
            case R.drawable.ic_avatars_green:
                colors = new int[]{R.color.toolbar_green, R.color.status_bar_green, R.color.text_color_black};
                break;
            case R.drawable.ic_avatar_orange:
            case R.drawable.ic_avatars_orange:
                colors = new int[]{R.color.toolbar_orange, R.color.status_bar_orange, R.color.text_color_black};
                break;
            case R.drawable.ic_avatar_pink:
            case R.drawable.ic_avatars_pink:
                colors = new int[]{R.color.toolbar_pink, R.color.status_bar_pink, R.color.text_color_white};
                break;
            case R.drawable.ic_avatar_purple:
            case R.drawable.ic_avatars_purple:
                colors = new int[]{R.color.toolbar_purple, R.color.status_bar_purple, R.color.text_color_white};
                break;
            case R.drawable.ic_avatar_red:
            case R.drawable.ic_avatars_red:
                colors = new int[]{R.color.toolbar_red, R.color.status_bar_red, R.color.text_color_white};
                break;
            default:
                // Any other id is logged and gets the primary, primary-dark and white text
                // colours.
                L.e("case for contactIconId " + contactIconId + " isn't defined");
                colors = new int[]{R.color.primary, R.color.primary_dark, R.color.text_color_white};
                break;
        }
        return colors;
    }
}
