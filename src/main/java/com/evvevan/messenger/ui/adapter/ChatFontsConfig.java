/*
 * Chooses the typefaces for chat list rows in each state (unread, draft, read), one each for name,
 * message and time. Only unread names are bold, and drafts set message and time in italic.
 */
package com.evvevan.messenger.ui.adapter;

import android.graphics.Typeface;

import com.evvevan.messenger.util.Fonts;

public interface ChatFontsConfig {
    Typeface UNREAD_NAME = Fonts.ROBOTO_BOLD;
    Typeface UNREAD_MESSAGE = Fonts.ROBOTO_NORMAL;
    Typeface UNREAD_TIME = Fonts.ROBOTO_LIGHT;

    Typeface DRAFT_NAME = Fonts.ROBOTO_LIGHT;
    Typeface DRAFT_MESSAGE = Fonts.ROBOTO_ITALIC;
    Typeface DRAFT_TIME = Fonts.ROBOTO_ITALIC;

    Typeface READ_NAME = Fonts.ROBOTO_LIGHT;
    Typeface READ_MESSAGE = Fonts.ROBOTO_NORMAL;
    Typeface READ_TIME = Fonts.ROBOTO_LIGHT;
}
