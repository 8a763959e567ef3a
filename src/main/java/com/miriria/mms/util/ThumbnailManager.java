/*
 * Each getThumbnail call starts its own worker thread, which decodes either a downscaled image or
 * a video frame and posts the outcome to the main looper. The returned future and the posted
 * runnable share a two-flag array. cancel sets the first flag, which only keeps the callback from
 * being called. The main-thread post sets the second flag, done, before checking it. An error
 * reaches the callback as the exception argument, with a null result.
 */
package com.miriria.mms.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;

/**
 * Loads small pictures of images and videos off the main thread and hands them to the callback on
 * the main thread.
 */
public class ThumbnailManager {
    private static final int THUMBNAIL_SIZE = 240;

    public static class ImageLoaded {
        public final Bitmap mBitmap;

        public ImageLoaded(Bitmap bitmap) {
            mBitmap = bitmap;
        }
    }

    @SuppressWarnings("unchecked")
    public static ItemLoadedFuture getThumbnail(final Context context, final Uri uri, final boolean isVideo,
                                                final ItemLoadedCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        // Index 0 is cancelled and index 1 is done. A final array lets the anonymous classes share
        // the flags and change them.
        final boolean[] state = new boolean[2]; // cancelled, done
        final ItemLoadedFuture future = new ItemLoadedFuture() {
            @Override
            public void cancel(Uri messageUri) {
                state[0] = true;
            }

            @Override
            public void setIsDone(boolean done) {
                state[1] = done;
            }

            @Override
            public boolean isDone() {
                return state[1];
            }
        };
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Throwable error = null;
                try {
                    bitmap = isVideo ? getVideoFrame(context, uri) : getImage(context, uri);
                } catch (Exception e) {
                    error = e;
                }
                // A null bitmap without an exception gives the callback both a null result and a
                // null error.
                final ImageLoaded result = bitmap != null ? new ImageLoaded(bitmap) : null;
                final Throwable exception = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        future.setIsDone(true);
                        if (!state[0] && callback != null) {
                            callback.onItemLoaded(result, exception);
                        }
                    }
                });
            }
        }, "ThumbnailManager").start();
        return future;
    }

    private static Bitmap getVideoFrame(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            // A negative time lets the retriever return any frame it judges representative.
            return retriever.getFrameAtTime(-1);
        } finally {
            try {
                // Failures while releasing are ignored so they cannot replace the frame or the
                // original exception.
                retriever.release();
            } catch (Exception e) {
            }
        }
    }

    private static Bitmap getImage(Context context, Uri uri) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = context.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(in, null, options);
        in.close();
        // The first pass reads only the bounds. The sample size then divides the larger side by
        // 240. For example, 4000x3000 gives 16 and a 250x187 bitmap, while any side under 480
        // pixels gives 1, which is full size. The stream is opened again because the first decode
        // consumed it.
        options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / THUMBNAIL_SIZE);
        options.inJustDecodeBounds = false;
        in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
