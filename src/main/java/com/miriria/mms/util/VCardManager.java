/*
 * Builds, reads and removes vCard files using the ez-vcard library. getVCards reads contact cards
 * from the contacts provider by lookup key. createVCardFromContacts writes those cards as one
 * vCard 3.0 file named after getFormattedMessage. createTempFile writes a model's contacts to a
 * time-stamped file. Both files go in the cache subfolder that getCacheDir picks and creates, and
 * clearTempFiles empties it. Failures are logged rather than thrown, so callers may get a Uri
 * whose file is missing or empty.
 */
package com.miriria.mms.util;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.miriria.mms.model.VcardModel;
import com.evvevan.messenger.R;
import com.evvevan.messenger.util.library.L;
import com.evvevan.messenger.util.library.Res;
import com.evvevan.messenger.util.library.Utils;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class VCardManager {
    private final static String VCARD_TEMP_FOLDER = "VCardsTemp";
    
    /**
     * Decodes the bytes with the platform default charset and returns true only if at least one
     * card parses; null input gives false.
     */
    public static boolean isVCard(byte[] content) {
        if (content != null) {
            String src = new String(content);
            return Ezvcard.parse(src).all().size() > 0;
        } else {
            return false;
        }
    }
    /**
     * The name comes from the current time in milliseconds, so calls in the same millisecond share
     * one path.
     */
    public static Uri createTempFile(VcardModel model) {
        File file = new File(getTempFilePath());
        L.d("createTempFile " + file.getPath());
        try {
            if (!file.exists()) {
                file.createNewFile();    
            }
            Ezvcard.write(model.getContacts()).go(file);
        } catch (Exception e) {
            L.e(e);
        }
        return Uri.fromFile(file);
    }
    public static Uri getVCardDatabaseUri(String lookupKey) {
        return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
    }
    
    public static Uri createVCardFromContacts(String... lookupKeys) {
        List<VCard> resultVCard = getVCards(lookupKeys);
        File sendFile = getCacheDir();
        // File is named after the cards, e.g. one card "Ann Lee.vcf", three cards "3 <mms_contacts
        // text>.vcf"; a '/' in the name becomes '_', so the file stays in the folder.
        sendFile = new File(sendFile.getAbsolutePath() + "/" + getFormattedMessage(resultVCard.toArray(new VCard[resultVCard.size()])).replace('/', '_') + ".vcf");
        // With no cards, nothing is created, yet the Uri for the named file is still returned.
        if (resultVCard.size() > 0) {
            try {
                if (!sendFile.exists()) sendFile.createNewFile();
                Ezvcard.write(resultVCard).version(VCardVersion.V3_0).go(sendFile);
            } catch (Exception e) {
                L.e(e);
            }
        }
        return Uri.fromFile(sendFile);
    }
    
    /**
     * Opens each lookup key separately; a key that fails to open or yields no card is skipped, so
     * the list can be shorter than the keys and no longer lines up with them. Null or empty input
     * gives an empty list.
     */
    public static List<VCard> getVCards(String... lookupKeys) {
        List<VCard> resultVCard = new ArrayList<VCard>();
        InputStream inputStream = null;
        AssetFileDescriptor fd = null;
        if (lookupKeys != null && lookupKeys.length > 0) {
            for (String lookupKey : lookupKeys) {
                Uri vcardUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
                VCard vCard = null;
                try {
                    fd = getContentResolver().openAssetFileDescriptor(vcardUri, "r");
                    if (fd != null) {
                        inputStream = fd.createInputStream();
                        vCard = Ezvcard.parse(inputStream).first();
                    }
                    L.v("VCard created " + getFormattedMessage(vCard));
                } catch (Exception e) {
                    L.e(e);
                } finally {
                    // Each close is guarded on its own so that a failure closing the stream still
                    // lets the descriptor close.
                    try { if (inputStream != null) inputStream.close(); } catch (Exception e) { }
                    try { if (fd != null) fd.close(); } catch (Exception e) { }
                }
                if (vCard != null) resultVCard.add(vCard);
            }
        }
        return resultVCard;
    }
    
    /**
     * Null or an empty array gives ""; two or more cards give the count plus the mms_contacts
     * string, e.g. "3 " followed by that text; one card gives its formatted name, else its first
     * phone number, else "".
     */
    public static String getFormattedMessage(VCard... vCards) {
        String message = "";
        if (vCards == null) {
            L.d("Empty vCards");
        } else if (vCards.length > 1) {
            message = vCards.length + " " + Res.getString(R.string.mms_contacts);
        } else if (vCards.length == 1) {
            VCard card = vCards[0];
            if (card.getFormattedName() != null) {
                message = card.getFormattedName().getValue();
            } else if (card.getTelephoneNumbers() != null && card.getTelephoneNumbers().size() > 0) {
                message = card.getTelephoneNumbers().get(0).getText();
            }
        }
        return message;
    }
    
    /**
     * Returns null when the Uri cannot be opened; the caller owns and must close the stream.
     */
    public static InputStream openVCardFile(Uri uri) {
        InputStream inputStream = null;
        try {
            inputStream = getContentResolver().openInputStream(uri);
        } catch (Exception e) {
            L.e(e);
        }
        
        return inputStream;
    }
    
    /**
     * Yields a path like <cache>/VCardsTemp/<millis>.vcf inside the folder that getCacheDir
     * creates.
     */
    public static String getTempFilePath() {
        return getCacheDir() + "/" + System.currentTimeMillis() + ".vcf";
    }
    
    public static File getCacheDir() {
        // prefer external cache, fall back to internal cache
        File cacheDir = Utils.getApp().getExternalCacheDir();
        // External cache is used only when it is non-null and exists on disk.
        if (cacheDir == null || !cacheDir.exists()) {
            cacheDir = Utils.getApp().getCacheDir();
        }
        cacheDir = new File(cacheDir.getAbsolutePath() + "/" + VCARD_TEMP_FOLDER);
        if (!cacheDir.exists()) {
            // mkdir makes only this last folder level, which is enough because the chosen cache
            // root already exists or is supplied by the app.
            cacheDir.mkdir();
        }
        return cacheDir;
    }
    /**
     * Deletes only the direct children of the temp folder; each delete result is ignored.
     */
    public static void clearTempFiles() {
        L.d("Clear vCard temp dir");
        File cacheDir = getCacheDir();
        if (cacheDir.exists() && cacheDir.isDirectory()) {
            for (File file : cacheDir.listFiles()) {
                L.d(file.getName() + " deleted");
                file.delete();
            }
        }
    }
    /**
     * Resolver of the application context, used for both provider reads and Uri streams.
     */
    private static ContentResolver getContentResolver() {
        return Utils.getApp().getContentResolver();
    }
}
