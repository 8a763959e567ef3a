/*
 * Binds the recyclerView field of an AccountsFragment to the view with id recyclerView found in
 * the given source. The lookup is required, so a missing view fails. reset clears the field again.
 */
package com.evvevan.messenger.ui.fragment;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

import com.evvevan.messenger.R;

public class AccountsFragment$$ViewInjector<T extends com.evvevan.messenger.ui.fragment.AccountsFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.recyclerView, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.recyclerView, "field 'recyclerView'");
  }

  @Override public void reset(T target) {
    target.recyclerView = null;
  }
}
