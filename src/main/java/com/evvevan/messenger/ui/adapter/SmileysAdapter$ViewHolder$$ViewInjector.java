/*
 * Binds the row's smiley image button into the holder's smiley field, failing if the layout lacks
 * it, and clears the field on reset.
 */
package com.evvevan.messenger.ui.adapter;

import android.view.View;
import android.widget.ImageButton;

import butterknife.ButterKnife;

import com.evvevan.messenger.R;

public class SmileysAdapter$ViewHolder$$ViewInjector<T extends SmileysAdapter.ViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.smiley, "field 'smiley'");
    target.smiley = finder.castView(view, R.id.smiley, "field 'smiley'");
  }

  @Override public void reset(T target) {
    target.smiley = null;
  }
}
