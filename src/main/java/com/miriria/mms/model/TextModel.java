/*
 * Keeps a slide's text as a string that is never null, and serves it as UTF-8 bytes instead of
 * reading a Uri, so its size and PDU data come from the string.
 */
package com.miriria.mms.model;

import android.content.Context;

import java.nio.charset.Charset;

/**
 * The text of a slide.
 */
public class TextModel extends RegionMediaModel {
    private String mText = "";

    public TextModel(Context context, String contentType, String src, RegionModel region) {
        // Passes no Uri, so getUri stays null for text.
        super(context, "text", contentType, src, null, region);
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text != null ? text : "";
    }

    @Override
    public boolean isText() {
        return true;
    }

    @Override
    public byte[] getData() {
        return mText.getBytes(Charset.forName("UTF-8"));
    }
}
