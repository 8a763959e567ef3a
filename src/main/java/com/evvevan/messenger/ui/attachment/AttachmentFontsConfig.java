/*
 * Fixes the typeface for attachment item titles as a constant.
 */
package com.evvevan.messenger.ui.attachment;

import android.graphics.Typeface;

import com.evvevan.messenger.util.Fonts;

public interface AttachmentFontsConfig {
    Typeface ITEM_TITLE = Fonts.ROBOTO_LIGHT;
}
