/*
 * Holds an ordered list of slides plus one shared layout, and converts between them and an MMS PDU
 * body. Loading goes from a stored message Uri through PduPersister to createFromPduBody, which
 * turns each recognised part into a media model and groups the parts into slides. Sending runs
 * prepareForSend and then toPduBody, and once the body is stored, sync adopts the stored part
 * Uris. finalResize checks the summed media size against MmsConfig. toPduBody and sync must walk
 * the parts in the same order, since sync pairs media with parts by position.
 */
package com.miriria.mms.model;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu_alt.CharacterSets;
import com.google.android.mms.pdu_alt.GenericPdu;
import com.google.android.mms.pdu_alt.MultimediaMessagePdu;
import com.google.android.mms.pdu_alt.PduBody;
import com.google.android.mms.pdu_alt.PduPart;
import com.google.android.mms.pdu_alt.PduPersister;
import com.miriria.mms.ExceedMessageSizeException;
import com.miriria.mms.MmsConfig;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The slides of an MMS message, built new, from a stored message or from a PDU body, and turned
 * back into a PDU body for storing and sending.
 */
public class SlideshowModel extends Model {
    /**
     * Slides in display order; the field is public, so callers may change it directly.
     */
    public final ArrayList<SlideModel> mSlides = new ArrayList<SlideModel>();
    /**
     * Its image and text regions are handed to every image, video and text part built from a PDU
     * body.
     */
    private final LayoutModel mLayout = new LayoutModel();

    public static SlideshowModel createNew(Context context) {
        return new SlideshowModel();
    }

    public static SlideshowModel createFromMessageUri(Context context, Uri uri) throws MmsException {
        GenericPdu pdu = PduPersister.getPduPersister(context).load(uri);
        // Only multimedia PDUs carry a body. A null result from load also fails this check and
        // throws.
        if (!(pdu instanceof MultimediaMessagePdu)) {
            throw new MmsException("Not a multimedia message: " + uri);
        }
        return createFromPduBody(context, ((MultimediaMessagePdu) pdu).getBody());
    }

    /**
     * One slide holds one part of each kind; a second part of a kind starts the next slide. The
     * SMIL part is not a slide part.
     */
    public static SlideshowModel createFromPduBody(Context context, PduBody body) {
        SlideshowModel slideshow = new SlideshowModel();
        SlideModel slide = null;
        // A null body yields a slideshow with no slides.
        for (int i = 0; body != null && i < body.getPartsNum(); i++) {
            PduPart part = body.getPart(i);
            // Lower-cased so the prefix tests below match types written in any case.
            String type = new String(part.getContentType()).toLowerCase();
            // Source name: the Content-Location, else the part name, else "part" plus the index.
            // For example, a fourth part with neither becomes "part3".
            String src = part.getContentLocation() != null ? new String(part.getContentLocation())
                    : part.getName() != null ? new String(part.getName()) : "part" + i;
            MediaModel media;
            try {
                if (type.startsWith("text/x-vcard")) {
                    // A vCard gets a null region.
                    media = new VcardModel(context, type, src, part.getDataUri(), null);
                } else if (type.startsWith("text/plain") || type.startsWith("text/html")) {
                    TextModel text = new TextModel(context, type, src, slideshow.mLayout.getTextRegion());
                    byte[] data = part.getData();
                    // Text is decoded with the part's charset, or UTF-8 when none is set; missing
                    // data gives an empty string. An unsupported charset name makes
                    // Charset.forName throw, which drops the part below.
                    text.setText(data != null ? new String(data, Charset.forName(getCharsetName(part))) : "");
                    media = text;
                } else if (type.startsWith("image/")) {
                    media = new ImageModel(context, type, src, part.getDataUri(), slideshow.mLayout.getImageRegion());
                } else if (type.startsWith("video/")) {
                    media = new VideoModel(context, type, src, part.getDataUri(), slideshow.mLayout.getImageRegion());
                } else if (type.startsWith("audio/") || type.equals("application/ogg")) {
                    media = new AudioModel(context, type, src, part.getDataUri());
                } else {
                    // Any other type, including the SMIL part, is skipped and never reaches a
                    // slide.
                    continue;
                }
            } catch (MmsException e) {
                // A constructor rejecting its type, or a decoding failure, drops only that part,
                // and the loop moves on to the next.
                continue;
            } catch (RuntimeException e) {
                continue;
            }
            // Starts a new slide for the first part, or when the current slide already holds a
            // part of this class. For example, text, image, text gives slide 1 with text and
            // image, then slide 2 with the second text.
            if (slide == null || slide.getMedia().size() > 0 && hasKind(slide, media)) {
                slide = new SlideModel(slideshow);
                slideshow.add(slide);
            }
            slide.add(media);
        }
        return slideshow;
    }

    /**
     * Uses the same exact-class rule that SlideModel.add uses for replacing, so a part reaching
     * add never displaces an earlier one.
     */
    private static boolean hasKind(SlideModel slide, MediaModel media) {
        for (MediaModel m : slide.getMedia()) {
            if (m.getClass() == media.getClass()) {
                return true;
            }
        }
        return false;
    }

