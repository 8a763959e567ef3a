/*
 * Wraps a video part placed in the image region. The public constructor resolves the Uri's content
 * type through MediaModel, and both constructors throw UnsupportContentTypeException unless
 * ContentType.isVideoType accepts it.
 */
package com.miriria.mms.model;

import android.content.Context;
import android.net.Uri;

import com.google.android.mms.ContentType;
import com.google.android.mms.MmsException;
import com.miriria.mms.UnsupportContentTypeException;
import com.miriria.mms.util.ItemLoadedCallback;
import com.miriria.mms.util.ItemLoadedFuture;
import com.miriria.mms.util.ThumbnailManager;

/**
 * A recorded or picked video.
 */
public class VideoModel extends RegionMediaModel {
    public VideoModel(Context context, Uri uri, RegionModel region) throws MmsException {
        this(context, getContentType(context, uri), uri.getLastPathSegment(), uri, region);
    }

    VideoModel(Context context, String contentType, String src, Uri uri, RegionModel region) {
        super(context, "video", contentType, src, uri, region);
        if (!ContentType.isVideoType(contentType)) {
            throw new UnsupportContentTypeException("Unsupported video type " + contentType);
        }
    }

    public ItemLoadedFuture loadThumbnailBitmap(ItemLoadedCallback callback) {
        // Unlike ImageModel, this keeps no future, has no null-callback shortcut, and passes true
        // as the flag to ThumbnailManager.
        return ThumbnailManager.getThumbnail(mContext, getUri(), true, callback);
    }
}
