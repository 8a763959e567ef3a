/*
 * Binds a GIF row's image into the holder's imageView field and routes taps on it to the holder's
 * onClick through a DebouncingOnClickListener; the image view is required, and reset clears only
 * the field.
 */
package com.evvevan.messenger.ui.adapter;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.evvevan.messenger.R;

public class GiphyItemsAdapter$ViewHolder$$ViewInjector<T extends GiphyItemsAdapter.ViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.giphy_image, "field 'imageView' and method 'onClick'");
    target.imageView = finder.castView(view, R.id.giphy_image, "field 'imageView'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override public void reset(T target) {
    target.imageView = null;
  }
}
