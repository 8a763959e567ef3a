/*
 * Binds each view field of a chat row holder to the view with the matching id in the row's layout,
 * and clears those fields again. inject looks up every id as a required view through the finder
 * and casts it to the field's type. reset nulls the same seven fields, so the holder no longer
 * references the row's views.
 */
package com.evvevan.messenger.ui.adapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.devspark.robototextview.widget.RobotoTextView;
import com.evvevan.messenger.R;

public class ChatsAdapter$ViewHolder$$ViewInjector<T extends ChatsAdapter.ViewHolder> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // The quoted field name is only the label used in the finder's error when a required view
        // is missing or has the wrong type.
        view = finder.findRequiredView(source, R.id.icon, "field 'icon'");
        target.icon = finder.castView(view, R.id.icon, "field 'icon'");
        // The snippetIcon field is bound to the last_message_author id, not to an id with its own
        // name.
        view = finder.findRequiredView(source, R.id.last_message_author, "field 'snippetIcon'");
        target.snippetIcon = finder.castView(view, R.id.last_message_author, "field 'snippetIcon'");
        view = finder.findRequiredView(source, R.id.name, "field 'name'");
        target.name = finder.castView(view, R.id.name, "field 'name'");
        view = finder.findRequiredView(source, R.id.message, "field 'message'");
        target.message = finder.castView(view, R.id.message, "field 'message'");
        view = finder.findRequiredView(source, R.id.time, "field 'time'");
        target.time = finder.castView(view, R.id.time, "field 'time'");
        view = finder.findRequiredView(source, R.id.chat_container, "field 'container'");
        target.container = finder.castView(view, R.id.chat_container, "field 'container'");
        view = finder.findRequiredView(source, R.id.account, "field 'account'");
        target.account = finder.castView(view, R.id.account, "field 'account'");
    }

    @Override public void reset(T target) {
        target.icon = null;
        target.snippetIcon = null;
        target.name = null;
        target.message = null;
        target.time = null;
        target.container = null;
        target.account = null;
    }
}
