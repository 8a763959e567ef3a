/*
 * Constants for querying phone rows of the contacts provider, through either the full URI or the
 * filter URI, limited to named contacts that have a number and sorted by display name.
 */
package com.evvevan.messenger.ui.query;

import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

public interface ContactsQuery {

    Uri URI = Phone.CONTENT_URI;

    Uri URI_FILTER = Phone.CONTENT_FILTER_URI;

    /**
     * Drops rows whose display name is null or empty, and contacts without a phone number.
     */
    String SELECTION = "((" + Phone.DISPLAY_NAME + " NOTNULL) AND (" + Phone.HAS_PHONE_NUMBER + "=1) AND (" + Phone.DISPLAY_NAME + " != '' ))";

    String SORT_ORDER = Phone.DISPLAY_NAME +" COLLATE LOCALIZED ASC";

    String[] PROJECTION = {Phone.DISPLAY_NAME,
            Phone.NUMBER,
            Phone.TYPE,
            Phone.LABEL,
            Phone.CONTACT_ID,
            Phone._ID,
            Phone.PHOTO_THUMBNAIL_URI,
            Phone.LOOKUP_KEY};
}
