package com.evvevan.messenger.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evvevan.messenger.util.Prefs;

import java.util.List;

/**
 * TLS modes of the XMPP account form; a position is an XmppSecurityMode ordinal. The chosen mode
 * is drawn in the custom text colour, since it sits on the custom background.
 */
public class TlsAdapter extends ArrayAdapter<String> {

    public TlsAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast needs the resource layout to be a bare TextView.
        View view = super.getView(position, convertView, parent);
        ((TextView) view).setTextColor(Prefs.getCustomTextColor());
        return view;
    }
}
