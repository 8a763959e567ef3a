package com.evvevan.messenger.ui.view;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;

import com.google.android.mms.MmsException;
import com.miriria.mms.model.SlideModel;
import com.miriria.mms.model.SlideshowModel;
import com.evvevan.messenger.util.Projections;

/**
 * One message of a phone thread as a row shows it; an MMS carries its slideshow, read from the MMS
 * store when the item is made. Columns are those of ConversationQuery.
 */
public class MmsMessageItem {

    public static final int ATTACHMENT_TYPE_NONE = 0;
    public static final int ATTACHMENT_TYPE_IMAGE = 1;
    public static final int ATTACHMENT_TYPE_VIDEO = 2;
    public static final int ATTACHMENT_TYPE_AUDIO = 3;
    public static final int ATTACHMENT_TYPE_SLIDESHOW = 4;
    public static final int ATTACHMENT_TYPE_VCARD = 5;

    public final String mType;
    public final long mMsgId;
    public final int mBoxId;
    public String mBody;
    public int mAttachmentType = ATTACHMENT_TYPE_NONE;
    public SlideshowModel mSlideshow;

    /**
     * Reads the MMS store on the calling thread.
     */
    public MmsMessageItem(Context context, String type, Cursor cursor) throws MmsException {
        mType = type;
        mMsgId = cursor.getLong(Projections.Conversation.ID);
        // Any type other than "mms" is read as an SMS.
        if ("mms".equals(type)) {
            // MMS and SMS keep the box in different columns; isSending compares each against its
            // own constants.
            mBoxId = cursor.getInt(Projections.Conversation.MMS_MESSAGE_BOX);
            mSlideshow = SlideshowModel.createFromMessageUri(context,
                    ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, mMsgId));
            // The body is the text of the first slide that has some; with none it stays null.
            for (int i = 0; i < mSlideshow.size() && mBody == null; i++) {
                if (mSlideshow.get(i).hasText()) {
                    mBody = mSlideshow.get(i).getText().getText();
                }
            }
            mAttachmentType = getAttachmentType(mSlideshow);
        } else {
            mBoxId = cursor.getInt(Projections.Conversation.SMS_TYPE);
            mBody = cursor.getString(Projections.Conversation.SMS_BODY);
        }
    }

    private static int getAttachmentType(SlideshowModel slideshow) {
        // More than one slide is a slideshow whatever it holds; no slides means no attachment.
        if (slideshow.size() > 1) {
            return ATTACHMENT_TYPE_SLIDESHOW;
        } else if (slideshow.size() == 0) {
            return ATTACHMENT_TYPE_NONE;
        }
        SlideModel slide = slideshow.get(0);
        // Checked in this order, so a slide with both an image and audio counts as an image.
        if (slide.hasVideo()) {
            return ATTACHMENT_TYPE_VIDEO;
        } else if (slide.hasImage()) {
            return ATTACHMENT_TYPE_IMAGE;
        } else if (slide.hasAudio()) {
            return ATTACHMENT_TYPE_AUDIO;
        } else if (slide.hasVcard()) {
            return ATTACHMENT_TYPE_VCARD;
        }
        return ATTACHMENT_TYPE_NONE;
    }

    /** An MMS still in the outbox; its item is made again on each bind until it has left. */
    public boolean isSending() {
        // An SMS counts as sending while in the outbox or queued, an MMS only while in the outbox.
        return "mms".equals(mType) ? mBoxId == Telephony.Mms.MESSAGE_BOX_OUTBOX
                : mBoxId == Telephony.Sms.MESSAGE_TYPE_OUTBOX || mBoxId == Telephony.Sms.MESSAGE_TYPE_QUEUED;
    }

    /** Everything is read from the cursor in the constructor, so a new cursor changes nothing. */
    public void setCursor(Cursor cursor) {
    }

    /** The slideshow is read in the constructor, so no load is left running. */
    public void cancelPduLoading() {
    }
}
