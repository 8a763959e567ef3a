package com.evvevan.messenger.ui.emoji;

import android.app.Application;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.evvevan.messenger.util.library.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EmojiTest {
    private static final String SMILE = "\uD83D\uDE00";
    private static final String HEART = "\u2764";

    @Before
    public void setUp() {
        Utils.init(RuntimeEnvironment.getApplication(), false);
    }

    @Test
    public void replaceEmojiSpansEverySmileyOfAnEditableInPlace() {
        EditText input = new EditText(RuntimeEnvironment.getApplication());
        // SMILE is two UTF-16 chars and HEART is one, so SMILE spans 3..5 after "hi ", and the two
        // HEARTs add two more spans: three in all.
        input.setText("hi " + SMILE + " and " + HEART + HEART);
        Editable text = input.getText();

        // The same Editable comes back, so the spans were added in place.
        assertSame(text, Emoji.replaceEmoji(text, input));
        ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(3, spans.length);
        assertEquals(3, text.getSpanStart(spans[0]));
        assertEquals(5, text.getSpanEnd(spans[0]));

        // ":)" is plain text here and gets no span.
        CharSequence plain = Emoji.replaceEmoji("no smileys :)", new TextView(RuntimeEnvironment.getApplication()));
        assertEquals("no smileys :)", plain.toString());
        assertEquals(0, ((Spanned) plain).getSpans(0, plain.length(), ImageSpan.class).length);
    }

    @Test
    public void smileysOnlyAllowsSpacesButNoOtherText() {
        assertTrue(Emoji.containsSmileysOnly(SMILE + " " + HEART, 0));
        assertFalse(Emoji.containsSmileysOnly(SMILE + " ok", 0));
        // Whitespace alone does not count as smileys only.
        assertFalse(Emoji.containsSmileysOnly("  ", 0));
        // With 2, the text-plus-smiley mix that 0 rejects is accepted.
        assertTrue(Emoji.containsSmileysOnly("ok " + SMILE, 2));
        assertTrue(Emoji.containsSmiley("ok " + HEART));
        assertFalse(Emoji.containsSmiley("ok"));
    }
}
