// Stand-in for the AOSP PDU library's SqliteWrapper under the name the tree uses: hands on to klinker's android-smsmms copy.
package com.google.android.mymms.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public final class SqliteWrapper {
    private SqliteWrapper() {
    }

    public static Cursor query(Context context, ContentResolver resolver, Uri uri, String[] projection,
                               String selection, String[] selectionArgs, String sortOrder) {
        return com.google.android.mms.util_alt.SqliteWrapper.query(context, resolver, uri, projection, selection, selectionArgs, sortOrder);
    }

    public static Uri insert(Context context, ContentResolver resolver, Uri uri, ContentValues values) {
        return com.google.android.mms.util_alt.SqliteWrapper.insert(context, resolver, uri, values);
    }

    public static int update(Context context, ContentResolver resolver, Uri uri, ContentValues values,
                             String where, String[] selectionArgs) {
        return com.google.android.mms.util_alt.SqliteWrapper.update(context, resolver, uri, values, where, selectionArgs);
    }

    public static int delete(Context context, ContentResolver resolver, Uri uri, String where, String[] selectionArgs) {
        return com.google.android.mms.util_alt.SqliteWrapper.delete(context, resolver, uri, where, selectionArgs);
    }
}
