package com.evvevan.messenger.xmpp.user;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

/**
 * A read-only view of a contact's name, number and people-reference Uri. It also gives an avatar,
 * which needs a Context and receives a default drawable.
 */
public interface ContactWrapper {

	String getName();

	String getNumber();

	Uri getPeopleReferenceUri();

	Drawable getAvatar(Context context, Drawable defaultAvatar);

}
