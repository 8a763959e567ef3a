package com.evvevan.messenger.util;

import android.net.Uri;

import com.evvevan.messenger.data.model.AccountType;

import java.util.ArrayList;

/**
 * Callbacks for opening conversations and sharing content. The recipient strings carry XMPP ids or
 * phone numbers depending on the account type.
 */
public interface MessagingCallback {

    /**
     * Open conversation screen.
     * 
     * @param accountType        account type
     * @param account            account
     * @param recipientsIdsOrNumbers message recipients ids (XMPP) or numbers (Phone)
     */
    void onOpenConversation(AccountType accountType, String account, String recipientsIdsOrNumbers);

    /**
     * Share text with other users
     * 
     * @param accountType account type
     * @param account account
     * @param recipientsIdsOrNumbers message recipients ids (XMPP) or numbers (Phone)
     * @param text text to share
     */
    void onShareText(AccountType accountType, String account, String recipientsIdsOrNumbers, String text);

    /**
     * Share media to the one recipient
     * 
     * @param phoneNumber message recipient
     * @param recipientsIds message recipients ids
     * @param mediaType what to send: audio/video/picture
     * @param uri stream
     */
    void onShareMedia(String phoneNumber, String recipientsIds, int mediaType, Uri uri);

    /**
     * Share media to the two or more recipients
     * 
     * @param phoneNumbers recipients
     * @param recipientsIds message recipients ids
     * @param mediaType what to send: audio/video/picture
     * @param uris list of streams
     */
    void onShareMedia(String phoneNumbers, String recipientsIds, int mediaType, ArrayList<Uri> uris);
}
