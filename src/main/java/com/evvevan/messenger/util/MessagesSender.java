/*
 * Sends an outgoing message from a conversation screen by one of three paths chosen by message
 * type. SMS goes either through the telephony-provider sender or directly to SmsManager, with one
 * sent-status broadcast per part. MMS builds a slideshow from the attachment and text on a
 * background thread, stores it in the outbox, checks the outbox total against a limit, and hands
 * it to the MMS sender. Chat messages go to the connection layer. Every path reads recipients,
 * account and pending-position bookkeeping from the ConversationFragment given at construction.
 * Attachment failures travel as negative int codes that end up as a toast or dialog on the UI
 * thread.
 */
package com.evvevan.messenger.util;

import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu_alt.EncodedStringValue;
import com.google.android.mms.pdu_alt.PduBody;
import com.google.android.mms.pdu_alt.PduHeaders;
import com.google.android.mms.pdu_alt.PduPersister;
import com.google.android.mms.pdu_alt.SendReq;
import com.google.android.mms.util_alt.SqliteWrapper;
import com.miriria.mms.ExceedMessageSizeException;
import com.miriria.mms.LogTag;
import com.miriria.mms.MmsConfig;
import com.miriria.mms.ResolutionException;
import com.miriria.mms.UnsupportContentTypeException;
import com.miriria.mms.compat.Telephony;
import com.miriria.mms.data.WorkingMessage;
import com.miriria.mms.model.ImageModel;
import com.miriria.mms.model.SlideModel;
import com.miriria.mms.model.SlideshowModel;
import com.miriria.mms.model.TextModel;
import com.miriria.mms.transaction.MessageSender;
import com.miriria.mms.transaction.MessagingNotification;
import com.miriria.mms.transaction.MmsMessageSender;
import com.miriria.mms.transaction.SmsMessageSender;
import com.miriria.mms.ui.MessageUtils;
import com.miriria.mms.ui.MessagingPreferenceActivity;
import com.miriria.mms.ui.SlideshowEditor;
import com.miriria.mms.util.DraftCache;
import com.miriria.mms.util.Recycler;
import com.evvevan.messenger.R;
import com.evvevan.messenger.ui.attachment.Attachment;
import com.evvevan.messenger.ui.fragment.ConversationFragment;
import com.evvevan.messenger.util.library.L;
import com.evvevan.messenger.util.library.Res;
import com.evvevan.messenger.util.library.Utils;
import com.evvevan.messenger.xmpp.util.Connections;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MessagesSender {

    /**
     * The owning screen; this class reads recipients and account from it, and mutates its
     * pendingMessagesPositions list, pendingMessagesSessionCounter and sentReceiver registrations.
     */
    private ConversationFragment fragment;

    /**
     * Sender messages related logic
     */
    public MessagesSender(ConversationFragment fragment) {
        this.fragment = fragment;
    }
    
    /**
     * threadId is parsed with Long.valueOf for SMS and MMS, so a non-numeric id throws
     * NumberFormatException there, while chat keeps it as a string. messagesCount is the list
     * position the first new message will occupy and is only used for SMS sent-status tracking. An
     * unlisted type throws IllegalArgumentException.
     */
    public void sendMessage(final String threadId, int messageType, final String message, final Attachment attachment, boolean closeConversationOnSend, int messagesCount) {
        switch (messageType) {
        case ConversationFragment.MessageTypes.SMS:
            sendSmsMessage(Long.valueOf(threadId), messageType, message, closeConversationOnSend, messagesCount);
            break;
        case ConversationFragment.MessageTypes.MMS:
            // The MMS path runs on its own thread because it performs provider inserts, queries,
            // persisting and resizing before sending.
            new Thread(new Runnable() {
    
                @Override
                public void run() {
                    if (attachment != null) {
                        // A null subject means makeSendReq sets only the recipients and the date.
                        SendReq sendRequest = makeSendReq(fragment.getPhoneNumbers(), /* subject */ null);
                        SlideshowModel slideshow = SlideshowModel.createNew(Utils.getApp());
                        // append=true routes through appendMedia; any non-zero result is one of
                        // the codes listed above internalChangeMedia.
                        int error = setAttachment(attachment.getType(), slideshow, attachment.getUri(), true);
                        if (error == 0) {
                            // Text is added only after the media slide exists, because
                            // syncTextToSlideshow acts only when the slideshow has exactly one
                            // slide.
                            syncTextToSlideshow(slideshow, message);
                            fragment.clearAttachment();
                            slideshow.prepareForSend();
                            // A null uri makes sendMmsWorker insert a fresh outbox row rather than
                            // update an existing one.
                            sendMmsWorker(Long.valueOf(threadId), null, slideshow, sendRequest, false);
                            fragment.deleteDraftMmsIfNeeded();
                        } else {
                            // The failed slideshow is discarded here; nothing is stored or sent
                            // and the attachment stays on the fragment.
                            handleAddAttachmentError(error, attachment.getType());
                        }
                    } else {
                        // With no attachment the MMS path ends here, with nothing sent and nothing
                        // shown to the user.
                        L.e("attachment == null, return");
                    }
                }
            }, "send MMS").start();
            break;
        case ConversationFragment.MessageTypes.XMPP:
            sendXmppMessage(threadId, message);
            break;
        default:
            throw new IllegalArgumentException("case for messageType = " + messageType + " isn't defined");
        }
    }

    /**
     * The sending route depends on MmsConfig.isSmsEnabled. After either route returns, the input
     * is cleared and the default-SMS prompt and first-message event run, even if sending failed.
     */
    private void sendSmsMessage(long threadId, int messageType, String message, boolean closeConversationOnSend, int messagesCount) {
        if (MmsConfig.isSmsEnabled(Utils.getApp())) {
            sendMessageAsEnabled(Utils.getApp(), threadId, message, fragment.getPhoneNumbers());
        } else {
            sendMessageAsNonEnabled(threadId, message, fragment.getPhoneNumbers(), messagesCount);
        }
        fragment.clearMessageInput();
        App.askDefaultSmsAppIfNeeded(fragment.getActivity(), messageType);
        PostInstallEventsSender.sendFirstMessageEvent();

        // Closing clears unread state and notifications before finish();
        // overridePendingTransition(0, 0) turns off the exit animation.
        if (closeConversationOnSend) {
            fragment.clearUnreadEntriesAsync(Utils.getApp(), String.valueOf(threadId), fragment.getAccountType());
            MessagingNotification.cancelMessagesNotifications(fragment.getActivity());
            fragment.getActivity().finish();
            if (fragment.getActivity() != null) {
                fragment.getActivity().overridePendingTransition(0, 0);
            }
        }

    }

    /**
     * Send a parts-less SMS message and persist it into the telephony database.
     */
    private void sendMessageAsEnabled(Context context, long threadId, String message, String[] destinationAddresses) {
        // SmsMessageSender gets the whole text and every recipient at once, unlike the
        // per-recipient loops of the non-enabled route.
        MessageSender messageSender = new SmsMessageSender(context, destinationAddresses, message, threadId);
        // Any exception is only logged, so the caller still clears the input as if the send
        // succeeded.
        try {
            messageSender.sendMessage(threadId);
            // Make sure this thread isn't over the limits in message count
            Recycler.getSmsRecycler().deleteOldMessagesByThreadId(context, threadId);
        } catch (Exception e) {
            L.e("Failed to send SMS message, threadId = " + threadId, e);
        }
    }

    private void sendMessageAsNonEnabled(long threadId, String message, String[] destinationAddresses, int messagesCount) {
        // divideMessage splits the text into parts that each fit one SMS. A short text yields one
        // part and goes through sendTextMessage; longer text yields several parts and uses the
        // multipart call.
        ArrayList<String> messages = SmsManager.getDefault().divideMessage(message);
        if (messages.size() == 1) {
            sendSimpleMessage(threadId, message, destinationAddresses, messagesCount);
        } else {
            sendMultipartMessage(threadId, messages, destinationAddresses, messagesCount);
        }
    }

    private void sendSimpleMessage(long threadId, String message, String[] destinationAddresses, int messagesCount) {
        // Each recipient gets its own send and its own PendingIntent, and messagesCount is added
        // once per recipient. With three recipients and position 7, the list holds 7 three times.
        for (String destinationAddress : destinationAddresses) {
            fragment.pendingMessagesPositions.add(messagesCount);
            SmsManager.getDefault().sendTextMessage(destinationAddress, /* scAddress */ null, message,
                getSentIntent(threadId, messagesCount), /* deliveryIntent */ null);
        }
    }

    /**
     * Sending multipart message
     */
    private void sendMultipartMessage(long threadId, ArrayList<String> messages, String[] destinationAddresses, int messagesCount) {
        // getSentIntentList runs inside the recipient loop, so positions and receivers multiply.
        // Two recipients, three parts and messagesCount 10 add 10, 11, 12 twice and register six
        // receivers.
        for (String destinationAddress : destinationAddresses) {
            SmsManager.getDefault().sendMultipartTextMessage(destinationAddress, /* scAddress */ null, messages,
                getSentIntentList(threadId, messages, messagesCount), /* deliveryIntents */ null);
        }
    }

    /**
     * The action string gets a fresh counter suffix on every call. Because of that, getBroadcast
     * with the same requestCode 0 still yields distinct PendingIntents instead of matching an
     * earlier one. FLAG_ONE_SHOT lets each be fired only once.
     */
    private PendingIntent getSentIntent(long threadId, int position) {
        String sendAction = "TEMP_STATUS_SENT_" + fragment.pendingMessagesSessionCounter++;
        Intent intent = new Intent(sendAction);
        intent.putExtra("thread_id", threadId);
        intent.putExtra("position", position);
        // keep track of couples "action, thread" to listen when the action complete
        Utils.getApp().registerReceiver(fragment.sentReceiver, new IntentFilter(intent.getAction()));
        return PendingIntent.getBroadcast(Utils.getApp(), /* requestCode */ 0, intent, PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Get a list of {@link PendingIntent}, one for each message contained in
     * the given list.
     * 
     * @param threadId the thread id
     * @param messages the list of messages
     * @param messagesCount the position of the first message in the dialog
     * @return the list of {@link PendingIntent}s
     */
    private ArrayList<PendingIntent> getSentIntentList(long threadId, List<String> messages, int messagesCount) {
        ArrayList<PendingIntent> pendingIntents = new ArrayList<PendingIntent>();
        for (int i = 0; i < messages.size(); i++) {
            // Part i of a multipart message is tracked at position messagesCount + i, for example
            // 10, 11, 12 for three parts starting at 10.
            int messagePos = messagesCount + i;
            fragment.pendingMessagesPositions.add(messagePos);
            pendingIntents.add(getSentIntent(threadId, messagePos));
        }
        return pendingIntents;
    }

    /**
     * Sends an MMS in stages. First it ensures an outbox row exists, inserting one when uri is
     * null. It then enforces the pending-outbox limit, persists the slideshow into the row, and
     * drops the thread's SMS draft. Finally it resizes the media and sends it. A failure at the
     * limit, persist or resize stage marks the row with an error and stops.
     */
    private void sendMmsWorker(long threadId, Uri uri, SlideshowModel slideshow, SendReq sendRequest, boolean textOnly) {
        boolean isNeedToStoreMessage = true;
        PduPersister persister = PduPersister.getPduPersister(Utils.getApp());
        Cursor cursor = null;
        try {
            // The saving-draft flag stays set through every database write. It is cleared at the
            // limit return, which this try's finally does not cover, and in the finally of the
            // persist block.
            DraftCache.getInstance().setSavingDraft(true);
            L.d("sendMmsWorker: update draft MMS message " + uri + " threadId: " + threadId);
            
            if (uri != null) {
                // A caller-supplied uri means the message already has a stored row, so no outbox
                // insert and no limit-triggered persist is needed.
                isNeedToStoreMessage = false;
            }

            if (isNeedToStoreMessage) {
                ContentValues stateValues = new ContentValues();
                stateValues.put("msg_box", Telephony.Mms.MESSAGE_BOX_OUTBOX);
                stateValues.put("thread_id", threadId);
                stateValues.put("m_type", PduHeaders.MESSAGE_TYPE_SEND_REQ);
                if (textOnly) {
                    // text_only is written only when true; otherwise the column is left unset.
                    stateValues.put("text_only", 1);
                }
                uri = SqliteWrapper.insert(Utils.getApp(), Utils.getApp().getContentResolver(), Telephony.Mms.Outbox.CONTENT_URI, stateValues);
            }
            cursor = SqliteWrapper.query(Utils.getApp(), Utils.getApp().getContentResolver(), 
            		Telephony.Mms.Outbox.CONTENT_URI, WorkingMessage.MMS_OUTBOX_PROJECTION, null, null, null);
            
            if (cursor != null) {
                // The limit is the configured scale times the maximum message size. Column 1 of
                // MMS_OUTBOX_PROJECTION is summed over every outbox row, including the one just
                // inserted. With a scale of 4 and a maximum of 300, a total of 1200 or more fails
                // the message.
                long maxKbToBeSent = MmsConfig.getMaxSizeScaleForPendingMmsAllowed() * MmsConfig.getMaxMessageSize();
                long totalKb = 0;
                while (cursor.moveToNext()) {
                    totalKb += cursor.getLong(1);
                }
                if (totalKb >= maxKbToBeSent) {
                    markMmsMessageWithError(uri);
                    DraftCache.getInstance().setSavingDraft(false);
                    return;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        try {
            if (isNeedToStoreMessage) {
                // uri is the outbox row inserted above, so the body is persisted into that row
                // rather than into Draft; if that fails, the row is marked as failed.
                Uri outboxUri = uri;
                // persist writes into the outbox row passed as preUri, not into Draft, and returns
                // null on failure. The inserted row's uri is kept in outboxUri so it can still be
                // marked failed.
                uri = createDraftMmsMessage(persister, sendRequest, slideshow, uri, Utils.getApp(), null);
                if (uri == null) {
                    markMmsMessageWithError(outboxUri);
                    return;
                }
            } else {
                // An existing row is updated in place: headers first, then parts.
                updateDraftMmsMessage(uri, persister, slideshow, sendRequest, null);
            }
            // Once the MMS is stored, any SMS draft left in the thread is removed.
            deleteDraftSmsMessage(threadId);
        } finally {
            DraftCache.getInstance().setSavingDraft(false);
        }
        // Uses the same codes as internalChangeMedia: -2 for oversize and -1 for other
        // MmsException failures. Because Attachment.IMAGE is always passed, the error text names a
        // picture whatever the real media was.
        int borderViolationType = 0;
        try {
            // finalResize works on the stored message at uri and may shrink its parts to fit; it
            // signals failure by throwing.
            slideshow.finalResize(uri);
        } catch (ExceedMessageSizeException e) {
            borderViolationType = -2;
        } catch (MmsException e) {
            borderViolationType = -1;
        }

        if (borderViolationType == 0) { // ok so far 
            // Do the dirty work of sending the message off to the MessageSender.
            MessageSender sender = new MmsMessageSender(Utils.getApp(), uri, slideshow.getCurrentMessageSize());

            try {
                if (!sender.sendMessage(threadId)) {
                    // The message was sent through SMS protocol, we should
                    // delete the copy which was previously saved in MMS drafts.
                    SqliteWrapper.delete(Utils.getApp(), Utils.getApp().getContentResolver(), uri, null, null);
                }
                // Old messages in the thread are trimmed after either protocol succeeds. An
                // exception during send or trimming is only logged, so the row is not marked
                // failed here.
                Recycler.getMmsRecycler().deleteOldMessagesByThreadId(Utils.getApp(), threadId);
            } catch (Exception e) {
                L.e("Failed to send message: " + uri + ", threadId=" + threadId, e);
            }
        } else {
            markMmsMessageWithError(uri);
            handleAddAttachmentError(borderViolationType, Attachment.IMAGE);
        }
    }
    /**
     * Moves the message to the outbox and writes err_type 10 on the pending-messages row whose
     * msg_id is the numeric id at the end of uri.
     */
    private void markMmsMessageWithError(Uri uri) {
        // Mark the message as failed.
        try {
            PduPersister p = PduPersister.getPduPersister(Utils.getApp());
            p.move(uri, Telephony.Mms.Outbox.CONTENT_URI);

            ContentValues values = new ContentValues(1);
            values.put("err_type", 10);
            long msgId = ContentUris.parseId(uri);
            SqliteWrapper.update(Utils.getApp(), Utils.getApp()
            		.getContentResolver(), Telephony.MmsSms.PendingMessages.CONTENT_URI,
            		values, "msg_id=" + msgId, null);
        } catch (MmsException e) {
            L.e("Failed to move message to outbox and mark as error: " + uri, e);
        }
    }

    /**
     * create new draft mms message from current slideshow data and pre-opened fileset
     */
    public Uri createDraftMmsMessage(PduPersister persister, SendReq sendReq, SlideshowModel slideshow, 
            Uri preUri, Context contextActivity, HashMap<Uri, InputStream> preOpenedFiles) {
        // Returns null when slideshow is null or persisting throws MmsException or
        // IllegalStateException; sendMmsWorker treats that null as failure. A null preUri targets
        // the Draft table; otherwise the given row is filled. sync(pb) runs only after a
        // successful persist, keeping the model in step with the stored parts.
        Uri res = null;
        if (slideshow != null) {
            try {
                PduBody pb = slideshow.toPduBody();
                sendReq.setBody(pb);
                Uri targetUri = (preUri == null) ? Telephony.Mms.Draft.CONTENT_URI : preUri;
                res = persister.persist(sendReq, targetUri, true, MessagingPreferenceActivity.getIsGroupMmsEnabled(contextActivity), preOpenedFiles);
                slideshow.sync(pb);
            } catch (MmsException e) {
                L.e(e);
            } catch (IllegalStateException e) {
                L.e("failed to create draft mms " + e);
            }
        } else {
        	L.e("slideshow == null");
        }
        return res;
    }

    /**
     * A null uri leaves everything untouched. Headers are updated before parts. A parts failure is
     * logged, and the slideshow is still synced with the new body.
     */
    public void updateDraftMmsMessage(Uri uri, PduPersister persister, SlideshowModel slideshow, 
            SendReq sendReq, HashMap<Uri, InputStream> preOpenedFiles) {
        if (Utils.isDebug()) {
            LogTag.debug("updateDraftMmsMessage uri=%s", uri);
        }
        if (uri == null) {
        	L.e("updateDraftMmsMessage null uri");
            return;
        }
        persister.updateHeaders(uri, sendReq);
        final PduBody pb = slideshow.toPduBody();

        try {
            persister.updateParts(uri, pb, preOpenedFiles);
        } catch (MmsException e) {
        	L.e("updateDraftMmsMessage: cannot update message " + uri);
        }
        slideshow.sync(pb);
    }
    /**
     * Deletes only the rows with type=3 under the thread's conversation URI; other messages in the
     * thread stay.
     */
    private void deleteDraftSmsMessage(long threadId) {
        // type 3 = draft
        SqliteWrapper.delete(Utils.getApp(), Utils.getApp().getContentResolver(), 
        		ContentUris.withAppendedId(Telephony.Sms.Conversations.CONTENT_URI, threadId),
                "type=3", null);
    }

    /**
     * Create a basic SendReq - a list of recipients, subject, and timestamp (and no body yet)
     */
    public static SendReq makeSendReq(String[] numbers, CharSequence subject) {
        SendReq req = new SendReq();
        // When encodeStrings returns null, the request is built with no To field at all.
        EncodedStringValue[] encodedNumbers = EncodedStringValue.encodeStrings(numbers);
        if (encodedNumbers != null) {
            req.setTo(encodedNumbers);
        }

        // Null and empty subjects are both skipped.
        if (!TextUtils.isEmpty(subject)) {
            req.setSubject(new EncodedStringValue(subject.toString()));
        }

        // The date is stored in whole seconds: 5,999 ms becomes 5.
        req.setDate(System.currentTimeMillis() / 1000);
        return req;
    }

    /**
     * An empty slide is added before editing, so a new slideshow has one slide when appendMedia or
     * changeMedia inspects it. append chooses between adding after the existing slides and
     * replacing slide 0.
     */
    public int setAttachment(int type, SlideshowModel slideshow, Uri dataUri, boolean append) {
    	L.d("setAttachment type=%d uri %s", type, dataUri);
        // add an initial slide to the slideshow
        SlideModel slide = new SlideModel(slideshow);
        slideshow.add(slide);
        
        SlideshowEditor slideShowEditor = new SlideshowEditor(Utils.getApp(), slideshow);
        slideShowEditor.setSlideshow(slideshow);
        
        int result = append ? appendMedia(type, dataUri, slideShowEditor, slideshow) : changeMedia(type, dataUri, slideShowEditor, slideshow);
        // For images only, thumbnail loading on the last slide's image is cancelled and then
        // restarted with a null callback.
        if (type == Attachment.IMAGE) {
            int numSlides = slideshow.size();
            if (numSlides > 0) {
                ImageModel imgModel = slideshow.get(numSlides - 1).getImage();
                if (imgModel != null) {
                    cancelThumbnailLoading(slideshow);
                    imgModel.loadThumbnailBitmap(null);
                }
            }
        }
        return result;
    }
    private int appendMedia(int type, Uri uri, SlideshowEditor slideShowEditor, SlideshowModel slideshow) {
        int result = 0;

        // Reuse the only slide of a non-simple slideshow instead of adding a new one.
        boolean append = slideshow.size() != 1 || slideshow.isSimple();
        if (!append || slideShowEditor.addNewSlide()) {
            int slideNum = slideshow.size() - 1;
            result = internalChangeMedia(type, uri, slideNum, slideShowEditor);
            // On failure the slide at slideNum is removed, whether it was just added or the reused
            // existing one.
            if (result != 0) {
                slideShowEditor.removeSlide(slideNum);
            }
        }
        return result;
    }
    /**
     * Replaces slide 0 with a fresh slide and puts the old slide back at index 0 if adding the
     * media fails, so a failed change leaves the slideshow as before.
     */
    private int changeMedia(int type, Uri uri, SlideshowEditor slideShowEditor, SlideshowModel slideshow) {
        // Keep the original slide so that if the media addition fails, we can
        // revert back to it.
        SlideModel originalSlide = slideshow.get(0);
        if (originalSlide != null) {
            slideShowEditor.removeSlide(0);
        }
        slideShowEditor.addNewSlide(0);
        SlideModel slide = slideshow.get(0);
        int result = 0;
        if (slide == null) {
            Log.w("MessengerTag", "[WorkingMessage] changeMedia: no slides!");
        } else {
            // Add the new media to slide 0.
            result = internalChangeMedia(type, uri, 0, slideShowEditor);
            if (result != 0) {
                // We failed to change the attachment, so revert to the original state of
                // the slideshow.
                slideShowEditor.removeSlide(0);
                if (originalSlide != null) {
                    slideShowEditor.addSlide(0, originalSlide);
                }
            }
        }
        return result;
    }
    private void cancelThumbnailLoading(SlideshowModel slideshow) {
        int numSlides = slideshow != null ? slideshow.size() : 0;
        if (numSlides > 0) {
            ImageModel imgModel = slideshow.get(numSlides - 1).getImage();
            if (imgModel != null) {
                imgModel.cancelThumbnailLoading();
            }
        }
    }
    // Returns 0 on success, -1 unknown error, -2 size exceeded, -3 unsupported type, -4 image too large
    private int internalChangeMedia(int type, Uri uri, int slideNum, SlideshowEditor slideShowEditor) {
        int result = 0;
        try {
            // GIFs are stored through changeImage, the same as still images.
            if (type == Attachment.IMAGE || type == Attachment.GIF) {
                slideShowEditor.changeImage(slideNum, uri);
            } else if (type == Attachment.VIDEO) {
                slideShowEditor.changeVideo(slideNum, uri);
            } else if (type == Attachment.AUDIO) {
                slideShowEditor.changeAudio(slideNum, uri);
            } else if (type == Attachment.VCARD) {
                slideShowEditor.changeVcard(slideNum, uri);
            } else {
                L.e("UNSUPPORTED_TYPE");
                result = -3;
            }
        } catch (MmsException e) {
            L.e("internalChangeMedia:", e);
            result = -1;
        } catch (UnsupportContentTypeException e) {
            L.e("internalChangeMedia:", e);
            result = -3;
        } catch (ExceedMessageSizeException e) {
            L.e("internalChangeMedia:", e);
            result = -2;
        } catch (ResolutionException e) {
            L.e("internalChangeMedia:", e);
            result = -4;
        }
        return result;

    }
    /**
     * Acts only on single-slide slideshows with non-empty text. A slide with no text gets a new
     * plain-text model in the layout's text region; otherwise the existing text is overwritten.
     */
    private void syncTextToSlideshow(SlideshowModel slideshow, String message) {
        if (slideshow != null && (slideshow.size() == 1) && !TextUtils.isEmpty(message)) {
            SlideModel slide = slideshow.get(0);

            TextModel text;
            if (!slide.hasText()) {
                text = new TextModel(Utils.getApp(), "text/plain", "text_0.txt",
                        slideshow.getLayout().getTextRegion());
                slide.add(text);
            } else {
                text = slide.getText();
            }
            text.setText(message);
        }
    }
    /**
     * Code 0 does nothing; otherwise the message is built on the UI thread. An unlisted media type
     * ends silently. -1 shows a short toast. -2, -3 and -4 show a dialog. Any other code throws
     * IllegalArgumentException on the UI thread.
     */
    private void handleAddAttachmentError(final int error, final int type) {
        if (error == 0) {
            return;
        }

        L.d("handleAddAttachmentError: " + error);
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	String mediaType;
                if (type != Attachment.IMAGE && type != Attachment.GIF) {
                    if (type == Attachment.VIDEO) {
                    	mediaType = Res.getString(R.string.mms_type_video);
                    } else if (type == Attachment.AUDIO) {
                    	mediaType = Res.getString(R.string.mms_type_audio);
                    } else if (type == Attachment.VCARD) {
                    	mediaType = Res.getString(R.string.mms_vcard);
                    } else {
                    	L.e("UNSUPPORTED_TYPE, return");
                        return;
                    }
                } else {
                	mediaType = Res.getString(R.string.mms_type_picture);
                }

                String title;
                String message;
                switch (error) {
                case -1: // unknown error
                    message = Res.getString(R.string.mms_failed_to_add_media, mediaType);
                    Toast.makeText(Utils.getApp(), message, Toast.LENGTH_SHORT).show();
                    return;
                case -2: // message size exceeded
                    title = Res.getString(R.string.mms_exceed_message_size_limitation, mediaType);
                    message = Res.getString(R.string.mms_failed_to_add_media, mediaType);
                    break;
                case -3: // unsupported type
                    title = Res.getString(R.string.mms_unsupported_media_format, mediaType);
                    message = Res.getString(R.string.mms_select_different_media, mediaType);
                    break;
                case -4: // image too large
                    title = Res.getString(R.string.mms_failed_to_resize_image);
                    message = Res.getString(R.string.mms_resize_image_error_information);
                    break;
                default:
                    throw new IllegalArgumentException("unknown error " + error);
                }
                MessageUtils.showErrorDialog(fragment.getActivity(), title, message);
            }
        });
    }

    private void sendXmppMessage(final String threadId, String message) {
    	// Only the four listed account types send, and only they fire the first-message event; any
    	// other type returns with nothing sent and no error.
    	switch (fragment.getAccountType().getValue()) {
    	case Accounts.Type.GTALK:
    	case Accounts.Type.FACEBOOK:
    	case Accounts.Type.VKONTAKTE:
    	case Accounts.Type.XMPP:
    	    PostInstallEventsSender.sendFirstMessageEvent();
            Connections.sendChatMessage(fragment.getAccount(), threadId, message, fragment.getRecipientIds());
    	    break;
    	default:
    	    break;
    	}
    }
}
