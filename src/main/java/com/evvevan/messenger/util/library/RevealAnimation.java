package com.evvevan.messenger.util.library;

import android.os.Bundle;
import android.view.View;

/**
 * Arguments of a circular reveal that starts at the centre of a view (the button that opens a screen).
 */
public final class RevealAnimation {

    public static final String ARG_CENTER_X = "reveal_center_x";
    public static final String ARG_CENTER_Y = "reveal_center_y";
    public static final String ARG_DURATION = "reveal_duration";

    private RevealAnimation() {}

    public static Bundle getBundle(View view, int duration) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_CENTER_X, location[0] + view.getWidth() / 2);
        bundle.putInt(ARG_CENTER_Y, location[1] + view.getHeight() / 2);
        bundle.putInt(ARG_DURATION, duration);
        return bundle;
    }
}
