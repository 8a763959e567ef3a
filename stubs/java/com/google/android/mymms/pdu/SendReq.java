// Stand-in for the AOSP PDU library's SendReq under the name the tree uses: extends klinker's android-smsmms copy.
package com.google.android.mymms.pdu;

public class SendReq extends com.google.android.mms.pdu_alt.SendReq {
}
