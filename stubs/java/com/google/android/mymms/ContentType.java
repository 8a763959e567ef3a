// Stand-in for the AOSP PDU library's ContentType under the name the tree uses: hands on to klinker's android-smsmms copy.
package com.google.android.mymms;

public class ContentType {
    public static boolean isImageType(String contentType) {
        return com.google.android.mms.ContentType.isImageType(contentType);
    }

    public static boolean isVideoType(String contentType) {
        return com.google.android.mms.ContentType.isVideoType(contentType);
    }
}
