/*
 * Binds GiphyFragment's giphyList and progressBar to the views with ids giphy_list and progress,
 * and nulls both fields again on reset; findRequiredView fails with the quoted field name when an
 * id is absent.
 */
package com.evvevan.messenger.ui.fragment;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.evvevan.messenger.R;

public class GiphyFragment$$ViewInjector<T extends GiphyFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.giphy_list, "field 'giphyList'");
    target.giphyList = finder.castView(view, R.id.giphy_list, "field 'giphyList'");
    view = finder.findRequiredView(source, R.id.progress, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progress, "field 'progressBar'");
  }

  /**
   * GiphyFragment calls this through ButterKnife.reset in onDestroyView.
   */
  @Override public void reset(T target) {
    target.giphyList = null;
    target.progressBar = null;
  }
}