    private static String getCharsetName(PduPart part) {
        try {
            // Charset 0 means unset and falls back to UTF-8; any exception from the name lookup
            // also falls back.
            return part.getCharset() != 0 ? CharacterSets.getMimeName(part.getCharset()) : "UTF-8";
        } catch (Exception e) {
            return "UTF-8";
        }
    }

    public int size() {
        return mSlides.size();
    }

    public SlideModel get(int location) {
        // Out-of-range indexes return null instead of throwing, whereas remove passes the index
        // straight to the list.
        return location >= 0 && location < mSlides.size() ? mSlides.get(location) : null;
    }

    public boolean add(SlideModel slide) {
        return mSlides.add(slide);
    }

    public void add(int location, SlideModel slide) {
        mSlides.add(location, slide);
    }

    public SlideModel remove(int location) {
        return mSlides.remove(location);
    }

    public LayoutModel getLayout() {
        return mLayout;
    }

    /**
     * One slide with at most one media part besides its text.
     */
    public boolean isSimple() {
        // Empty and multi-slide slideshows are never simple. For example, one slide with text,
        // image and audio counts 2 non-text parts and is not simple.
        if (size() != 1) {
            return false;
        }
        int media = 0;
        for (MediaModel m : get(0).getMedia()) {
            if (!m.isText()) {
                media++;
            }
        }
        return media <= 1;
    }

    /**
     * The first call reads every non-text part's full bytes into memory; text counts its UTF-8
     * length.
     */
    public int getCurrentMessageSize() {
        int size = 0;
        for (SlideModel slide : mSlides) {
            for (MediaModel media : slide.getMedia()) {
                size += media.getMediaSize();
            }
        }
        return size;
    }

    /**
     * Drops the slides left without any part.
     */
    public void prepareForSend() {
        // Walks backwards so removals don't shift indexes still to be visited. It stops once one
        // slide is left, so at least one slide remains even when all are empty.
        for (int i = mSlides.size() - 1; i >= 0 && mSlides.size() > 1; i--) {
            if (mSlides.get(i).getMedia().isEmpty()) {
                mSlides.remove(i);
            }
        }
    }

    /**
     * Checks that the message stored at the Uri fits the MMS size limit.
     */
    public void finalResize(Uri messageUri) throws MmsException {
        // The Uri is only checked for null; the size comes from the in-memory parts.
        if (messageUri == null) {
            throw new MmsException("No message to resize");
        }
        // Only a size strictly above the limit fails, so a message exactly at the limit passes.
        if (getCurrentMessageSize() > MmsConfig.getMaxMessageSize()) {
            throw new ExceedMessageSizeException("Message size " + getCurrentMessageSize() + " exceeds the limit");
        }
    }

    public PduBody toPduBody() {
        PduBody body = new PduBody();
        for (SlideModel slide : mSlides) {
            for (MediaModel media : slide.getMedia()) {
                PduPart part = new PduPart();
                // A part without a source gets "part" plus the current part count, so the third
                // part written becomes "part2". The same name fills Content-Location and, in angle
                // brackets, Content-ID.
                String src = media.getSrc() != null ? media.getSrc() : "part" + body.getPartsNum();
                part.setContentType(media.getContentType().getBytes());
                part.setContentLocation(src.getBytes());
                part.setContentId(("<" + src + ">").getBytes());
                // Text is embedded as UTF-8 bytes, matching TextModel.getData. Other parts are
                // referenced by Uri when they have one, and only a part without a Uri has its
                // bytes copied.
                if (media.isText()) {
                    part.setCharset(CharacterSets.UTF_8);
                    part.setData(media.getData());
                } else if (media.getUri() != null) {
                    part.setDataUri(media.getUri());
                } else {
                    part.setData(media.getData());
                }
                body.addPart(part);
            }
        }
        return body;
    }

    /**
     * Points the media at the parts the body was stored as.
     */
    public void sync(PduBody body) {
        // Pairs media with parts by position, so the body must follow this slide order. Media
        // beyond the part count are left unchanged.
        int index = 0;
        for (SlideModel slide : mSlides) {
            for (MediaModel media : slide.getMedia()) {
                PduPart part = index < body.getPartsNum() ? body.getPart(index++) : null;
                // Text keeps no Uri, so only non-text media adopt the stored part's Uri.
                if (part != null && !media.isText() && part.getDataUri() != null) {
                    media.setUri(part.getDataUri());
                }
            }
        }
    }

    /**
     * Opens the streams of the media parts, keyed by their Uri; the caller closes them.
     */
    public HashMap<Uri, InputStream> openPartFiles(ContentResolver resolver) {
        HashMap<Uri, InputStream> files = new HashMap<Uri, InputStream>();
        for (SlideModel slide : mSlides) {
            for (MediaModel media : slide.getMedia()) {
                Uri uri = media.getUri();
                // Each Uri is opened once even when several parts share it; text and Uri-less
                // parts are skipped.
                if (!media.isText() && uri != null && !files.containsKey(uri)) {
                    try {
                        files.put(uri, resolver.openInputStream(uri));
                    } catch (Exception e) {
                        // a part that can't be opened is read again by the persister
                    }
                }
            }
        }
        return files;
    }
}
