/*
 * Maps each supported emoji string to a drawable and keeps decoded bitmaps in a shared cache.
 * replaceEmoji, containsSmiley and containsSmileysOnly scan text with smileyAt, which tries the
 * codes in map order at one index; getBitmap decodes on first use, and fillEmojiCache warms the
 * cache on a background thread before asking for a redraw on the UI thread.
 */
package com.evvevan.messenger.ui.emoji;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.evvevan.messenger.R;
import com.evvevan.messenger.util.library.Res;
import com.evvevan.messenger.util.library.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The emoji the app draws itself: each code stands in the text as its unicode characters and is
 * shown through an image span.
 */
public class Emoji {

    /**
     * Insertion order is the order getSmileys returns and the order smileyAt tries codes in.
     */
    private static final Map<String, Integer> SMILEYS = new LinkedHashMap<>();
    /**
     * Touched from the UI thread and from the fillEmojiCache thread, so every access holds its
     * lock.
     */
    private static final Map<String, Bitmap> cache = new HashMap<>();

    static {
        SMILEYS.put("\uD83D\uDE00", R.drawable.emoji_1f600);
        SMILEYS.put("\uD83D\uDE02", R.drawable.emoji_1f602);
        SMILEYS.put("\uD83D\uDE0A", R.drawable.emoji_1f60a);
        SMILEYS.put("\uD83D\uDE0D", R.drawable.emoji_1f60d);
        SMILEYS.put("\uD83D\uDE09", R.drawable.emoji_1f609);
        SMILEYS.put("\uD83D\uDE1B", R.drawable.emoji_1f61b);
        SMILEYS.put("\uD83D\uDE22", R.drawable.emoji_1f622);
        SMILEYS.put("\uD83D\uDE20", R.drawable.emoji_1f620);
        SMILEYS.put("\uD83D\uDE0E", R.drawable.emoji_1f60e);
        SMILEYS.put("\uD83D\uDC4D", R.drawable.emoji_1f44d);
        SMILEYS.put("\u2764", R.drawable.emoji_2764);
        SMILEYS.put("\uD83D\uDD25", R.drawable.emoji_1f525);
    }

    /** Smiley text to image resource, always in the same order. */
    public static Map<String, Integer> getSmileys() {
        return Collections.unmodifiableMap(SMILEYS);
    }

    /** Decodes every image off the UI thread, then tells the emoji panel to redraw. */
    public static void fillEmojiCache() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String code : SMILEYS.keySet()) {
                    getBitmap(code);
                }
                Utils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utilities.notifyEmojiUpdate();
                    }
                });
            }
        }).start();
    }

    static Bitmap getBitmap(String code) {
        // Decoding while holding the lock means two threads never decode the same code twice.
        synchronized (cache) {
            Bitmap bitmap = cache.get(code);
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(Res.get(), SMILEYS.get(code));
                cache.put(code, bitmap);
            }
            return bitmap;
        }
    }

    /**
     * Spans every smiley of the text with its image, sized to the view's font. A Spannable is
     * changed in place; other text is copied into a new one.
     */
    public static CharSequence replaceEmoji(CharSequence text, TextView view) {
        if (text == null || text.length() == 0) {
            return text;
        }
        Spannable spannable = text instanceof Spannable ? (Spannable) text : new SpannableString(text);
        Paint.FontMetricsInt metrics = view.getPaint().getFontMetricsInt();
        // Line height from the font: ascent -30 and descent 8 give 38-pixel square images.
        int size = metrics.descent - metrics.ascent;
        for (int i = 0; i < spannable.length(); ) {
            String code = smileyAt(spannable, i);
            if (code == null) {
                // A position where no smiley starts moves the scan on by one char.
                i++;
                continue;
            }
            Drawable drawable = new BitmapDrawable(Res.get(), getBitmap(code));
            drawable.setBounds(0, 0, size, size);
            // Exclusive on both ends, so text typed next to the emoji is not taken into the span.
            spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), i, i + code.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Skips the whole code, so a two-char code is not matched again from its second half.
            i += code.length();
        }
        return spannable;
    }

    public static boolean containsSmiley(CharSequence text) {
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                if (smileyAt(text, i) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True when the text from start on holds at least one smiley and nothing else but spaces. */
    public static boolean containsSmileysOnly(CharSequence text, int start) {
        boolean found = false;
        int i = start;
        // Null text, text with nothing after start and text of spaces only all give false; a
        // smiley then a space gives true.
        while (text != null && i < text.length()) {
            String code = smileyAt(text, i);
            if (code != null) {
                found = true;
                i += code.length();
            } else if (Character.isWhitespace(text.charAt(i))) {
                i++;
            } else {
                return false;
            }
        }
        return found;
    }

    private static String smileyAt(CharSequence text, int index) {
        for (String code : SMILEYS.keySet()) {
            // Checks the length first so subSequence never runs past the end; the first code in
            // map order that matches wins.
            if (index + code.length() <= text.length()
                    && code.contentEquals(text.subSequence(index, index + code.length()))) {
                return code;
            }
        }
        return null;
    }
}
