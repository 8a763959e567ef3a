/*
 * Binds the expanded row's divider view after the parent injector binds the text view. On reset it
 * clears the parent's field and then the divider, so both holder fields are filled or emptied
 * together.
 */
package com.evvevan.messenger.ui.adapter;

import android.view.View;

import butterknife.ButterKnife;

import com.evvevan.messenger.R;

public class SpinnerCategoriesAdapter$ExpandedViewHolder$$ViewInjector<T extends SpinnerCategoriesAdapter.ExpandedViewHolder>
		extends SpinnerCategoriesAdapter$ViewHolder$$ViewInjector<T> {
	@Override public void inject(ButterKnife.Finder finder, T target, Object source) {
		super.inject(finder, target, source);

		View view;
		view = finder.findRequiredView(source, R.id.divider, "field 'divider'");
		target.divider = view;
	}

	@Override public void reset(T target) {
		super.reset(target);

		target.divider = null;
	}
}
