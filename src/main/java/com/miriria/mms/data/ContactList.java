package com.miriria.mms.data;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * The recipients of a thread.
 */
public class ContactList extends ArrayList<Contact> {

    /**
     * @param spaceSepIds the thread's recipient ids (canonical address ids) separated by spaces
     */
    public static ContactList getByIds(String spaceSepIds, boolean canBlock) {
        // Ids are canonical address ids; ids with no contact are left out, so the list can be
        // shorter than the id string.
        ContactList list = new ContactList();
        if (spaceSepIds != null) {
            // Trimming and splitting on runs of spaces avoids empty ids between spaces, but an
            // all-blank string still yields one empty element, hence the check below.
            for (String id : spaceSepIds.trim().split(" +")) {
                if (!TextUtils.isEmpty(id)) {
                    // A non-numeric id throws NumberFormatException out of this method.
                    Contact contact = Contact.getByRecipientId(Long.parseLong(id));
                    if (contact != null) {
                        list.add(contact);
                    }
                }
            }
        }
        return list;
    }

    /**
     * @param numbers numbers separated by ';' or ','
     * @param replaceNumber whether the given number stands for the contact's; a contact always
     *                      keeps the number it was asked for here
     */
    public static ContactList getByNumbers(String numbers, boolean canBlock, boolean replaceNumber) {
        ContactList list = new ContactList();
        if (numbers != null) {
            // Either separator may be used, or both mixed; blank pieces between repeated
            // separators are skipped.
            for (String number : numbers.split("[;,]")) {
                if (!TextUtils.isEmpty(number.trim())) {
                    list.add(Contact.get(number.trim()));
                }
            }
        }
        return list;
    }

    /**
     * Names come in list order; an empty list gives an empty string.
     */
    public String formatNames(String separator) {
        String[] names = new String[size()];
        for (int i = 0; i < size(); i++) {
            names[i] = get(i).getName();
        }
        return TextUtils.join(separator, names);
    }

    /**
     * Same order as the list, one entry per contact.
     */
    public String[] getNumbers() {
        String[] numbers = new String[size()];
        for (int i = 0; i < size(); i++) {
            numbers[i] = get(i).getNumber();
        }
        return numbers;
    }
}
