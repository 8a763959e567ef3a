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
import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Settings;
import com.klinker.android.send_message.Transaction;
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
import com.miriria.mms.transaction.SmsMessageSender;
import com.miriria.mms.transaction.TransactionSettings;
import com.miriria.mms.ui.MessageUtils;
import com.miriria.mms.ui.MessagingPreferenceActivity;
import com.miriria.mms.ui.SlideshowEditor;
import com.miriria.mms.util.Recycler;
import com.evvevan.messenger.R;
import com.evvevan.messenger.data.model.AccountType;
import com.evvevan.messenger.rateus.AppRate;
import com.evvevan.messenger.ui.attachment.Attachment;
import com.evvevan.messenger.ui.fragment.ConversationFragment;
import com.evvevan.messenger.util.library.L;
import com.evvevan.messenger.util.library.Res;
import com.evvevan.messenger.util.library.Toasts;
import com.evvevan.messenger.util.library.Utils;
import com.evvevan.messenger.xmpp.util.Connections;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 *
 * Class that sends messages
 */
public class MessagesSenderEvolveMms {

    private ConversationFragment fragment;

    /**
     * Holds the fragment for the sender's lifetime; every send path reads recipients and account
     * from it. The MMS thread takes no activity from it, as a popup may close while it runs.
     */
    public MessagesSenderEvolveMms(ConversationFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Dispatches on messageType: 101 is SMS, 201 and 202 are MMS with or without an attachment,
     * 301 is XMPP, and anything else throws. MMS work runs on a new thread, so the rate counter
     * and popup closing below run before the MMS is actually sent.
     */
    public void sendMessage(final String threadId, int messageType, final String message, final Attachment attachment,
                            boolean isPopup, final int messagesCount, final String[] addressesForMms) {

        switch (messageType) {
            // SMS
            case ConversationFragment.MessageTypes.SMS:
                GATracker.trackSendMessageEvent(AccountType.PHONE.getText());
                sendSmsMessage(Long.valueOf(threadId), messageType, message, messagesCount);
                break;

            // MMS with an attachment / MMS with text only
            case ConversationFragment.MessageTypes.MMS:
            case ConversationFragment.MessageTypes.MMS_GROUP_CHAT:
                GATracker.trackSendMessageEvent("mms");

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SlideshowModel slideShow = SlideshowModel.createNew(Utils.getApp());

                        // Type 201 promises an attachment, so a missing one ends the send before
                        // any slide or request is built.
                        if (messageType == ConversationFragment.MessageTypes.MMS && attachment == null) {
                            L.e("attachment == null, return");
                            return;
                        }

                        // The send request is built from the fragment's phone numbers, while the
                        // MMS is finally addressed to addressesForMms, so the two lists can
                        // differ.
                        SendReq sendReq = makeSendReq(fragment.getPhoneNumbers(), null);

                        if (attachment != null) {
                            int attachmentResult = setAttachment(
                                    attachment.getType(), slideShow,
                                    attachment.getUri(), true);
                            // Any nonzero code from setAttachment (-1 to -4) aborts the send after
                            // the user has been told why; the attachment and draft are kept in
                            // that case.
                            if (attachmentResult != 0) {
                                handleAddAttachmentError(attachmentResult, attachment.getType());
                                return;
                            }
                        }

                        // Text goes onto the first slide after the attachment is added, so with
                        // one attachment the text and media share slide 0.
                        syncTextToSlideshow(slideShow, message);
                        // The attachment is cleared only once it has been accepted, so a rejected
                        // attachment stays in the composer.
                        fragment.clearAttachment();

                        slideShow.prepareForSend();
                        // A failure during the MMS send is logged and shown, and the draft is
                        // kept.
                        try {
                            sendMmsWorker(Long.valueOf(threadId), null, slideShow, sendReq, addressesForMms);
                        } catch (Exception e) {
							L.e(e);
							Toasts.showLongFromBackground(R.string.mms_send_failed);
							return;
						}
                        fragment.deleteDraftMmsIfNeeded();
                    }
                }, "send MMS").start();

                break;

