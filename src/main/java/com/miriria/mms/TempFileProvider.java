/*
 * Serves exactly one URI, SCRAP_CONTENT_URI, as a file descriptor onto a fixed file in the app's
 * cache, so the app handed that URI can write a captured photo or video there. getScrapPath
 * locates the file and prefers the external cache. openFile opens it in the requested mode, and
 * renameScrapFile later moves it to a lasting name in the same directory. Query, insert, delete
 * and update do nothing.
 */
package com.miriria.mms;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands the camera the scrap file it writes a photo or video to (content://AUTHORITY/scrapSpace).
 */
public class TempFileProvider extends ContentProvider {
    public static final String AUTHORITY = "com.evvevan.messenger.mms_temp_file";
    public static final Uri SCRAP_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/scrapSpace");
    private static final String SCRAP_NAME = ".temp.jpg";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any other URI is refused, so the provider never opens a path that comes from the caller.
        if (!SCRAP_CONTENT_URI.equals(uri)) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = new File(getScrapPath(getContext()));
        // parseMode maps "w" to write with create and truncate, so the first write creates the
        // file and a later one replaces it; an unknown mode string throws
        // IllegalArgumentException.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    public static String getScrapPath(Context context) {
        File dir = context.getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is unavailable, and the internal
        // cache is used instead.
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return new File(dir, SCRAP_NAME).getAbsolutePath();
    }

    /**
     * Renames the scrap file to fileName + suffix beside it; null when that fails.
     */
    public static Uri renameScrapFile(String suffix, String fileName, Context context) {
        File scrap = new File(getScrapPath(context));
        File renamed = new File(scrap.getParentFile(), fileName + suffix);
        return scrap.renameTo(renamed) ? Uri.fromFile(renamed) : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return "*/*";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
