/*
 * Wraps an image part shown in the slide's image region. Construction either resolves the content
 * type from the Uri or is given one, and throws UnsupportContentTypeException unless
 * ContentType.isImageType accepts it. The bytes come from MediaModel.getData, and getBitmap
 * decodes them twice, first for bounds and then at a sample size. The thumbnail methods hand the
 * Uri to ThumbnailManager and keep the last future so it can be cancelled.
 */
package com.miriria.mms.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.android.mms.ContentType;
import com.google.android.mms.MmsException;
import com.miriria.mms.UnsupportContentTypeException;
import com.miriria.mms.util.ItemLoadedCallback;
import com.miriria.mms.util.ItemLoadedFuture;
import com.miriria.mms.util.NullItemLoadedFuture;
import com.miriria.mms.util.ThumbnailManager;

/**
 * A picture or GIF.
 */
public class ImageModel extends RegionMediaModel {
    /**
     * Future of the most recent thumbnail request; it stays null until loadThumbnailBitmap is
     * called with a callback.
     */
    private ItemLoadedFuture mThumbnailFuture;

    public ImageModel(Context context, Uri uri, RegionModel region) throws MmsException {
        this(context, getContentType(context, uri), uri.getLastPathSegment(), uri, region);
    }

    ImageModel(Context context, String contentType, String src, Uri uri, RegionModel region) {
        super(context, "img", contentType, src, uri, region);
        if (!ContentType.isImageType(contentType)) {
            throw new UnsupportContentTypeException("Unsupported image type " + contentType);
        }
    }

    /**
     * The raw bytes, so an animated GIF keeps its frames.
     */
    public byte[] getGifData() {
        return getData();
    }

    /**
     * The picture decoded at the smallest power-of-two reduction that fits the given bounds.
     */
    public Bitmap getBitmap(int maxWidth, int maxHeight) {
        byte[] data = getData();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sampleSize = 1;
        // Doubles until both reduced dimensions fit, with integer division. For example, 4000x3000
        // into 1024x1024 gives 2000x1500 at 2 and 1000x750 at 4, so the sample size is 4.
        while (options.outWidth / sampleSize > maxWidth || options.outHeight / sampleSize > maxHeight) {
            sampleSize *= 2;
        }
        // A fresh Options object so inJustDecodeBounds is off and the second pass returns pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    public ItemLoadedFuture loadThumbnailBitmap(ItemLoadedCallback callback) {
        // Without a callback no load starts, and mThumbnailFuture keeps any earlier request.
        if (callback == null) {
            return new NullItemLoadedFuture();
        }
        mThumbnailFuture = ThumbnailManager.getThumbnail(mContext, getUri(), false, callback);
        return mThumbnailFuture;
    }

    public void cancelThumbnailLoading() {
        if (mThumbnailFuture != null) {
            mThumbnailFuture.cancel(getUri());
        }
    }
}
