/*
 * Binds a Giphy category row's name text and preview image into the holder's fields. Taps on the
 * image reach the holder's onClick through a DebouncingOnClickListener, which drops a click that
 * arrives while another is still being handled. Both views are required, and reset clears the two
 * fields but leaves the click listener on the view.
 */
package com.evvevan.messenger.ui.adapter;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.devspark.robototextview.widget.RobotoTextView;
import com.evvevan.messenger.R;

public class GiphyCategoriesAdapter$ViewHolder$$ViewInjector<T extends GiphyCategoriesAdapter.ViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.category_name, "field 'categoryName'");
    target.categoryName = finder.castView(view, R.id.category_name, "field 'categoryName'");
    view = finder.findRequiredView(source, R.id.category_image, "field 'imageView' and method 'onClick'");
    target.imageView = finder.castView(view, R.id.category_image, "field 'imageView'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override public void reset(T target) {
    target.categoryName = null;
    target.imageView = null;
  }
}
