package com.evvevan.messenger.util.library;

import android.os.Environment;

public final class IO {

    private IO() {}

    public static boolean isMediaStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
