/*
 * Binds the views of a ConversationAdapter.ViewHolder row by id. Every lookup is optional, so a
 * row layout that lacks an id leaves that field null instead of failing. reset clears the same
 * seven fields so the holder drops its references to the row's views.
 */
package com.evvevan.messenger.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.evvevan.messenger.R;

public class ConversationAdapter$ViewHolder$$ViewInjector<T extends ConversationAdapter.ViewHolder> implements ButterKnife.Injector<T> {
  /**
   * Each id is looked up in source and then cast to the field's declared type, with the quoted
   * field name used to describe that field if the cast fails.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findOptionalView(source, R.id.icon, null);
    target.icon = finder.castView(view, R.id.icon, "field 'icon'");
    view = finder.findOptionalView(source, R.id.message_status_pending, null);
    target.statusPending = finder.castView(view, R.id.message_status_pending, "field 'statusPending'");
    view = finder.findOptionalView(source, R.id.message, null);
    target.message = finder.castView(view, R.id.message, "field 'message'");
    view = finder.findOptionalView(source, R.id.time, null);
    target.time = finder.castView(view, R.id.time, "field 'time'");
    view = finder.findOptionalView(source, R.id.msg_container, null);
    target.container = finder.castView(view, R.id.msg_container, "field 'container'");
    view = finder.findOptionalView(source, R.id.text_container, null);
    target.textContainer = finder.castView(view, R.id.text_container, "field 'textContainer'");
    // mmsViewStub is declared as a plain View, so the found view is assigned without a cast.
    view = finder.findOptionalView(source, R.id.mms_layout_view_stub, null);
    target.mmsViewStub = view;
  }

  @Override public void reset(T target) {
    target.icon = null;
    target.statusPending = null;
    target.message = null;
    target.time = null;
    target.container = null;
    target.textContainer = null;
    target.mmsViewStub = null;
  }
}
