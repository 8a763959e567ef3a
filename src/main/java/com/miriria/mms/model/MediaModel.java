/*
 * Base of every slide part. It holds the context, tag, content type, source name and Uri given at
 * construction, and on first request reads the Uri's bytes through the ContentResolver, caching
 * them. Subclasses check the type in their constructors, using getContentType to resolve one from
 * a bare Uri. SlideshowModel re-points the Uri with setUri after the message is stored, and
 * getMediaSize feeds the message size total.
 */
package com.miriria.mms.model;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.google.android.mms.MmsException;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One part of a slide: its content type, source name and the Uri its bytes are read from.
 */
public abstract class MediaModel extends Model implements EventListener {
    protected Context mContext;
    protected String mTag;
    protected String mSrc;
    protected String mContentType;
    private Uri mUri;
    /**
     * Cached bytes. setUri does not clear them, so once read the same array is returned even after
     * the Uri changes.
     */
    private byte[] mData;

    public MediaModel(Context context, String tag, String contentType, String src, Uri uri) {
        mContext = context;
        mTag = tag;
        mContentType = contentType;
        mSrc = src;
        mUri = uri;
    }

    /**
     * Content type from the provider, else from the file extension.
     */
    static String getContentType(Context context, Uri uri) throws MmsException {
        // The provider's type comes first. When it gives none, the extension is looked up instead,
        // for example "photo.jpg" gives "jpg" and then "image/jpeg".
        String type = context.getContentResolver().getType(uri);
        if (TextUtils.isEmpty(type)) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        // Neither source produced a type, so the subclass constructor that needs it never runs.
        if (TextUtils.isEmpty(type)) {
            throw new MmsException("Unknown content type of " + uri);
        }
        return type;
    }

    public String getSrc() {
        return mSrc;
    }

    public String getContentType() {
        return mContentType;
    }

    public Uri getUri() {
        return mUri;
    }

    void setUri(Uri uri) {
        mUri = uri;
    }

    public boolean isText() {
        return false;
    }

    /**
     * The bytes behind the Uri, read once.
     */
    public byte[] getData() {
        // Reads only once. A null Uri leaves mData null and returns null, which getMediaSize
        // counts as 0.
        if (mData == null && mUri != null) {
            ContentResolver resolver = mContext.getContentResolver();
            InputStream in = null;
            try {
                in = resolver.openInputStream(mUri);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Copies in 8 KB chunks until read returns -1, so the whole stream ends up in
                // memory.
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                mData = out.toByteArray();
            } catch (IOException e) {
                // A failed open or read caches an empty array, so later calls return 0 bytes
                // without retrying.
                mData = new byte[0];
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return mData;
    }

    public int getMediaSize() {
        byte[] data = getData();
        return data != null ? data.length : 0;
    }

    /**
     * DOM events are accepted and ignored.
     */
    @Override
    public void handleEvent(Event evt) {
    }
}
