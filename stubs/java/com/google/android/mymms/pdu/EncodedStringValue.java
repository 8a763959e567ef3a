// Stand-in for the AOSP PDU library's EncodedStringValue under the name the tree uses: extends klinker's android-smsmms copy.
package com.google.android.mymms.pdu;

public class EncodedStringValue extends com.google.android.mms.pdu_alt.EncodedStringValue {
    public EncodedStringValue(String data) {
        super(data);
    }

    public static EncodedStringValue[] encodeStrings(String[] array) {
        if (array == null || array.length == 0) {
            return null;
        }
        EncodedStringValue[] values = new EncodedStringValue[array.length];
        for (int i = 0; i < array.length; i++) {
            values[i] = new EncodedStringValue(array[i]);
        }
        return values;
    }
}
