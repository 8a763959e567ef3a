/*
 * Shared constants: the loader ids 0 to 6, which are all distinct, the activity request codes, and
 * the interval between default-SMS-app prompts, which is 24 * 60 * 60 * 1000 = 86,400,000 ms.
 */
package com.evvevan.messenger.util;

import com.evvevan.messenger.R;
import com.evvevan.messenger.util.library.Res;

public interface Constants {

    int LOADER_CHATS = 0;
    int LOADER_CONVERSATION = 1;
    int LOADER_CONTACTS = 2;
    int LOADER_DELETE_CHATS = 3;
    int LOADER_DELETE_MESSAGES = 4;
    int LOADER_MESSENGER_CONTACTS = 5;
    int LOADER_MESSENGER_CHATS = 6;

    int MAX_SMS_PER_MESSAGE = 6;

    /**
     * Read from a boolean resource once, when this interface is first initialized.
     */
    boolean isColoredToolbarEnabled = Res.getBool(R.bool.is_colored_toolbar_for_conversation_enabled);

    /*
     * Requests
     **/

    int ASK_DEFAULT_APP_DIALOG_REQUEST_CODE = 42;
    int REQUEST_CODE_IMAGE_FROM_GALLERY = 21;
    int REQUEST_CODE_TAKE_PHOTO = 22;
    int REQUEST_CODE_TAKE_VIDEO = 23;

    /*
     * Periods
     **/

    long ASK_DEFAULT_APP_DIALOG_PERIOD = 24 * 60 * 60 * 1000; // 1 day
}
