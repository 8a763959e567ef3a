/*
 * Binds the five view fields of an AccountsAdapter.ViewHolder by looking up each view by id in the
 * source and casting it to the field's type, and reset clears those same five fields.
 */
package com.evvevan.messenger.ui.adapter;

import androidx.appcompat.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.evvevan.messenger.R;

public class AccountsAdapter$ViewHolder$$ViewInjector<T extends AccountsAdapter.ViewHolder> implements ButterKnife.Injector<T> {
    @Override
    public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // Each view is required. The quoted text names the target field in the error ButterKnife
        // reports when the layout lacks that id.
        view = finder.findRequiredView(source, R.id.container, "field 'container'");
        target.container = finder.castView(view, R.id.container, "field 'container'");
            view = finder.findRequiredView(source, R.id.icon, "field 'icon'");
            target.icon = finder.castView(view, R.id.icon, "field 'icon'");
            view = finder.findRequiredView(source, R.id.name, "field 'name'");
            target.name = finder.castView(view, R.id.name, "field 'name'");
            view = finder.findRequiredView(source, R.id.type, "field 'type'");
            target.type = finder.castView(view, R.id.type, "field 'type'");
            view = finder.findRequiredView(source, R.id.active, "field 'active'");
            target.active = finder.castView(view, R.id.active, "field 'active'");
    }

    /**
     * Nulls every bound view so the holder stops referencing views of a layout it no longer uses.
     */
    @Override public void reset(T target) {
        target.container = null;
        target.icon = null;
        target.name = null;
        target.type = null;
        target.active = null;
    }
}
