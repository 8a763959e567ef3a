/*
 * Binds a default message row's container, message and edit views from a layout source into a view
 * holder's fields, and sets those fields back to null on reset.
 */
package com.evvevan.messenger.ui.adapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.evvevan.messenger.R;

public class DefaultMessageChooserAdapter$ViewHolder$$ViewInjector<T extends DefaultMessageChooserAdapter.ViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.container, "field 'container'");
    target.container = finder.castView(view, R.id.container, "field 'container'");
    view = finder.findRequiredView(source, R.id.message, "field 'message'");
    target.message = finder.castView(view, R.id.message, "field 'message'");
    // The edit button is looked up as optional with no description, so a row layout without it
    // leaves edit null instead of failing; container and message must both exist.
    view = finder.findOptionalView(source, R.id.edit, null);
    target.edit = finder.castView(view, R.id.edit, "field 'edit'");
  }

  @Override public void reset(T target) {
    target.container = null;
    target.message = null;
    target.edit = null;
  }
}
