/*
 * Connects a PopupActivity to its layout. The toolbar and the view pager are found by id and cast
 * into the target's fields, with the quoted field description used in the error if a view is
 * absent. Only page selections on the pager are forwarded, to target.onPageSelected. reset sets
 * both fields back to null.
 */
package com.evvevan.messenger.ui.activity;

import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.widget.Toolbar;
import android.view.View;

import butterknife.ButterKnife;

import com.evvevan.messenger.R;

public class PopupActivity$$ViewInjector<T extends PopupActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.popup_vp, "field 'viewPager' and method 'onPageSelected'");
    target.viewPager = finder.castView(view, R.id.popup_vp, "field 'viewPager'");
    ((ViewPager) view).setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override public void onPageSelected(int position) {
        target.onPageSelected(position);
      }
      @Override public void onPageScrollStateChanged(int state) {
      }
      @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }
    });
  }

  @Override public void reset(T target) {
    target.toolbar = null;
    target.viewPager = null;
  }
}
