package com.evvevan.messenger.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.evvevan.messenger.util.library.L;
import com.evvevan.messenger.util.library.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loading, rotating and fading pictures.
 */
public final class Bitmaps {

    private Bitmaps() {}

    /**
     * The picture a content:// or file:// uri points at; null when it can't be read.
     */
    public static Bitmap getFromUri(String uri) {
        if (Utils.isEmpty(uri)) {
            return null;
        }
        InputStream in = null;
        try {
            in = Utils.getApp().getContentResolver().openInputStream(Uri.parse(uri));
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            L.e(e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The bitmap turned clockwise by the degrees; the same bitmap when they are 0.
     */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The rotation, in degrees, that the picture file's EXIF orientation asks for.
     */
    public static int getExifOrientation(String filePath) {
        try {
            switch (new ExifInterface(filePath).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            L.e(e);
            return 0;
        }
    }

    /**
     * The rotation, in degrees, that the media store keeps for a picture; 0 when it has none.
     */
    public static int getOrientationFromContentUri(ContentResolver resolver, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
            return cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (RuntimeException e) {
            L.e(e);
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * A copy of the bitmap drawn at the given opacity (0 to 1).
     */
    public static Bitmap applyTransparency(Bitmap bitmap, float opacity) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setAlpha(Math.round(opacity * 255));
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }
}
