// Stand-in for the AOSP PDU library's PduBody under the name the tree uses: extends klinker's android-smsmms copy.
package com.google.android.mymms.pdu;

public class PduBody extends com.google.android.mms.pdu_alt.PduBody {
}
