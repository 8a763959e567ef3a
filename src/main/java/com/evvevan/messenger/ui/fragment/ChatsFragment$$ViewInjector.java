/*
 * Binds the chat list fragment's views. inject finds the recycler view and the add button by id in
 * the source, casts them into the target's fields, and sends add-button clicks to onAddClick.
 * reset clears both fields so the target keeps no views after its layout is gone.
 */
package com.evvevan.messenger.ui.fragment;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.getbase.floatingactionbutton.AddFloatingActionButton;
import com.evvevan.messenger.R;

public class ChatsFragment$$ViewInjector<T extends ChatsFragment> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.recyclerView, "field 'recyclerView'");
        target.recyclerView = finder.castView(view, R.id.recyclerView, "field 'recyclerView'");
        view = finder.findRequiredView(source, R.id.add, "field 'addChatFab' and method 'onAddClick'");
        target.addChatFab = finder.castView(view, R.id.add, "field 'addChatFab'");
        // The debouncing wrapper lets one click through from a burst of rapid taps before passing
        // the clicked view on to onAddClick.
        view.setOnClickListener(
                new butterknife.internal.DebouncingOnClickListener() {
                    @Override public void doClick(
                            android.view.View p0
                    ) {
                        target.onAddClick(p0);
                    }
                });
    }

    @Override public void reset(T target) {
        target.recyclerView = null;
        target.addChatFab = null;
    }
}