            // XMPP
            case ConversationFragment.MessageTypes.XMPP:
                sendXmppMessage(threadId, message);
                break;

            default:
                throw new IllegalArgumentException("case for messageType = " + messageType + " isn't defined");
        }

        // increase counter of sent messages
        AppRate appRate = new AppRate(fragment.getActivity());
        appRate.increaseSentMessagesCount();

        // close the popup after sending
        if (isPopup) {
            fragment.clearUnreadEntriesAsync(Utils.getApp(), String.valueOf(
                    threadId), fragment.getAccountType());
            MessagingNotification.cancelMessagesNotifications(fragment.getActivity());
            // The activity is finished before the transition override, so the null check guards a
            // fragment that may already be detached.
            fragment.getActivity().finish();
            if (fragment.getActivity() != null) {
                fragment.getActivity().overridePendingTransition(0, 0);
            }
        }
    }

    private void sendSmsMessage(long threadId, int messageType, String message, int messagesCount) {
        // When MmsConfig reports SMS as enabled, sending goes through SmsMessageSender; otherwise
        // SmsManager is used directly and each sent broadcast is tracked by list position.
        if (MmsConfig.isSmsEnabled(Utils.getApp())) {
            sendMessageAsEnabled(Utils.getApp(), threadId, message,
                    fragment.getPhoneNumbers());
        } else {
            sendMessageAsNonEnabled(threadId, message, fragment.getPhoneNumbers(), messagesCount);
        }

        fragment.clearMessageInput();

        App.askDefaultSmsAppIfNeeded(fragment.getActivity(), messageType);

        PostInstallEventsSender.sendFirstMessageEvent();
    }

    private void sendMessageAsEnabled(Context context, long threadId, String body, String[] addresses) {
        MessageSender sender = new SmsMessageSender(
                context, addresses, body, threadId);
        try {
            sender.sendMessage(threadId);
            // Make sure this thread isn't over the limits in message count
            Recycler.getSmsRecycler().deleteOldMessagesByThreadId(context, threadId);
        } catch (Exception e) {
            L.e("Failed to send SMS message, threadId = " + threadId, e);
        }
    }

    private void sendMessageAsNonEnabled(long threadId, String message, String[] phoneNumbers, int messagesCount) {
        // divideMessage decides single or multipart; one part takes the simpler call with a single
        // sent intent.
        ArrayList<String> messages = SmsManager.getDefault().divideMessage(message);
        if (messages.size() == 1) {
            sendSimpleMessage(threadId, message, phoneNumbers, messagesCount);
        } else {
            sendMultipartMessage(threadId, messages, phoneNumbers, messagesCount);
        }
    }

    private void sendSimpleMessage(long threadId, String message, String[] phoneNumbers, int messagesCount) {
        for (String phoneNumber : phoneNumbers) {
            // One pending position is recorded per recipient, all with the same messagesCount, so
            // several recipients share one position value.
            fragment.pendingMessagesPositions.add(messagesCount);
            SmsManager.getDefault().sendTextMessage(phoneNumber, null, message, getSentIntent(threadId, messagesCount),
                    null);
        }
    }

    private void sendMultipartMessage(long threadId, ArrayList<String> messages, String[] phoneNumbers, int messagesCount) {
        // Unlike the single-part path, positions are added inside getSentIntentList, once per part
        // and per recipient.
        for (String phoneNumber : phoneNumbers) {
            SmsManager.getDefault().sendMultipartTextMessage(phoneNumber, null, messages,
                    getSentIntentList(threadId, messages, messagesCount), null);
        }
    }

    private PendingIntent getSentIntent(long threadId, int position) {
        // The counter makes each action string unique, so each PendingIntent and receiver
        // registration maps to exactly one sent part. For example, counter 7 gives
        // "TEMP_STATUS_SENT_7". FLAG_ONE_SHOT allows the intent to be fired only once.
        String sentAction = "TEMP_STATUS_SENT_" + fragment.pendingMessagesSessionCounter++;
        Intent reportIntent = new Intent(sentAction);
        reportIntent.putExtra("thread_id", threadId);
        reportIntent.putExtra("position", position);

        // The same fragment receiver is registered again for each new action, once per sent part.
        Utils.getApp().registerReceiver(fragment.sentReceiver, new IntentFilter(reportIntent.getAction()));

        return PendingIntent.getBroadcast(
                Utils.getApp(),
                0,
                reportIntent,
                PendingIntent.FLAG_ONE_SHOT);
    }

    private ArrayList<PendingIntent> getSentIntentList(long threadId, List<String> messages, int messagesCount) {
        ArrayList<PendingIntent> pendingIntents = new ArrayList<PendingIntent>();

        for (int i = 0; i < messages.size(); i++) {
            // Part i of a multipart message gets position messagesCount + i. For example, with
            // messagesCount 5 and three parts, the positions are 5, 6 and 7.
            int position = messagesCount + i;
            fragment.pendingMessagesPositions.add(position);

            pendingIntents.add(getSentIntent(threadId, position));
        }

        return pendingIntents;
    }

    /**
     * Sends the slideshow as an MMS message to the given addresses.
     *
     * @param threadId        The thread ID
     * @param mmsPreSendUri   The Uri of the existing MMS message
     * @param slideShow       The slideshow to save
     * @param sendReq         The base SendReq for the message
     * @param addressesForMms Addresses to use for new MMS
     */
    private void sendMmsWorker(long threadId, Uri mmsPreSendUri, SlideshowModel slideShow,
                               SendReq sendReq, String[] addressesForMms) {
        // With no addresses nothing is written to the provider, so no outbox row is left behind.
        if (addressesForMms == null || addressesForMms.length == 0) {
            L.e("addresses == null || addresses.length == 0, return");
            return;
        }

        PduPersister persister = PduPersister.getPduPersister(Utils.getApp());
        TransactionSettings settings = new TransactionSettings(
                Utils.getApp(), null);

        Settings sendSettings = new Settings();
        sendSettings.setMmsc(settings.getMmscUrl());
        sendSettings.setProxy(settings.getProxyAddress());
        // The port is passed as text; String.valueOf turns whatever int the settings return into
        // that text.
        sendSettings.setPort(String.valueOf(settings.getProxyPort()));

        Transaction sendTransaction = new Transaction(Utils.getApp(), sendSettings);

        Message message = new Message();
        message.setAddresses(addressesForMms);

        boolean textOnly = true;

        for (SlideModel slide : slideShow.mSlides) {
            // textOnly stays true only while every slide has text. It is not cleared by media, so
            // a slide with text plus an image still counts.
            textOnly &= slide.hasText();

            L.v("slide.toString() = " + slide.toString());
            if (slide.hasText()) {
                L.v("slide.hasText()");
                String msgBody = slide.getText().getText();
                // setText is called for each slide that has text, so with several such slides the
                // last non-empty text wins. The media setters below are likewise called once per
                // slide.
                if (!TextUtils.isEmpty(msgBody))
                    message.setText(msgBody);
            }

            if (slide.hasImage()) {
                L.v("slide.hasImage()");
                ImageModel imageModel = slide.getImage();

                // A GIF is sent as raw data so its animation is kept; other images are decoded to
                // a bitmap bounded by the MMS config's maximum width and height.
                if ("image/gif".equals(imageModel.getContentType())) {
                    L.v("setMedia gif data=" + imageModel.getGifData());
                    message.setMedia(imageModel.getGifData(), "image/gif");
                } else {
                    L.v("setMedia image");
                    message.setImage(imageModel.getBitmap(MmsConfig.getMaxImageWidth(),
                            MmsConfig.getMaxImageHeight()));
                }
            }

            if (slide.hasVideo()) {
                L.v("slide.hasVideo()");
                L.v("slide.getVideo().getData().length = " + slide.getVideo().getData().length);
                message.setVideo(slide.getVideo().getData());
            }

            if (slide.hasAudio()) {
                L.v("slide.hasAudio()");
                message.setMedia(slide.getAudio().getData(), "audio/amr");
            }

            if (slide.hasVcard()) {
                L.v("slide.hasVcard()");
                message.setMedia(slide.getVcard().getData(), "text/x-vcard");
            }
        }

        boolean newMessage = mmsPreSendUri == null;

        // create a message box for this if necessary
        if (newMessage) {
            ContentValues values = new ContentValues();
            values.put("msg_box", Telephony.Mms.MESSAGE_BOX_OUTBOX);
            values.put("thread_id", threadId);
            values.put("m_type", PduHeaders.MESSAGE_TYPE_SEND_REQ);

            if (textOnly) {
                values.put("text_only", 1);
            }

            mmsPreSendUri = Utils.getApp().getContentResolver().insert(Telephony.Mms.Outbox.CONTENT_URI, values);
        }

        Cursor cursor = null;
        try {
            cursor = Utils.getApp().getContentResolver().query(Telephony.Mms.Outbox.CONTENT_URI,
                    WorkingMessage.MMS_OUTBOX_PROJECTION, null, null, null);

            if (cursor != null) {
                // The outbox is capped at a scale factor times the maximum message size. For
                // example, a scale of 4 and 300000 bytes gives a cap of 1200000. The sum uses
                // column 1 of MMS_OUTBOX_PROJECTION, which is assumed to be the message size.
                long maxAllowed = MmsConfig.getMaxSizeScaleForPendingMmsAllowed() * MmsConfig.getMaxMessageSize();

                long sum = 0;
                while (cursor.moveToNext()) {
                    sum += cursor.getLong(1);
                }

                // If the total outbox seems like it'll take
                // too much space to send this message, don't send it
                if (sum >= maxAllowed) {
                    // Not enough space
                    markMmsMessageWithError(mmsPreSendUri);
                    return;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // A new message keeps the outbox uri just inserted; createDraftMmsMessage persists to that
        // uri and returns null on failure, and then the outbox row is marked as failed.
        if (newMessage) {
            Uri outboxUri = mmsPreSendUri;
            mmsPreSendUri = createDraftMmsMessage(persister, sendReq, slideShow, mmsPreSendUri, Utils.getApp(), null);
            if (mmsPreSendUri == null) {
                markMmsMessageWithError(outboxUri);
                return;
            }
        } else {
            updateDraftMmsMessage(mmsPreSendUri, persister, slideShow, sendReq, null);
        }

        deleteDraftSmsMessage(threadId);

        int attachResult = 0;
        try {
            // The final resize can still exceed the limit. Those codes are reported with type 0,
            // so the user sees the picture wording whatever the media was.
            slideShow.finalResize(mmsPreSendUri);
        } catch (ExceedMessageSizeException e) {
            // message size exceeded
            attachResult = -2;
            L.e(e);
        } catch (MmsException e) {
            // unknown error
            attachResult = -1;
            L.e(e);
        }
        if (attachResult != 0) {
            markMmsMessageWithError(mmsPreSendUri);
            handleAddAttachmentError(attachResult, Attachment.IMAGE);
            return;
        }

        // The provider row only existed for the size check and draft bookkeeping. It is removed
        // before Transaction sends the Message, so the row does not appear alongside the one the
        // send creates.
        Utils.getApp().getContentResolver().delete(mmsPreSendUri, null, null);
        sendTransaction.sendNewMessage(message, threadId);

        L.e("mms sent");
    }

    private void markMmsMessageWithError(Uri mmsUri) {
        try {
            PduPersister p = PduPersister.getPduPersister(Utils.getApp());
            // move the message into MMS Outbox
            p.move(mmsUri, Telephony.Mms.Outbox.CONTENT_URI);
            ContentValues values = new ContentValues(1);
            // err_type 10 is written to the pending-messages row that matches this message id.
            values.put("err_type", 10);
            long msgId = ContentUris.parseId(mmsUri);
            SqliteWrapper.update(Utils.getApp(), Utils.getApp().getContentResolver(),
                    Telephony.MmsSms.PendingMessages.CONTENT_URI,
                    values, "msg_id=" + msgId, null);
        } catch (MmsException e) {
            L.e("Failed to move message to outbox and mark as error: " +
                    mmsUri, e);
        }
    }

    /**
     * Use the caller-provided uri for new MMS message if it's not null; otherwise, persist
     * the message into the draft box.
     *
     * @param msgUri If non-null, use this for the new message. Otherwise create one.
     * @return The uri of the created message.
     */
    public Uri createDraftMmsMessage(PduPersister persister, SendReq sendReq,
                                     SlideshowModel slideshow, Uri msgUri, Context context, HashMap<Uri, InputStream> preOpenedFiles) {
        if (slideshow == null) {
            L.e("slideshow == null");
            return null;
        }

        // The body is attached to sendReq before persisting, so the caller's sendReq is changed.
        // sync then rebinds the slideshow to the persisted parts.
        try {
            PduBody pb = slideshow.toPduBody();
            sendReq.setBody(pb);
            // Pass in the original uri if it's not null to indicate we wish to update this
            // draft message. If it's null, then create a new draft message.
            if (msgUri == null) {
                msgUri = Telephony.Mms.Draft.CONTENT_URI;
            }
            msgUri = persister.persist(sendReq, msgUri, true,
                    MessagingPreferenceActivity.getIsGroupMmsEnabled(context), preOpenedFiles);
            slideshow.sync(pb);

        } catch (MmsException e) {
            L.e(e);
            // On either exception the method returns null, which callers receive as the message
            // uri.
            msgUri = null;
        } catch (IllegalStateException e) {
            L.e("failed to create draft mms " + e);
            msgUri = null;
        }
        return msgUri;
    }

    /**
     * Updates the headers and parts of an existing draft MMS message.
     *
     * @param msgUri The Uri of the message we're sending.
     */
    public void updateDraftMmsMessage(final Uri msgUri, final PduPersister persister,
                                      final SlideshowModel slideshow, final SendReq sendReq, HashMap<Uri, InputStream> preOpenedFiles) {
        if (Utils.isDebug()) {
            LogTag.debug("updateDraftMmsMessage uri=%s", msgUri);
        }
        if (msgUri == null) {
            L.e("updateDraftMmsMessage null uri");
            return;
        }

        // Headers are updated even when the part update fails below; that failure is only logged.
        persister.updateHeaders(msgUri, sendReq);

        final PduBody pb = slideshow.toPduBody();

        try {
            persister.updateParts(msgUri, pb, preOpenedFiles);
        } catch (MmsException e) {
            L.e("updateDraftMmsMessage: cannot update message " + msgUri);
        }

        slideshow.sync(pb);
    }

    private void deleteDraftSmsMessage(long threadId) {
        // type 3 is a draft message
        SqliteWrapper.delete(Utils.getApp(), Utils.getApp().getContentResolver(),
                ContentUris.withAppendedId(Telephony.Sms.Conversations.CONTENT_URI, threadId),
                "type=3", null);
    }

    public static SendReq makeSendReq(String[] numbers, CharSequence subject) {
        SendReq req = new SendReq();
        EncodedStringValue[] encodedNumbers = EncodedStringValue.encodeStrings(numbers);
        if (encodedNumbers != null) {
            req.setTo(encodedNumbers);
        }
        if (!TextUtils.isEmpty(subject)) {
            req.setSubject(new EncodedStringValue(subject.toString()));
        }
        // The MMS date header counts seconds, not milliseconds.
        req.setDate(System.currentTimeMillis() / 1000);
        return req;
    }

    /**
     * Add the message's attachment to the data in the specified slideshow.
     */
    public int setAttachment(int type, SlideshowModel slideShow,
                             Uri dataUri, boolean append) {
        L.d("setAttachment type=%d uri %s", type, dataUri);
        // A slide is added here before appendMedia, which may add another one, so the slideshow
        // can end up with an empty leading slide.
        SlideModel slide = new SlideModel(slideShow);
        slideShow.add(slide);
        SlideshowEditor slideShowEditor = new SlideshowEditor(Utils.getApp(), slideShow);
        slideShowEditor.setSlideshow(slideShow);

        int result = append
                ? appendMedia(type, dataUri, slideShowEditor, slideShow)
                : changeMedia(type, dataUri, slideShowEditor, slideShow);

        // For an image, the thumbnail of the last slide isn't needed anymore, so clear it.
        if (type == Attachment.IMAGE) {
            int slidesCount = slideShow.size();
            if (slidesCount > 0) {
                SlideModel lastSlide = slideShow.get(slidesCount - 1);
                ImageModel slideImage = lastSlide.getImage();
                if (slideImage != null) {
                    cancelThumbnailLoading(slideShow);
                    slideImage.loadThumbnailBitmap(null);
                }
            }
        }

        return result;
    }

    /*
     * Add the media specified by uri to the last slide. Unless the slideshow consists of a
     * single non-simple slide, a new slide is appended first.
     */
    private int appendMedia(int type, Uri uri, SlideshowEditor slideShowEditor, SlideshowModel slideshow) {
        int result = 0;
        boolean addNewSlide = true;
        // A single non-simple slide is reused; in every other case a new slide is appended, and if
        // that append fails nothing is attempted and 0 is returned.
        if (slideshow.size() == 1 && !slideshow.isSimple()) {
            addNewSlide = false;
        }

        if (!addNewSlide || slideShowEditor.addNewSlide()) {
            int index = slideshow.size() - 1;
            result = internalChangeMedia(type, uri, index, slideShowEditor);
            if (result != 0) {
                // We added a new slide and what we attempted to insert on the slide failed.
                // Delete that slide, otherwise we could end up with a bunch of blank slides.
                slideShowEditor.removeSlide(index);

            }
        }
        return result;
    }

    /*
     * Replace the first slide with a new slide containing the media specified by uri.
     * If that fails, the original slide is restored.
     *
     * Removing the attachment should be done before adding the new attachment.
     */
    private int changeMedia(int type, Uri uri, SlideshowEditor slideShowEditor, SlideshowModel slideshow) {
        // Remove the old attachment first.
        SlideModel originalSlide = slideshow.get(0);
        // The old slide is removed before the new one is added, so slide 0 is empty while the
        // change runs; on failure the original slide goes back at index 0.
        if (null != originalSlide) {
            slideShowEditor.removeSlide(0);
        }

        // Create the new slide.
        slideShowEditor.addNewSlide(0);
        SlideModel slide = slideshow.get(0);

        int result = 0;
        if (null == slide) {
            Log.w("MessengerTag", "[WorkingMessage] changeMedia: no slides!");
        } else {
            result = internalChangeMedia(type, uri, 0, slideShowEditor);
            if (result != 0) {
                // We added a new slide and what we attempted to insert on the slide failed.
                // Delete that slide, otherwise we could end up with a bunch of blank slides.
                slideShowEditor.removeSlide(0);
                if (null != originalSlide) {
                    slideShowEditor.addSlide(0, originalSlide);
                }
            }
        }
        return result;
    }

    /*
     * Cancel possible outstanding thumbnail loading thread for this attachment.
     */
    private void cancelThumbnailLoading(SlideshowModel slideshow) {
        int slidesCount = slideshow != null ? slideshow.size() : 0;
        if (slidesCount > 0) {
            SlideModel lastSlide = slideshow.get(slidesCount - 1);
            ImageModel slideImage = lastSlide.getImage();
            if (slideImage != null) {
                slideImage.cancelThumbnailLoading();
            }
        }
    }

    /*
     * @param type The type of attachment, eg, image, video, audio.
     * @param slideIndex The slide to change the attachment for. Guaranteed to be a valid slide
     * index.
     * @return 0 on success, -1 unknown error, -2 message size exceeded, -3 unsupported type,
     * -4 image too large
     */
    private int internalChangeMedia(int type, Uri uri, int slideIndex, SlideshowEditor slideShowEditor) {
        int result = 0;
        try {
            // Types 0 and 4 both map to images, 2 to video, 1 to audio and 5 to vCard.
            // handleAddAttachmentError uses the same mapping for its wording.
            if (type == Attachment.IMAGE || type == Attachment.GIF) {
                slideShowEditor.changeImage(slideIndex, uri);
            } else if (type == Attachment.VIDEO) {
                slideShowEditor.changeVideo(slideIndex, uri);
            } else if (type == Attachment.AUDIO) {
                slideShowEditor.changeAudio(slideIndex, uri);
            } else if (type == Attachment.VCARD) {
                slideShowEditor.changeVcard(slideIndex, uri);
            } else {
                L.e("UNSUPPORTED_TYPE");
                return -3;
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
     * Set the first slide to contain the message text.
     */
    private void syncTextToSlideshow(SlideshowModel slideShow, String message) {
        // With empty text nothing is added, so an attachment-only slide gets no text part.
        if (slideShow == null || TextUtils.isEmpty(message))
            return;

        SlideModel slide = getSlide(slideShow);
        TextModel text;
        if (!slide.hasText()) {
            text = new TextModel(
                    Utils.getApp(), "text/plain", "text_0.txt",
                    slideShow.getLayout().getTextRegion());
            slide.add(text);
        } else {
            text = slide.getText();
        }
        text.setText(message);
    }

    /**
     * Returns the first slide, creating a new slide if the slideshow is empty.
     */
    private SlideModel getSlide(SlideshowModel slideShow) {
        SlideModel slide;

        if (slideShow.size() > 0) {
            slide = slideShow.get(0);
        } else {
            slide = new SlideModel(slideShow);
            slideShow.add(slide);
        }
        return slide;
    }

    private void handleAddAttachmentError(final int error, final int type) {
        // For an unknown type no message is shown at all, and an unknown error code throws on the
        // UI thread.
        if (error == 0) {
            return;
        }

        L.d("handleAddAttachmentError: " + error);

        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String mediaName;
                if (type == Attachment.IMAGE || type == Attachment.GIF) {
                    mediaName = Res.getString(R.string.mms_type_picture);
                } else if (type == Attachment.VIDEO) {
                    mediaName = Res.getString(R.string.mms_type_video);
                } else if (type == Attachment.AUDIO) {
                    mediaName = Res.getString(R.string.mms_type_audio);
                } else if (type == Attachment.VCARD) {
                    mediaName = Res.getString(R.string.mms_vcard);
                } else {
                    L.e("UNSUPPORTED_TYPE, return");
                    return;
                }

                //In the case of not allowed types or sizes, let the user know why
                String title;
                String message;
                switch (error) {
                    // image too large
                    case -4:
                        title = Res.getString(R.string.mms_failed_to_resize_image);
                        message = Res.getString(R.string.mms_resize_image_error_information);
                        break;

                    // unsupported type
                    case -3:
                        title = Res.getString(R.string.mms_unsupported_media_format, mediaName);
                        message = Res.getString(R.string.mms_select_different_media, mediaName);
                        break;

                    // message size exceeded
                    case -2:
                        title = Res.getString(R.string.mms_exceed_message_size_limitation, mediaName);
                        message = Res.getString(R.string.mms_failed_to_add_media, mediaName);
                        break;

                    // unknown error: show a toast instead of a dialog
                    case -1:
                        String toastMessage = Res.getString(R.string.mms_failed_to_add_media, mediaName);
                        Toast.makeText(Utils.getApp(), toastMessage, Toast.LENGTH_SHORT).show();
                        return;

                    default:
                        throw new IllegalArgumentException("unknown error " + error);
                }

                MessageUtils.showErrorDialog(fragment.getActivity(), title, message);
            }
        });
    }

    private void sendXmppMessage(String threadId, String message) {
        AccountType accountType = fragment.getAccountType();
        // Only account values 1 to 4 send; any other value is silently ignored. Recipient ids are
        // lowercased in an English locale before sending.
        switch (accountType.getValue()) {
            case Accounts.Type.GTALK:
            case Accounts.Type.FACEBOOK:
            case Accounts.Type.VKONTAKTE:
            case Accounts.Type.XMPP:
                GATracker.trackSendMessageEvent(accountType.getText());
                Connections.sendChatMessage(fragment.getAccount(), threadId, message,
                        fragment.getRecipientIds().toLowerCase(Locale.ENGLISH)
                );
                break;

            default:
                // do nothing
                break;
        }
    }
}
