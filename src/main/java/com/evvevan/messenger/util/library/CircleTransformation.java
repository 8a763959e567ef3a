package com.evvevan.messenger.util.library;

import android.graphics.Bitmap;

import com.miriria.mms.transaction.MessagingNotification;
import com.squareup.picasso.Transformation;

/**
 * Crops a picture to a circle, with a border of the given width and colour (none when 0).
 */
public class CircleTransformation implements Transformation {

    private final int borderWidth;
    private final int borderColor;

    public CircleTransformation(int borderWidth, int borderColor) {
        this.borderWidth = borderWidth;
        this.borderColor = borderColor;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // Picasso expects the input recycled when a new bitmap is returned
        return MessagingNotification.transformToCircle(source, borderWidth, borderColor, true);
    }

    @Override
    public String key() {
        return "circle(" + borderWidth + "," + borderColor + ")";
    }
}
