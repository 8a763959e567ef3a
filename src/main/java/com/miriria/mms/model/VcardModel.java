/*
 * Holds the contacts of a vCard attachment, parsed once when the model is built. setContacts first
 * opens the URI through VCardManager: a file stream is parsed directly, and any other result makes
 * it query the URI and parse the text column instead, setting isInitializedFromText. getData,
 * getContactImage and getFormattedMessage all read the parsed list, so output reflects parsed
 * contacts rather than the raw input.
 */
package com.miriria.mms.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.android.mms.MmsException;
import com.miriria.mms.util.VCardManager;
import com.evvevan.messenger.util.library.L;
import com.evvevan.messenger.util.library.Utils;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.Photo;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.events.Event;

/**
 * Model that represents a list of contacts attachment.
 */
public class VcardModel extends RegionMediaModel {
    private static final boolean DEBUG = Utils.isDebug();
    private static final boolean LOCAL_LOGV = Utils.isDebug();
    private static final String TAG = "MessengerTag";

    private String mCardContent;
    private List<VCard> mVcards = new ArrayList<VCard>();
    private boolean isInitializedFromText = false;

    public VcardModel(Context context, Uri uri)
            throws MmsException {
        super(context, "text/x-vCard", uri, null);
        mSrc = uri.getLastPathSegment();
        mTag = "vcard";
        mContentType = "text/x-vCard";

        // Parsing happens only here; later calls read the cached mVcards list.
        setContacts();
    }

    /**
     * Constructor.
     *
     * @param context
     *            context
     * @param contentType
     *            contentType
     * @param src
     *            src
     * @param uri
     *            uri
     * @param region
     *            region
     * @throws MmsException
     *             Custom exception for MMS-related errors
     */
    public VcardModel(Context context, String contentType, String src, Uri uri, RegionModel region)
            throws MmsException {
        super(context, "vcard", contentType, src, uri, region);
        setContacts();
    }

    public String getContent() {
        return mCardContent;
    }

    public List<VCard> getContacts() {
        return mVcards;
    }

    public boolean isInitializedFromText() {
        return isInitializedFromText;
    }

    public boolean isMultipleContacts() {
        // For example, two contacts give true, while one or none give false.
        return mVcards.size() > 1;
    }

    /**
     * Returns the first photo of the first contact, or null when there are no contacts or that
     * contact has no photos.
     */
    public byte[] getContactImage() {
        if (mVcards.size() > 0) {
            VCard contact = mVcards.get(0);
            if (contact.getPhotos() != null && contact.getPhotos().size() > 0) {
                return contact.getPhotos().get(0).getData();
            }
        }
        return null;
    }

    @Override
    public void handleEvent(Event evt) {
        String evtType = evt.getType();
        if (LOCAL_LOGV) {
            L.v("Handling event: " + evtType + " on " + this);
        }
    }

    @Override
    public byte[] getData() {
        // Re-serializes the parsed list, so the bytes can differ from the original file; getBytes
        // uses the platform default charset.
        String vCardsContent = Ezvcard.write(mVcards).go();
        return vCardsContent.getBytes();
    }

    private void setContacts() {
        InputStream inputStream = null;
        Cursor cursor = null;
        try {
            inputStream = VCardManager.openVCardFile(getUri());
            // Only a FileInputStream is parsed directly; a null or any other stream type falls
            // through to the content query, and a non-null stream is still closed in finally.
            if (inputStream != null && inputStream instanceof FileInputStream) {
                mVcards = Ezvcard.parse(inputStream).all();
                L.d("VCardReader initialized from FileInputStream");
            } else {
                cursor = Utils.getApp().getContentResolver()
                        .query(getUri(), PROJECTION, null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    // Column 0 is "text" from PROJECTION.
                    mCardContent = cursor.getString(0);
                    cursor.close();
                }
                // Set before parsing, so it stays true even if the parse below throws.
                isInitializedFromText = true;
                mVcards = Ezvcard.parse(mCardContent).all();
                L.d("VCardReader initialized from text");
            }
        } catch (Exception ex) {
            // Errors are logged and swallowed, so a failed load leaves mVcards as the empty list
            // from the field initializer.
            L.e(ex);
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (Exception e) {
            }
            try {
                if (cursor != null)
                    cursor.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Only the first column is read by setContacts.
     */
    private static final String[] PROJECTION = {"text", "_data"};

    public String getFormattedMessage() {
        return VCardManager.getFormattedMessage(mVcards.toArray(new VCard[mVcards.size()]));
    }
}
