// Stand-in for the AOSP PDU library's MmsException under the name the tree uses; klinker's android-smsmms ships the same class.
package com.google.android.mymms;

public class MmsException extends com.google.android.mms.MmsException {
    public MmsException(String message) {
        super(message);
    }

    public MmsException(Throwable cause) {
        super(cause);
    }
}
