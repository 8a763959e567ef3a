package com.miriria.mms.model;

import android.content.Context;
import android.net.Uri;

import com.google.android.mms.MmsException;
import com.miriria.mms.UnsupportContentTypeException;

/**
 * Recorded or picked audio.
 */
public class AudioModel extends MediaModel {
    public AudioModel(Context context, Uri uri) throws MmsException {
        this(context, getContentType(context, uri), uri.getLastPathSegment(), uri);
    }

    AudioModel(Context context, String contentType, String src, Uri uri) {
        super(context, "audio", contentType, src, uri);
        // The check runs after the super call, so a rejected type throws before any caller gets
        // the object.
        if (!contentType.startsWith("audio/") && !contentType.equals("application/ogg")) {
            throw new UnsupportContentTypeException("Unsupported audio type " + contentType);
        }
    }
}
