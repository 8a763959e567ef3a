package com.evvevan.messenger.ui.emoji;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Root of the conversation screen: after each layout it works out how much of the window the soft
 * keyboard covers and reports that height (0 without a keyboard) to its listeners when it changes.
 */
public class SizeNotifierRelativeLayout extends RelativeLayout {

    public interface OnSizeChangeListener {
        void onSizeChanged(int keyboardHeight);
    }

    /** Below this the covered strip is taken for the system bars, not a keyboard. */
    private static final int MIN_KEYBOARD_HEIGHT_DP = 100;

    private final List<OnSizeChangeListener> listeners = new ArrayList<>();
    private final Rect rect = new Rect();
    /**
     * Starts at -1, a height no layout can produce, so the first layout always reports, even when
     * it is 0.
     */
    private int keyboardHeight = -1;

    public SizeNotifierRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addOnSizeChangeListener(OnSizeChangeListener listener) {
        // Adding the same listener twice keeps one entry, so it is told once per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeOnSizeChangeListener(OnSizeChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        getWindowVisibleDisplayFrame(rect);
        // The visible frame ends where the keyboard begins; e.g. a 1920 px root whose frame ends
        // at 1100 gives 820 px covered.
        int height = getRootView().getHeight() - rect.bottom;
        if (height < Utilities.dp(MIN_KEYBOARD_HEIGHT_DP)) {
            height = 0;
        }
        if (height != keyboardHeight) {
            keyboardHeight = height;
            // A copy, since a listener may remove itself while being told.
            for (OnSizeChangeListener listener : new ArrayList<>(listeners)) {
                listener.onSizeChanged(height);
            }
        }
    }
}
