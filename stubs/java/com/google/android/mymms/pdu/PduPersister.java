// Stand-in for the AOSP PDU library's PduPersister under the name the tree uses: hands on to klinker's android-smsmms
// copy, which writes to the telephony provider (content://mms).
package com.google.android.mymms.pdu;

import android.content.Context;
import android.net.Uri;

import com.google.android.mymms.MmsException;
import com.google.android.mms.pdu_alt.GenericPdu;

import java.io.InputStream;
import java.util.HashMap;

public class PduPersister {
    private final com.google.android.mms.pdu_alt.PduPersister persister;

    private PduPersister(com.google.android.mms.pdu_alt.PduPersister persister) {
        this.persister = persister;
    }

    public static PduPersister getPduPersister(Context context) {
        return new PduPersister(com.google.android.mms.pdu_alt.PduPersister.getPduPersister(context));
    }

    public GenericPdu load(Uri uri) throws MmsException {
        try {
            return persister.load(uri);
        } catch (com.google.android.mms.MmsException e) {
            throw new MmsException(e);
        }
    }

    public Uri persist(GenericPdu pdu, Uri uri, boolean createThreadId, boolean groupMmsEnabled,
                       HashMap<Uri, InputStream> preOpenedFiles) throws MmsException {
        try {
            return persister.persist(pdu, uri, createThreadId, groupMmsEnabled, preOpenedFiles);
        } catch (com.google.android.mms.MmsException e) {
            throw new MmsException(e);
        }
    }

    public void updateHeaders(Uri uri, SendReq sendReq) {
        persister.updateHeaders(uri, sendReq);
    }

    public void updateParts(Uri uri, PduBody body, HashMap<Uri, InputStream> preOpenedFiles) throws MmsException {
        try {
            persister.updateParts(uri, body, preOpenedFiles);
        } catch (com.google.android.mms.MmsException e) {
            throw new MmsException(e);
        }
    }

    public Uri move(Uri from, Uri to) throws MmsException {
        try {
            return persister.move(from, to);
        } catch (com.google.android.mms.MmsException e) {
            throw new MmsException(e);
        }
    }
}
