package com.evvevan.messenger.xmpp.user;

import com.evvevan.messenger.R;
import com.evvevan.messenger.xmpp.common.Labeled;

/**
 * Two values, each holding a string resource id that Labeled callers read as its caption.
 */
public enum Gender implements Labeled {
    male(R.string.gender_male), female(R.string.gender_female);

    /**
     * Assigned only by the constructor, so each constant's caption id never changes.
     */
    private int captionResId;

    private Gender(int captionResId) {
        this.captionResId = captionResId;
    }

    @Override
	public int getCaptionResId() {
        return captionResId;
    }
}
