/*
 * Binds the category_text view onto a ViewHolder's textView, failing with the field name in the
 * message if the layout lacks that view, and nulls the field again on reset.
 */
package com.evvevan.messenger.ui.adapter;

import android.view.View;

import butterknife.ButterKnife;

import com.devspark.robototextview.widget.RobotoTextView;
import com.evvevan.messenger.R;

public class SpinnerCategoriesAdapter$ViewHolder$$ViewInjector<T extends SpinnerCategoriesAdapter.ViewHolder>
		implements ButterKnife.Injector<T> {
	@Override public void inject(ButterKnife.Finder finder, T target, Object source) {
		View view;
		view = finder.findRequiredView(source, R.id.category_text, "field 'textView'");
		target.textView = (RobotoTextView) finder.castView(view, R.id.category_text, "field 'textView'");
	}

	@Override public void reset(T target) {
		target.textView = null;
	}
}
