/*
 * Base for parts placed in a slide region. Both constructors pass everything except the region on
 * to MediaModel, and the shorter one uses a null tag and the Uri's last path segment as source.
 */
package com.miriria.mms.model;

import android.content.Context;
import android.net.Uri;

/**
 * A media part shown in a region of the slide.
 */
public abstract class RegionMediaModel extends MediaModel {
    public RegionMediaModel(Context context, String contentType, Uri uri, RegionModel region) {
        this(context, null, contentType, uri.getLastPathSegment(), uri, region);
    }

    public RegionMediaModel(Context context, String tag, String contentType, String src, Uri uri, RegionModel region) {
        super(context, tag, contentType, src, uri);
    }
}
