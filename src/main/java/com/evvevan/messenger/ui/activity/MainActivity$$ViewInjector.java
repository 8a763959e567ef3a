/*
 * Binds MainActivity's toolbar and fragment container by finding each required view by id and
 * casting it to the field's type; reset later sets both fields back to null.
 */
package com.evvevan.messenger.ui.activity;

import androidx.appcompat.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import com.evvevan.messenger.R;

public class MainActivity$$ViewInjector<T extends com.evvevan.messenger.ui.activity.MainActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    // The quoted field name is the text the finder uses when it reports a missing or mistyped
    // view.
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.fragment, "field 'fragmentContainer'");
    target.fragmentContainer = finder.castView(view, R.id.fragment, "field 'fragmentContainer'");
  }

  @Override public void reset(T target) {
    target.toolbar = null;
    target.fragmentContainer = null;
  }
}
