/*
 * Connects a SettingsActivity to its layout by finding the view with id toolbar and casting it
 * into the toolbar field, with the quoted field description used in the error if it is absent.
 * reset sets the field back to null.
 */
package com.evvevan.messenger.ui.activity;

import androidx.appcompat.widget.Toolbar;
import android.view.View;

import butterknife.ButterKnife;

import com.evvevan.messenger.R;

public class SettingsActivity$$ViewInjector<T extends SettingsActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
  }

  @Override public void reset(T target) {
    target.toolbar = null;
  }
}
