/*
 * Column names projected when reading message rows; reordering them shifts any index-based reads
 * of the resulting cursor.
 */
package com.evvevan.messenger.ui.query;

import android.provider.BaseColumns;

public interface ConversationQuery {

    String[] PROJECTION = {BaseColumns._ID,
            "body",
            "date",
            "type",
            "address",
            "status",
            "transport_type",
            "sub",
            "sub_cs",
            "date",
            "m_type",
            "msg_box",
            "d_rpt",
            "rr",
            "err_type",
            "st",
            "text_only"};
}
