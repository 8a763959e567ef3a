/*
 * Binds the categories fragment's two views: inject looks up the list and the progress bar by id
 * in the source, fails through the finder if either is absent, casts each and stores it on the
 * target, and reset sets both fields back to null.
 */
package com.evvevan.messenger.ui.fragment;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.evvevan.messenger.R;

public class GiphyCategoriesFragment$$ViewInjector<T extends GiphyCategoriesFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.gif_categories_list, "field 'categoriesList'");
    target.categoriesList = finder.castView(view, R.id.gif_categories_list, "field 'categoriesList'");
    view = finder.findRequiredView(source, R.id.progress, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progress, "field 'progressBar'");
  }

  @Override public void reset(T target) {
    target.categoriesList = null;
    target.progressBar = null;
  }
}
