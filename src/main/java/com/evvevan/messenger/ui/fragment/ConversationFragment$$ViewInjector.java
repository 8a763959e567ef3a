/*
 * Binds the conversation screen's views from a layout onto fields of a ConversationFragment, and
 * wires four of those views to the fragment's handler methods. inject must run after the layout
 * exists, because every lookup is by resource id against source. reset clears the same ten fields,
 * so the fragment holds no views afterwards.
 */
package com.evvevan.messenger.ui.fragment;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.evvevan.messenger.R;

public class ConversationFragment$$ViewInjector<T extends ConversationFragment> implements ButterKnife.Injector<T> {
    @Override
    public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.char_counter, "field 'charCounter'");
        target.charCounter = finder.castView(view, R.id.char_counter, "field 'charCounter'");
        view = finder.findRequiredView(source, R.id.message_and_smileys, "field 'messageAndSmileys'");
        target.messageAndSmileys = finder.castView(view, R.id.message_and_smileys, "field 'messageAndSmileys'");
        view = finder.findRequiredView(source, R.id.divider, "field 'divider'");
        // The divider field takes the found View directly, with no cast step.
        target.divider = view;
        view = finder.findRequiredView(source, R.id.message_input, "field 'messageInput'");
        target.messageInput = finder.castView(view, R.id.message_input, "field 'messageInput'");
        view = finder.findRequiredView(source, R.id.default_message_chooser, "field 'defaultMessageChooser' and method 'switchDefaultMessageChooser'");
        target.defaultMessageChooser = finder.castView(view, R.id.default_message_chooser, "field 'defaultMessageChooser'");
        // The debouncing listener calls doClick for a tap and ignores repeats that arrive before
        // it re-enables, so a quick double tap runs switchDefaultMessageChooser only once.
        view.setOnClickListener(
            new DebouncingOnClickListener() {
              @Override public void doClick(View p0) {
                target.switchDefaultMessageChooser(
                );
              }
            });
        view = finder.findRequiredView(source, R.id.voice, "field 'voice' and method 'openVoiceInput'");
        target.voice = finder.castView(view, R.id.voice, "field 'voice'");
        view.setOnClickListener(
            new DebouncingOnClickListener() {
              @Override public void doClick(View p0) {
                target.openVoiceInput(
                );
              }
            });
        view = finder.findRequiredView(source, R.id.send, "field 'send' and method 'sendMessage'");
        target.send = finder.castView(view, R.id.send, "field 'send'");
        view.setOnClickListener(
            new DebouncingOnClickListener() {
              @Override public void doClick(View p0) {
                target.sendMessage(
                );
              }
            });
        // The emoji view is stored as smiles but gets no click listener here, unlike the buttons
        // around it.
        view = finder.findRequiredView(source, R.id.emoji, "field 'smiles'");
        target.smiles = finder.castView(view, R.id.emoji, "field 'smiles'");
        view = finder.findRequiredView(source, R.id.attach, "field 'attach' and method 'addAttachment'");
        target.attach = finder.castView(view, R.id.attach, "field 'attach'");
        view.setOnClickListener(
            new DebouncingOnClickListener() {
              @Override public void doClick(View p0) {
                target.addAttachment(
                );
              }
            });
        view = finder.findRequiredView(source, R.id.recyclerView, "field 'recyclerView'");
        target.recyclerView = finder.castView(view, R.id.recyclerView, "field 'recyclerView'");
    }

    /**
     * Nulls every field that inject assigned, so views from a destroyed layout are not kept
     * reachable through the fragment.
     */
    @Override public void reset(T target) {
        target.charCounter = null;
        target.messageAndSmileys = null;
        target.divider = null;
        target.messageInput = null;
        target.defaultMessageChooser = null;
        target.voice = null;
        target.send = null;
        target.smiles = null;
        target.attach = null;
        target.recyclerView = null;
    }
}
